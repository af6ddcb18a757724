package jp.co.seltavik.plans.launcher;

import static jp.co.seltavik.plans.launcher.TestSupport.applicationText;
import static jp.co.seltavik.plans.launcher.TestSupport.newSupportDir;
import static jp.co.seltavik.plans.launcher.TestSupport.startAsViewer;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationLaunchTest{
    @TempDir
    Path files;

    @Test
    void viewerLaunchesTheOfflineArchiveAndOpensFiles() throws Exception{
        Path support = newSupportDir();
        Files.createDirectories(support.resolve("archives"));
        Files.copy(Paths.get("target/stubs/archives/plans-offline.zip"), support.resolve("archives/plans-offline.zip"));
        Path a = Files.writeString(files.resolve("a.txt"), "a");
        Path b = Files.writeString(files.resolve("b.txt"), "b");

        startAsViewer(a.toString(), files.resolve("missing.txt").toString(), b.toString());

        String text = applicationText("file: " + b);
        assertTrue(text.contains("product id: V"));
        assertTrue(text.contains("module: jp.co.seltavik.plans.application.StandInModule"));
        assertTrue(text.contains("file: " + a));
        assertFalse(text.contains("missing.txt"));
        assertTrue(Files.exists(support.resolve("modules/offline/plans-application.jar")));

        // A native launcher calls main again in the same JVM for files opened later.
        Path c = Files.writeString(files.resolve("c.txt"), "c");
        PLANS.main(new String[]{c.toString()});
        // Only the arrival of c's line matters here; the returned text is not checked.
        applicationText("file: " + c);
    }
}
