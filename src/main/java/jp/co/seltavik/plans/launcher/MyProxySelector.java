/*
 * Chooses proxies for outgoing connections. When proxy.json exists in the support directory, it
 * sets the JVM's standard proxy properties and nothing else is searched; otherwise browser and OS
 * proxy settings are looked up with ProxySearch. select sends hosts containing "4dbox" to those
 * discovered settings and every other URI to the JVM default selector captured at construction.
 */
package jp.co.seltavik.plans.launcher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.markusbernhardt.proxy.ProxySearch;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.JOptionPane;

public class MyProxySelector extends ProxySelector{

    private final ProxySelector javaSelector;
    private ProxySelector systemSelector;

    public MyProxySelector(){

        // Captured before anything else, so even if this object is later installed as the default,
        // javaSelector still refers to the previous selector.
        javaSelector = ProxySelector.getDefault();

        // enable system proxies
        System.setProperty("java.net.useSystemProxies", "true");

        // Try to load proxy settings from the file.
        Path path = Paths.get(System.getProperty(SystemProperties.SUPPORT_DIR), "proxy.json");
        if(Files.exists(path)){
            try(InputStream in = Files.newInputStream(path)){
                ProxySettings ps = new ObjectMapper().readValue(in, ProxySettings.class);

                // A null field clears the property instead of setting it, so an entry missing from
                // proxy.json removes any earlier value.
                BiConsumer<String, String> systemProperty = (key, value)->{
                    if(value != null){
                        System.setProperty(key, value);
                    }
                    else{
                        System.clearProperty(key);
                    }
                };
                systemProperty.accept("http.proxyHost", ps.httpHost);
                systemProperty.accept("http.proxyPort", ps.httpPort);
                systemProperty.accept("https.proxyHost", ps.httpsHost);
                systemProperty.accept("https.proxyPort", ps.httpsPort);
                // Unlike the other fields, a missing nonProxyHosts leaves any existing value in
                // place.
                if(ps.nonProxyHosts != null){
                    systemProperty.accept("http.nonProxyHosts", ps.nonProxyHosts);
                }

                // Returning here leaves systemSelector null, so select sends every URI to
                // javaSelector, which reads the properties just set.
                return;
            }
            catch(IOException ex){
                // An unreadable or malformed file shows a warning and falls through to the browser
                // and OS search.
                JOptionPane.showMessageDialog(null, "Could not load \"proxy.json\".", null, JOptionPane.WARNING_MESSAGE);
            }
        }

        // Load proxy settings from the web browser and the OS.
        ProxySearch ps = new ProxySearch();
        ps.addStrategy(ProxySearch.Strategy.BROWSER);
        ps.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
        systemSelector = ps.getProxySelector();
    }

    @Override
    public List<Proxy> select(URI uri){
        // A case-sensitive substring test on the host, so "4dbox" must appear in lower case.
        if(systemSelector != null && uri.getHost().contains("4dbox")){
            return systemSelector.select(uri);
        }
        else{
            return javaSelector.select(uri);
        }
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe){
        // Failures are only logged; no proxy is marked as failed.
        ioe.printStackTrace(System.err);
    }
}
