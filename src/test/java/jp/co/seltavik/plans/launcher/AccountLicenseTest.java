package jp.co.seltavik.plans.launcher;

import static jp.co.seltavik.plans.launcher.TestSupport.answer;
import static jp.co.seltavik.plans.launcher.TestSupport.login;
import static jp.co.seltavik.plans.launcher.TestSupport.newSupportDir;
import static jp.co.seltavik.plans.launcher.TestSupport.press;
import static jp.co.seltavik.plans.launcher.TestSupport.startLauncher;
import static jp.co.seltavik.plans.launcher.TestSupport.startVendorServer;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;


/**
 * Each test starts the launcher once, so each class runs in a JVM of its own (see the pom).
 */
class AccountLicenseTest{

    @Test
    void refusedAccountWarnsAndTheLoginDialogComesBackEmpty() throws Exception{
        // Must run first, so the launcher starts from an emptied support folder whose licence
        // server refuses connections.
        newSupportDir();
        Process server = startVendorServer(18083);
        try{
            startLauncher();
            press("OK");
            login("user", "secret");

            assertTrue(press("OK").contains("No GLOBAL license was found."));
            // Passing false leaves the login dialog open; its returned texts include the text
            // fields, so a missing "user" means the id was cleared.
            String again = answer("Run as Viewer", false);
            assertFalse(again.contains("user"));
        }
        finally{
            server.destroy();
        }
    }
}
