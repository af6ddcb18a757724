/*
 * Installs a version 2.0 whose only module is an empty jar carrying just a manifest, then starts
 * the launcher as a viewer. A dialog must report that the modules could not be loaded. The 2.0
 * folder must then be deleted. The deletion is polled for because it can finish after the dialog
 * is already showing.
 */
package jp.co.seltavik.plans.launcher;

import static jp.co.seltavik.plans.launcher.TestSupport.answer;
import static jp.co.seltavik.plans.launcher.TestSupport.newSupportDir;
import static jp.co.seltavik.plans.launcher.TestSupport.startAsViewer;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;

class LoadingErrorTest{

    @Test
    void versionWithoutTheApplicationShowsTheErrorAndIsDeleted() throws Exception{
        Path modules = newSupportDir().resolve("modules");
        Files.createDirectories(modules.resolve("2.0"));
        Files.writeString(modules.resolve("versions"), "2.0\n");
        Manifest mf = new Manifest();
        mf.getMainAttributes().putValue("Manifest-Version", "1.0");
        // Holds a manifest and no classes, so nothing in 2.0 can start the application.
        new JarOutputStream(Files.newOutputStream(modules.resolve("2.0/empty.jar")), mf).close();

        startAsViewer();

        // Close would quit the JVM, so the dialog is left open.
        assertTrue(answer("Close", false).contains("The modules could not be loaded."));
        // Waits at most 10 seconds, checking every 100 ms; the assertion after the loop fails if
        // the folder is still there.
        long end = System.currentTimeMillis() + 10000;
        while(Files.exists(modules.resolve("2.0")) && System.currentTimeMillis() < end){
            Thread.sleep(100);
        }
        assertFalse(Files.exists(modules.resolve("2.0")));
    }
}
