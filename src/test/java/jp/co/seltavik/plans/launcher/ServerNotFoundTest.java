/*
 * Checks the launcher when neither the licence server nor the vendor site can be reached and the
 * only licence is a stored offline one that has expired. The test answers each dialog in turn,
 * then expects the expired licence file to be gone.
 */
package jp.co.seltavik.plans.launcher;

import static jp.co.seltavik.plans.launcher.TestSupport.answer;
import static jp.co.seltavik.plans.launcher.TestSupport.login;
import static jp.co.seltavik.plans.launcher.TestSupport.newSupportDir;
import static jp.co.seltavik.plans.launcher.TestSupport.press;
import static jp.co.seltavik.plans.launcher.TestSupport.startLauncher;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import license.Seed;

class ServerNotFoundTest{

    @Test
    void unreachableSiteOffersTheStoredOfflineLicenseWhichHasExpired() throws Exception{
        Path offline = newSupportDir().resolve(".license/offline.license");
        Files.createDirectories(offline.getParent());
        try(OutputStream out = Files.newOutputStream(offline)){
            // The licence is written with the seed from Seed.get(), and its 2000-01-01 expiry date
            // makes it expired.
            TestSupport.expiredLicense().write(out, Seed.get());
        }

        // No vendor stand-in runs: the site's name leads to a closed port on this machine.
        startLauncher();
        // With an offline licence stored, the licence server dialog offers it too.
        assertTrue(press("Run Offline").contains("The license server could not be found."));
        // Fills in both fields of the login dialog and presses Authenticate, which leads to the
        // site check.
        login("user", "secret");

        assertTrue(press("Run Offline").contains("The server could not be reached."));
        assertTrue(press("OK").contains("The OFFLINE license has expired."));
        // Waits for the login dialog to come back without pressing anything, so the launcher has
        // finished with the expired licence before the file is checked.
        answer("Run as Viewer", false);
        assertFalse(Files.exists(offline));
    }
}
