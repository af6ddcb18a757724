/*
 * Covers how licence data is stored. Plain licence-server.json settings move into an encrypted
 * file under .license and are read back from there. An expired offline licence, written with the
 * machine seed, is refused with a message and its file deleted. A licence written with one seed
 * reads back only with that same seed. Each test gets its own temporary support folder, set before
 * any PLANS is made.
 */
package jp.co.seltavik.plans.launcher;

import static jp.co.seltavik.plans.launcher.TestSupport.background;
import static jp.co.seltavik.plans.launcher.TestSupport.call;
import static jp.co.seltavik.plans.launcher.TestSupport.expiredLicense;
import static jp.co.seltavik.plans.launcher.TestSupport.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import license.License;
import license.Seed;

class LicenseStoreTest{
    @TempDir
    Path supportDir;

    @BeforeEach
    void setUp(){
        System.setProperty(SystemProperties.SUPPORT_DIR, supportDir + File.separator);
    }

    @Test
    void licenseServerSettingsMoveIntoTheEncryptedStore() throws Exception{
        Path json = supportDir.resolve("license-server.json");
        // Written in plain JSON, the form a user or installer would place in the folder.
        Files.writeString(json, "{\"address\":\"licenses.lan.example\",\"port\":8080}");

        LicenseServer server = call(new PLANS(), "readLicenseServer");

        assertEquals("http://licenses.lan.example:8080", server.getURL());
        assertFalse(Files.exists(json));
        byte[] stored = Files.readAllBytes(supportDir.resolve(".license/license-server"));
        // ISO-8859-1 maps each byte to one character, so the search sees the raw bytes; the host
        // name must not appear in them.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("licenses"));
        // The JSON is gone by now, so this second read can only come from the encrypted store.
        LicenseServer again = call(new PLANS(), "readLicenseServer");
        assertEquals("licenses.lan.example", again.address);
    }

    @Test
    void expiredOfflineLicenseIsRefusedAndDeleted() throws Exception{
        Path file = supportDir.resolve(".license/offline.license");
        Files.createDirectories(file.getParent());
        try(OutputStream out = Files.newOutputStream(file)){
            // Written with Seed.get, the machine seed, so the launcher can decrypt it and reach
            // the expiry check.
            expiredLicense().write(out, Seed.get());
        }

        // Run in the background because the call waits on a dialog that this thread answers.
        Future<License> result = background(() -> call(new PLANS(), "getOfflineLicense"));

        assertTrue(press("OK").contains("The OFFLINE license has expired."));
        assertNull(result.get());
        assertFalse(Files.exists(file));
    }

    @Test
    void licenseFileReadsOnlyWithItsSeed() throws Exception{
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Seed 42 is arbitrary; the assertions only need 42 to read it back and 43 to fail.
        expiredLicense().write(out, 42);

        License read = License.read(new ByteArrayInputStream(out.toByteArray()), 42);
        assertEquals("P", read.productSKU);
        assertTrue(read.isExpired());
        assertFalse(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).contains("PLANS"));
        // With the wrong seed the decrypted bytes are not valid JSON, so read catches the
        // IOException and returns null.
        assertNull(License.read(new ByteArrayInputStream(out.toByteArray()), 43));
        read.expirationDate = null;
        assertFalse(read.isExpired());
    }
}
