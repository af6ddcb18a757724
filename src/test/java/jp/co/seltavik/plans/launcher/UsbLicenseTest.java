/*
 * Checks that getUsbLicense warns about an expired licence on a flash drive and returns null. A
 * folder under /media/<user> serves as the drive. The licence goes there only if
 * USBFlashDrive.getAll lists that folder, and it is written with that drive's seed. The private
 * method runs in the background, so the test thread stays free to press OK on the warning.
 */
package jp.co.seltavik.plans.launcher;

import static jp.co.seltavik.plans.launcher.TestSupport.background;
import static jp.co.seltavik.plans.launcher.TestSupport.call;
import static jp.co.seltavik.plans.launcher.TestSupport.press;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import jp.co.seltavik.plans.launcher.util.FileUtils;

import license.License;
import license.USBFlashDrive;

class UsbLicenseTest{

    @Test
    void expiredLicenseOnAFlashDriveWarns() throws Exception{
        // A folder where Linux desktops mount drives stands in for the drive.
        Path media = Paths.get("/media", System.getProperty("user.name"));
        Path drive = media.resolve("PLANS-TEST");
        // Cleanup later deletes /media/<user> only if this test created it; otherwise it deletes
        // just the drive folder.
        boolean created = Files.notExists(media);
        try{
            Files.createDirectories(drive);
        }
        catch(java.io.IOException ex){
            // Skips the test, rather than failing it, where /media cannot be written to.
            assumeTrue(false, "no writable " + media);
        }
        try{
            License license = TestSupport.expiredLicense();
            for(USBFlashDrive d: USBFlashDrive.getAll()){
                if(d.getRoot().toPath().equals(drive)){
                    try(OutputStream out = Files.newOutputStream(drive.resolve(Constants.PRODUCT_NAME + ".license"))){
                        license.write(out, d.getSeed());
                    }
                }
            }

            Future<License> result = background(() -> call(new PLANS(), "getUsbLicense"));

            assertTrue(press("OK").contains("The USB license has expired."));
            assertNull(result.get());
        }
        finally{
            // Runs even when an assertion fails, so no drive folder is left behind for later runs.
            FileUtils.delete((created ? media : drive).toFile());
        }
    }
}
