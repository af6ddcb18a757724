/*
 * Builds a modules folder whose versions file lists 0.9 and then 1.0, with only a 1.0 folder. That
 * folder holds the application jar inside a zip and a second jar in an encrypted .module file. The
 * test then starts the launcher as a viewer and expects the application to list the module class,
 * and the zip to be gone.
 */
package jp.co.seltavik.plans.launcher;

import static jp.co.seltavik.plans.launcher.TestSupport.applicationText;
import static jp.co.seltavik.plans.launcher.TestSupport.newSupportDir;
import static jp.co.seltavik.plans.launcher.TestSupport.startAsViewer;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Each test starts the launcher once, so each runs in a JVM of its own (see the pom).
 */
class VersionFolderTest{

    @Test
    void zipAndEncryptedModulesOfTheLastVersionLoad() throws Exception{
        Path modules = newSupportDir().resolve("modules");
        Files.createDirectories(modules.resolve("1.0"));
        // The text after 0.9 and the missing 0.9 folder leave 1.0, the last line, as the version
        // that must load.
        Files.writeString(modules.resolve("versions"), "0.9 // older\n1.0\n");
        try(ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(modules.resolve("1.0/application.zip")))){
            zip.putNextEntry(new ZipEntry("plans-application.jar"));
            zip.write(Files.readAllBytes(Paths.get("target/stubs/plans-application.jar")));
        }
        // writeModule encrypts with a key seeded from APPLICATION_VERSION times ten.
        TestSupport.writeModule(modules.resolve("1.0/bsaf.module"), Files.readAllBytes(Paths.get("target/stubs/bsaf-1.9.2.jar")));

        startAsViewer();

        // applicationText waits up to 30 seconds for a "module: " line in the application's
        // window.
        assertTrue(applicationText("module: ").contains("StandInModule"));
        assertFalse(Files.exists(modules.resolve("1.0/application.zip")));
    }
}
