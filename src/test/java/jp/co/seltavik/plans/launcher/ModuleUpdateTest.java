package jp.co.seltavik.plans.launcher;

import static jp.co.seltavik.plans.launcher.TestSupport.applicationText;
import static jp.co.seltavik.plans.launcher.TestSupport.newSupportDir;
import static jp.co.seltavik.plans.launcher.TestSupport.startAsViewer;
import static jp.co.seltavik.plans.launcher.TestSupport.startVendorServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import jp.co.seltavik.plans.launcher.util.Environment;

class ModuleUpdateTest{

    @Test
    void preferencesTurnAutoUpdatesOff() throws Exception{
        // The path comes from Environment.getLocalStoragePath, which depends on the platform and
        // on APPDATA or XDG_CONFIG_HOME. The test therefore writes into the user's real folder
        // rather than a temporary one.
        Path preferences = Paths.get(Environment.getLocalStoragePath(), "preferences");
        Files.createDirectories(preferences.getParent());
        try{
            Files.writeString(preferences, "autoUpdates=false\n");
            assertFalse(new PLANS().isAutoUpdates());
            Files.writeString(preferences, "language=en\n");
            // Without the autoUpdates key the result is true, so updates are on by default.
            assertTrue(new PLANS().isAutoUpdates());
        }
        finally{
            // Removed in finally because the file lives in the real preferences folder and would
            // change later runs.
            Files.delete(preferences);
        }
    }

    @Test
    void newVersionIsDownloadedAndTheStaleOneDeleted() throws Exception{
        Path modules = newSupportDir().resolve("modules");
        Files.createDirectories(modules.resolve("0.9"));
        Files.writeString(modules.resolve("versions"), "0.9\n");
        Process server = startVendorServer(18084);
        try{
            startAsViewer();

            assertTrue(applicationText("module: ").contains("StandInModule"));
            assertTrue(Files.exists(modules.resolve("1.0/plans-application.jar")));
            assertFalse(Files.exists(modules.resolve("0.9")));
            // The file is rewritten to list only the new version, ending with a newline.
            assertEquals("1.0\n", Files.readString(modules.resolve("versions")));
        }
        finally{
            server.destroy();
        }
    }
}
