/*
 * The MyProxySelector constructor reads proxy.json from the support folder. The first test checks
 * that the constructor sets the http proxy properties from the file, clears an https host set
 * earlier, and keeps nonProxyHosts. The second test gives unreadable JSON and expects a warning
 * dialog naming proxy.json. The selector must still be built and must return one proxy for an
 * https URI.
 */
package jp.co.seltavik.plans.launcher;

import static jp.co.seltavik.plans.launcher.TestSupport.background;
import static jp.co.seltavik.plans.launcher.TestSupport.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MyProxySelectorTest{
    @TempDir
    Path supportDir;

    @BeforeEach
    void setUp(){
        System.setProperty(SystemProperties.SUPPORT_DIR, supportDir + File.separator);
    }

    @Test
    void proxyJsonSetsAndClearsTheProxyProperties() throws Exception{
        // Set beforehand so the test can check that a key absent from proxy.json is cleared, while
        // nonProxyHosts is left alone.
        System.setProperty("https.proxyHost", "old.example");
        System.setProperty("http.nonProxyHosts", "kept.example");
        // The port is given as a JSON string and ends up unchanged in http.proxyPort.
        Files.writeString(supportDir.resolve("proxy.json"), "{\"httpHost\":\"proxy.example\",\"httpPort\":\"3128\"}");

        new MyProxySelector();

        assertEquals("proxy.example", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
        assertNull(System.getProperty("https.proxyHost"));
        assertEquals("kept.example", System.getProperty("http.nonProxyHosts"));
    }

    @Test
    void unreadableProxyJsonWarnsAndFallsBackToDetection() throws Exception{
        Files.writeString(supportDir.resolve("proxy.json"), "{not json");

        // Built in the background because the constructor waits on the warning dialog that this
        // thread answers.
        Future<MyProxySelector> selector = background(MyProxySelector::new);

        assertTrue(press("OK").contains("Could not load \"proxy.json\"."));
        List<Proxy> proxies = selector.get().select(new URI("https://www.4dbox.example/"));
        // The selector must still return one proxy after the warning.
        assertEquals(1, proxies.size());
    }
}
