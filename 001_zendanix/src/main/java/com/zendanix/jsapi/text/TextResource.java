/*
 * Supplies the default English text for dialog labels, driver and session log lines, and exception
 * messages as a ListResourceBundle. ListResourceBundle calls getContents once on first lookup and
 * copies each key/value row into its own map.
 */
package com.zendanix.jsapi.text;

import java.util.ListResourceBundle;

/**
 * Fallback bundle for base name com.zendanix.jsapi.text.TextResource; locale variants would be named
 * TextResource_xx. Looking up a key absent here throws MissingResourceException.
 */
public class TextResource extends ListResourceBundle {

    /**
     * Hands back the shared static array rather than a copy, so changes to it after the first
     * lookup are not seen by the bundle.
     */
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row is a key/value pair, and neither may be null. Entries with {n} use
     * java.text.MessageFormat placeholders. For example, MESSAGE_TOSTRING with arguments "A", "B"
     * and "hi" gives C1:A, C2:B, Text:"hi". In such patterns a single apostrophe starts quoted
     * text, so a literal apostrophe must be written twice.
     */
    final static Object[][] contents = {
/* Button names */
        {"ADVANCE", "Advance"},
        {"AUTO_TO_RECONNECT", "Auto Reconnect"},
        {"OPTIONS_LABEL", "Options"},
        {"KEEPALIVE", "Keep Alive"},

        {"OK", "OK"},
        {"CANCEL", "Cancel"},

        {"TIME_RECONNECT_LABEL", "Time to Reconnect"},
        {"TIME_KEEPALIVE", "Keep Alive"},
        {"ADVANCE_OPTION_DLG", "Advance Option Dialog"},

/* Exception text */
        {"CANT_FIND_DRIVER", "couldn't find driver to unload"},
        {"DRIVER", "Driver:"},
        {"DRIVER_REG", "Driver {0} is already registered."},
        {"GET_NO_DRIVER", "getDriver: no suitable driver"},
        {"GETDRIVER_RETURNING", "getDriver returning {0}"},
        {"GETSESSION_FAIL", "getSession failed: {0}"},
        {"GETSESSION_NO_DRIVER", "getSession: no suitable driver"},
        {"GETSESSION_RETURN", "getSession returning {0}"},
        {"LNIATA", "Line Address:"},
        {"LNIATA_STR_ERR", "LineIaTa(String): String parameter must be a hex value."},
        {"MESSAGE_TOSTRING", "C1:{0}, C2:{1}, Text:\"{2}\""},
        {"NO_DRIVER", "No suitable driver"},
        {"NO_NULL_URL", "The url cannot be null"},
        {"OUT_MSG_NOT_NULL", "Outgoing message cannot be null."},
        {"SABRECLASS", "SABRE Class:"},
        {"SABREMGR_INIT", "SABREManager initialized"},
        {"SABREMGR_LOAD_FAIL", "SABREManager.loadInitialDrivers: load failed: {0}"},
        {"SABREMGR_LOADING", "SABREManager.loadInitialDrivers: loading {0}"},
        {"SEND_FAIL_SESS_CLOSED", "Send failed -- session is closed."},
        {"SKIPPING", "Skipping: {0}"},
        {"TRYING", "Trying {0}"},
        {"URL", "Primary URL:"},
        {"FALLBACKURL", "Secondary URL:"},
        {"CANT_LOAD_DRIVER", "Failed to load driver class"},
        {"GENERAL_EXCEPTION", "General Exception: {0}"},
        {"UNABLE_TO_LOCK", "Unable to lock the session"},
        {"NO_SESSION", "No session available yet"},

        {"PCITY", "Pseudo City Code:"},
        {"PROFILE_NAME", "Profile Name:"},
        {"REMOTE_HOST_ADDR1", "Remote Host Address1"},
        {"REMOTE_HOST_ADDR2", "Remote Host Address2"},
        {"PERIPHERAL_ADDR", "Peripheral Address"},
        {"PERIPHERAL_CLASS", "Peripheral Class"},
    };
}
