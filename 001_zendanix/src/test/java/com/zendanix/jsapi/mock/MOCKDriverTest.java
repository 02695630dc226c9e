/*
 * Checks that a sabre:mock URL yields a MOCKSession, and that failonconnect=true in the URL makes
 * getSession throw with a message naming both the host name and that setting.
 */
package com.zendanix.jsapi.mock;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zendanix.jsapi.SABREException;
import com.zendanix.jsapi.SABREManager;

import org.junit.Test;

public class MOCKDriverTest
{
    @Test
    public void mockUrlConnectsAndFailOnConnectFailsWithTheSettings() throws Exception
    {
        assertTrue(SABREManager.getSession("sabre:mock://localhost") instanceof MOCKSession);
        try {
            SABREManager.getSession("sabre:mock://localhost/failonconnect=true");
            fail("failonconnect=true must make connect fail");
        }
        catch (SABREException se) {
            assertTrue(se.getMessage(), se.getMessage().contains("hostname=localhost")
                && se.getMessage().contains("failonconnect=true"));
        }
    }
}
