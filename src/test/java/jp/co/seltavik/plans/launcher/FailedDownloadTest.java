package jp.co.seltavik.plans.launcher;

import static jp.co.seltavik.plans.launcher.TestSupport.applicationText;
import static jp.co.seltavik.plans.launcher.TestSupport.newSupportDir;
import static jp.co.seltavik.plans.launcher.TestSupport.startAsViewer;
import static jp.co.seltavik.plans.launcher.TestSupport.startVendorServer;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import jp.co.seltavik.plans.launcher.util.FileUtils;

class FailedDownloadTest{

    @Test
    void failedDownloadFallsBackToTheInstalledVersion() throws Exception{
        Path modules = newSupportDir().resolve("modules");
        Files.createDirectories(modules.resolve("0.9"));
        Files.copy(Paths.get("target/stubs/plans-application.jar"), modules.resolve("0.9/plans-application.jar"));
        Files.copy(Paths.get("target/stubs/bsaf-1.9.2.jar"), modules.resolve("0.9/bsaf-1.9.2.jar"));
        // The versions file lists what is installed, one version per line.
        Files.writeString(modules.resolve("versions"), "0.9\n");
        Process server = startVendorServer(18085);
        // The vendor stand-in offers a version 1.1 whose module it does not have.
        Path repository = Paths.get("target/stubs/repository/modules/plans/4");
        // Kept so the shared repository file can be restored exactly once the test ends.
        String versions = Files.readString(repository.resolve("versions"));
        Files.writeString(repository.resolve("versions"), "0.9\n1.1\n");
        Files.createDirectories(repository.resolve("1.1"));
        // Lists one jar, missing.jar, that the repository does not hold, so downloading 1.1 has to
        // fail.
        Files.writeString(repository.resolve("1.1/modules"), "missing.jar\n");
        try{
            startAsViewer();

            assertTrue(applicationText("module: ").contains("StandInModule"));
            assertFalse(Files.exists(modules.resolve("1.1")));
            assertTrue(Files.exists(modules.resolve("0.9")));
        }
        finally{
            server.destroy();
            // The restore runs even when an assertion fails, so the tests that use this repository
            // afterwards are not offered 1.1.
            Files.writeString(repository.resolve("versions"), versions);
            FileUtils.delete(repository.resolve("1.1").toFile());
        }
    }
}
