/*
 * Builds small jars in a temporary folder and runs CustomClassLoader.findModules on it. The checks
 * cover which jars end up among the loader's URLs and whether a resource read through the loader
 * comes back as the original text. Three files are used: an encrypted .module with a manifest in a
 * subfolder, a plain jar without a manifest, and a jar with a manifest inside a hidden folder.
 * Only the first is expected to be added.
 */
package jp.co.seltavik.plans.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomClassLoaderTest{
    @TempDir
    Path dir;

    /**
     * Writes a jar holding module.txt, encrypted for ".module".
     */
    static void writeModule(Path file, String text, boolean manifest) throws Exception{
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().putValue("Module-Class", "example.Module");
        // The manifest flag chooses between a jar that declares Module-Class and one with no
        // manifest at all; the jar is built in memory first.
        try(JarOutputStream jar = manifest ? new JarOutputStream(out, mf) : new JarOutputStream(out)){
            jar.putNextEntry(new JarEntry("module.txt"));
            jar.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // The file extension decides the format. A .module path is encrypted through
        // TestSupport.writeModule; any other path gets the raw jar bytes after its parent folders
        // are created.
        if(file.toString().endsWith(".module")){
            TestSupport.writeModule(file, out.toByteArray());
        }
        else{
            Files.createDirectories(file.getParent());
            Files.write(file, out.toByteArray());
        }
    }

    @Test
    void findsJarsAndEncryptedModulesWithAManifest() throws Exception{
        writeModule(dir.resolve("sub/a.module"), "encrypted", true);
        // Has no manifest, so no Module-Class; the assertion below expects it to be left out.
        writeModule(dir.resolve("b.jar"), "plain", false);
        // Has a manifest but sits in a folder whose name starts with a dot; it is expected to be
        // skipped as well.
        writeModule(dir.resolve(".hidden/c.jar"), "hidden", true);

        CustomClassLoader loader = new CustomClassLoader();
        loader.findModules(dir.toFile());

        URL[] urls = loader.getURLs();
        assertEquals(1, urls.length, "only a.module is added");
        // The added entry uses a module protocol rather than file or jar, so reads through it go
        // through the loader's own handler.
        assertEquals("module", urls[0].getProtocol());
        // The text read back must equal the plain text written before encryption, which shows the
        // loader decrypts a.module when it serves the resource.
        try(InputStream in = loader.getResourceAsStream("module.txt")){
            assertEquals("encrypted", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
