package jp.co.seltavik.plans.launcher;

import static jp.co.seltavik.plans.launcher.TestSupport.background;
import static jp.co.seltavik.plans.launcher.TestSupport.call;
import static jp.co.seltavik.plans.launcher.TestSupport.press;
import static jp.co.seltavik.plans.launcher.TestSupport.startVendorServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import license.License;

class LicenseServerTest{
    @TempDir
    Path supportDir;

    @Test
    void licenseServerAtTheGivenAddressRefusesTheClient() throws Exception{
        // The support folder is a system property, so it is set in this JVM before PLANS is
        // created.
        System.setProperty(SystemProperties.SUPPORT_DIR, supportDir + File.separator);
        Files.writeString(supportDir.resolve("license-server.json"), "{\"address\":\"localhost\",\"port\":18081}");
        Process server = startVendorServer(18081);
        try{
            // Runs as a Future so that this thread stays free to press OK on the dialog the call
            // shows; get then returns the licence.
            Future<License> license = background(() -> call(new PLANS(), "getLocalLicense"));

            assertTrue(press("OK").contains("No LOCAL license was found."));
            assertNull(license.get());
            // The plain settings file is gone after the call, and an entry for it exists under
            // .license.
            assertFalse(Files.exists(supportDir.resolve("license-server.json")));
            assertTrue(Files.exists(supportDir.resolve(".license/license-server")));
        }
        finally{
            server.destroy();
        }
    }

    /**
     * Run inside a private network namespace by the test below: finds the stand-in by discovery.
     */
    public static void main(String[] args) throws Exception{
        // args[0] is the support folder passed on the command line by the script below.
        System.setProperty(SystemProperties.SUPPORT_DIR, args[0] + File.separator);
        Future<License> license = background(() -> call(new PLANS(), "getLocalLicense"));
        // Prints the dialog text and then the licence on the next line, the exact pair the test
        // below looks for.
        System.out.println(press("OK").trim());
        System.out.println(license.get());
        // Exits explicitly so threads left by the dialog cannot keep the JVM alive; the script
        // then passes on status 0.
        System.exit(0);
    }

    @Test
    void licenseServerWithNoAddressIsFoundOnThePrivateNetwork() throws Exception{
        // No address is given, so the server has to be found by discovery on port 18082.
        Files.writeString(supportDir.resolve("license-server.json"), "{\"port\":18082}");
        // Nothing leaves this machine: the namespace holds only a bridge with no ports.
        String script = "ip link set lo up && ip link add br0 type bridge"
                + " && ip addr add 10.9.9.1/24 brd + dev br0 && ip link set br0 up || exit 1"
                + "; rm -f target/vendor-discovery.log"
                + "; java stubs/VendorServer.java 18082 > target/vendor-discovery.log 2>&1 & server=$!"
                + "; until grep -q 'vendor site' target/vendor-discovery.log 2>/dev/null; do sleep 0.2; done"
                + "; java -cp \"$CP\" " + LicenseServerTest.class.getName() + " " + supportDir
                + "; status=$?; kill $server; exit $status";
        ProcessBuilder pb = new ProcessBuilder("unshare", "-n", "sh", "-c", script).redirectErrorStream(true);
        // The child JVM needs this class path to load the test class and the launcher.
        pb.environment().put("CP", System.getProperty("java.class.path"));
        // Puts the running JDK's bin first so the script's java commands use the same Java as the
        // test.
        pb.environment().put("PATH", Paths.get(System.getProperty("java.home"), "bin") + File.pathSeparator + System.getenv("PATH"));
        Process process = pb.start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();

        assertTrue(out.contains("No LOCAL license was found.\nnull"), out);
        assertEquals(0, process.exitValue(), out);
    }
}
