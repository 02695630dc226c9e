/*
 * Checks that the filter plug-ins named in jsapi.client2hostfilterplugins and
 * jsapi.host2clientfilterplugins change text only once those settings are loaded. Before
 * refreshConfig(props), translating Unicode to host code and back gives the same result as plain
 * ASCII translation; after it, the same calls give the rewritten text. The @After reload drops the
 * plug-in keys so that later tests translate unchanged.
 */
package com.zendanix.jsapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * The converter plug-ins named in the settings change the text on its way to and from the host,
 * with the rules in /clientToHostConverter.properties and /hostToClientConverter.properties (test
 * resources).
 */
public class ConverterFilterPluginTest
{
    @After
    public void reloadConfig()
    {
        SABREManager.refreshConfig();
    }

    @Test
    public void converterPluginsRewriteTheTextBothWays() throws Exception
    {
        // hostReply is built once, before the plug-ins are loaded, so the same host bytes are read
        // both without and with them.
        byte[] hostReply = Message.translateASCIItoEBCDIC("REPLY OK".getBytes("ISO-8859-1"), false);
        assertArrayEquals(Message.translateASCIItoEBCDIC("SAY HELLO".getBytes("ISO-8859-1")),
            Message.translateUnicodeToEBCDIC("SAY HELLO"));
        assertEquals("REPLY OK", Message.translateEBCDICToUnicode(hostReply));

        Properties props = new Properties();
        props.setProperty("jsapi.client2hostfilterplugins", "com.zendanix.jsapi.plugin.filter.ClientToHostConverterFilter");
        props.setProperty("jsapi.host2clientfilterplugins", "com.zendanix.jsapi.plugin.filter.HostToClientConverterFilter");
        SABREManager.refreshConfig(props);

        // With the plug-ins on, HELLO becomes HOST on the way to the host and REPLY becomes CLIENT
        // on the way back, as the rule files direct.
        assertArrayEquals(Message.translateASCIItoEBCDIC("SAY HOST".getBytes("ISO-8859-1")),
            Message.translateUnicodeToEBCDIC("SAY HELLO"));
        assertEquals("CLIENT OK", Message.translateEBCDICToUnicode(hostReply));
    }
}
