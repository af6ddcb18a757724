/*
 * Provides a class loader that starts with no URLs and gains its classpath by scanning directories
 * for .jar and .module archives. Its constructor first records the application directory in the
 * plans.application.path system property. A static block installs a JVM-wide handler for the
 * "module" URL protocol, so .module files are read through ModuleURLConnection, which decrypts
 * them with a key derived from the application version. findModules adds an archive only when its
 * manifest can be read, and it descends into subdirectories.
 */
package jp.co.seltavik.plans.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.jar.JarInputStream;

import jp.co.seltavik.plans.launcher.util.Environment;

import license.EncryptionInputStream;

class CustomClassLoader extends URLClassLoader{

    static{
        // URL.setURLStreamHandlerFactory can be set only once per JVM, so it runs in class
        // initialization; returning null for other protocols keeps their default handlers.
        URL.setURLStreamHandlerFactory((String protocol)->{
            if(!protocol.equals("module")) return null;

            return new URLStreamHandler(){
                @Override
                protected URLConnection openConnection(URL u) throws IOException{
                    return new ModuleURLConnection(u);
                }
            };
        });
    }

    public CustomClassLoader(){
        super(new URL[0]);

        setupApplicationPath();
    }

    private void setupApplicationPath(){
        String path = null;

        // On Windows a java.application.path property, when set, takes precedence; otherwise the
        // path is inferred from the class path entries.
        if(Environment.OS_NAME.toLowerCase().startsWith("windows")){
            path = System.getProperty("java.application.path");
        }
        if(path == null){
            for(String p: System.getProperty("java.class.path").split(File.pathSeparator)){
                Path sp = Paths.get(p);

                // A PLANS.jar entry gives its own directory; a classes entry such as
                // /x/build/main/classes goes up three levels to /x and resolves /x/Java. The first
                // matching entry wins.
                switch(sp.getFileName().toString()){
                    case "PLANS.jar":
                        path = sp.getParent().toString();
                        break;
                    case "classes":
                        path = sp.getParent().getParent().getParent().resolve("Java").toString();
                        break;
                }

                if(path != null) break;
            }
        }

        // The stored value always ends with File.separator.
        System.setProperty(SystemProperties.APPLICATION_PATH, path + File.separator);
    }

    public void findModules(File file){
        // Missing paths and plain files are ignored; inside a directory, names starting with a dot
        // are skipped and subdirectories are searched recursively.
        if(!file.exists()) return;
        if(!file.isDirectory()) return;

        for(File f: file.listFiles()){
            String name = f.getName();

            if(name.startsWith(".")) continue;
            if(f.isFile()){
                if(name.endsWith(".jar") || name.endsWith(".module")){
                    try{
                        URL url = f.toURI().toURL();

                        // encrypted module
                        if(name.endsWith(".module")){
                            // Same path under the module scheme, so openStream below and later
                            // class loading read through ModuleURLConnection.
                            url = new URL("module", "", url.getPath());
                        }

                        // Add only archives that have a manifest.
                        try(JarInputStream jis = new JarInputStream(url.openStream())){
                            if(jis.getManifest() != null){
                                addURL(url);
                            }
                        }
                    }
                    catch(IOException ex){
                        System.err.println(f + ": " + ex);
                    }
                }
            }
            else{
                findModules(f);
            }
        }
    }

    private static class ModuleURLConnection extends URLConnection{

        public ModuleURLConnection(URL url){
            super(url);
        }

        @Override
        public void connect() throws IOException{
            // Only getInputStream is supported; it opens the file itself, so connect always
            // throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public InputStream getInputStream() throws IOException{
            try{
                // Turns the URL path back into a file URI, dropping the module scheme.
                File file = new File(new URI("file:" + url.getPath()));

                // The key depends only on APPLICATION_VERSION: "4" parses to 4.0, times 10 gives
                // seed 40, and the first nextLong of a Random seeded with that is the key.
                long key = (long)(Float.parseFloat(Constants.APPLICATION_VERSION) * 10);
                key = new Random(key).nextLong();
                return new EncryptionInputStream(new FileInputStream(file), key);
            }
            catch(URISyntaxException ex){
                throw new Error();
            }
        }
    }
}
