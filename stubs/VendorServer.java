/*
 * Stand-in for the outside servers the launcher talks to, for runs and tests on this machine:
 * - the vendor site https://support.vendor.example on port 443 (online check, account licences,
 *   module downloads from target/stubs/repository, which the build makes);
 * - a LAN licence server over HTTP on the licence port, which also answers the launcher's UDP
 *   discovery on that port with its name.
 * Its licence answers always refuse (404). Its certificate is made with keytool at start, with a
 * trust store for the launcher's JVM, in target/vendor/.
 *
 * Run from the project folder: java stubs/VendorServer.java [licence port, 8080 by default]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorServer{
    static final String LICENSE_SERVER_NAME = "4Dbox LicenseServer 2";
    static final String PASSWORD = "changeit";
    static final Path REPOSITORY = Paths.get("target/stubs/repository");
    static final Path WORK = Paths.get("target/vendor");

    public static void main(String[] args) throws Exception{
        int licensePort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;

        HttpsServer site = HttpsServer.create(new InetSocketAddress(443), 0);
        site.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        site.createContext("/", VendorServer::site);
        site.createContext("/api/license/", VendorServer::refuse);
        site.start();

        HttpServer licenseServer = HttpServer.create(new InetSocketAddress(licensePort), 0);
        licenseServer.createContext("/api/license/", VendorServer::refuse);
        licenseServer.start();

        DatagramSocket discovery = new DatagramSocket(licensePort);
        System.out.println("vendor site on 443, licence server on " + licensePort);
        byte[] name = LICENSE_SERVER_NAME.getBytes(StandardCharsets.UTF_8);
        while(true){
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            discovery.receive(packet);
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            if(text.equals(LICENSE_SERVER_NAME)){
                discovery.send(new DatagramPacket(name, name.length, packet.getSocketAddress()));
            }
        }
    }

    /**
     * A key pair for support.vendor.example, and a trust store holding its certificate.
     */
    static SSLContext sslContext() throws Exception{
        Files.createDirectories(WORK);
        Path keyStore = WORK.resolve("vendor.p12");
        Path cert = WORK.resolve("vendor.cer");
        Path trustStore = WORK.resolve("truststore.p12");
        if(Files.notExists(trustStore)){
            keytool("-genkeypair", "-alias", "vendor", "-keyalg", "RSA", "-validity", "365",
                    "-dname", "CN=support.vendor.example", "-ext", "SAN=dns:support.vendor.example",
                    "-keystore", keyStore.toString(), "-storepass", PASSWORD);
            keytool("-exportcert", "-alias", "vendor", "-file", cert.toString(),
                    "-keystore", keyStore.toString(), "-storepass", PASSWORD);
            keytool("-importcert", "-noprompt", "-alias", "vendor", "-file", cert.toString(),
                    "-keystore", trustStore.toString(), "-storepass", PASSWORD);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try(InputStream in = new FileInputStream(keyStore.toFile())){
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void keytool(String... args) throws Exception{
        String[] command = new String[args.length + 1];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        if(new ProcessBuilder(command).inheritIO().start().waitFor() != 0){
            throw new IOException("keytool failed");
        }
    }

    /**
     * The home page answers the online check; /modules/ serves files from the repository.
     */
    static void site(HttpExchange exchange) throws IOException{
        String path = exchange.getRequestURI().getPath();
        Path file = REPOSITORY.resolve(path.substring(1)).normalize();
        if(path.equals("/")){
            exchange.sendResponseHeaders(200, -1);
        }
        else if(path.startsWith("/modules/") && file.startsWith(REPOSITORY) && Files.isRegularFile(file)){
            exchange.sendResponseHeaders(200, Files.size(file));
            try(OutputStream out = exchange.getResponseBody()){
                Files.copy(file, out);
            }
        }
        else{
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    /**
     * No account or client has a licence here.
     */
    static void refuse(HttpExchange exchange) throws IOException{
        exchange.getRequestBody().readAllBytes();
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }
}
