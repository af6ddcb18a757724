package jp.co.seltavik.plans.launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import jp.co.seltavik.plans.launcher.util.FileUtils;

import license.EncryptionOutputStream;
import license.License;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Answers the launcher's modal dialogs as a user would, and calls its private steps.
 */
public final class TestSupport{
    private TestSupport(){}

    /**
     * Waits for a showing window with an enabled button of this text, presses it, waits for the
     * window to close, and returns the texts the window showed.
     */
    public static String press(String buttonText) throws Exception{
        return answer(buttonText, true);
    }

    /**
     * Like press, but leaves the window open.
     */
    public static String answer(String buttonText, boolean press) throws Exception{
        Window window = window(buttonText);
        String shown = texts(window);
        if(press){
            SwingUtilities.invokeLater(find(window, buttonText)::doClick);
            for(int i = 0; i < 50 && window.isShowing(); i++){
                Thread.sleep(100);
            }
        }
        return shown;
    }

    /**
     * Waits for a showing window with an enabled button of this text.
     */
    public static Window window(String buttonText) throws Exception{
        long end = System.currentTimeMillis() + 30000;
        while(System.currentTimeMillis() < end){
            for(Window window: Window.getWindows()){
                AbstractButton button = window.isShowing() ? find(window, buttonText) : null;
                if(button != null && button.isShowing() && button.isEnabled()){
                    return window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window with the button " + buttonText);
    }

    /**
     * Types the account into the login dialog and presses Authenticate.
     */
    public static void login(String id, String password) throws Exception{
        Window dialog = window("Run as Viewer");
        SwingUtilities.invokeAndWait(() -> {
            find(dialog, JTextField.class, 0).setText(id);
            find(dialog, JTextField.class, 1).setText(password);
        });
        press("Authenticate");
    }

    /**
     * Starts the vendor site and licence server stand-in, and trusts its certificate.
     */
    public static Process startVendorServer(int licensePort) throws Exception{
        Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/VendorServer.java", String.valueOf(licensePort)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        while((line = out.readLine()) != null && !line.startsWith("vendor site")){
            // keytool's messages
        }
        assertTrue(line != null, "the vendor stand-in did not start");
        System.setProperty("javax.net.ssl.trustStore", "target/vendor/truststore.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        return server;
    }

    /**
     * The launcher's support folder in this test JVM (the build sets ProgramData), emptied, with
     * a licence server that refuses connections.
     */
    public static Path newSupportDir() throws IOException{
        Path dir = Paths.get(System.getenv("ProgramData"), Constants.PATH);
        FileUtils.delete(dir.toFile());
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("license-server.json"), "{\"address\":\"localhost\",\"port\":1}");
        return dir;
    }

    /**
     * Starts the launcher as a user does, in the background, so that the test can answer its
     * dialogs.
     */
    public static void startLauncher(String... args){
        background(() -> {
            PLANS.main(args);
            return null;
        });
    }

    /**
     * Starts the launcher as a user does with no licence: the licence server is not found and the
     * login dialog is answered with Run as Viewer.
     */
    public static void startAsViewer(String... args) throws Exception{
        startLauncher(args);
        assertTrue(press("OK").contains("The license server could not be found."));
        press("Run as Viewer");
    }

    /**
     * What the application stand-in's window shows, once it shows the expected text.
     */
    public static String applicationText(String expected) throws Exception{
        long end = System.currentTimeMillis() + 30000;
        while(System.currentTimeMillis() < end){
            for(Window window: Window.getWindows()){
                JTextArea text = window instanceof JFrame && window.isShowing() ? find((JFrame)window, JTextArea.class, 0) : null;
                if(text != null && text.getText().contains(expected)){
                    return text.getText();
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the application does not show " + expected);
    }

    /**
     * A licence for the product that expired long ago: the only kind the tests make.
     */
    public static License expiredLicense(){
        License license = new License();
        license.productName = Constants.PRODUCT_NAME;
        license.productSKU = "P";
        license.expirationDate = "2000-01-01";
        return license;
    }

    /**
     * Writes a jar encrypted with the application's module key, as ".module" files are.
     */
    public static void writeModule(Path file, byte[] jar) throws IOException{
        Files.createDirectories(file.getParent());
        long key = new Random((long)(Float.parseFloat(Constants.APPLICATION_VERSION) * 10)).nextLong();
        try(OutputStream out = new EncryptionOutputStream(Files.newOutputStream(file), key)){
            out.write(jar);
        }
    }

    public static <T extends Component> T find(Container container, Class<T> type, int index){
        int[] left = {index};
        return type.cast(find(container, c -> type.isInstance(c) && left[0]-- == 0));
    }

    private static AbstractButton find(Container container, String buttonText){
        return (AbstractButton)find(container, c -> c instanceof AbstractButton
                && buttonText.equals(((AbstractButton)c).getText()));
    }

    private static Component find(Container container, java.util.function.Predicate<Component> test){
        for(Component c: container.getComponents()){
            if(test.test(c)) return c;
            if(c instanceof Container){
                Component found = find((Container)c, test);
                if(found != null) return found;
            }
        }
        return null;
    }

    private static String texts(Container container){
        StringBuilder sb = new StringBuilder();
        for(Component c: container.getComponents()){
            if(c instanceof JTextComponent) sb.append(((JTextComponent)c).getText()).append('\n');
            if(c instanceof JLabel) sb.append(((JLabel)c).getText()).append('\n');
            if(c instanceof Container) sb.append(texts((Container)c));
        }
        return sb.toString();
    }

    public static <T> Future<T> background(Callable<T> task){
        return Executors.newSingleThreadExecutor().submit(task);
    }

    /**
     * Calls a private method of the launcher by name.
     */
    @SuppressWarnings("unchecked")
    public static <T> T call(Object target, String name, Object... args) throws Exception{
        for(Method m: target.getClass().getDeclaredMethods()){
            if(m.getName().equals(name) && m.getParameterCount() == args.length){
                m.setAccessible(true);
                try{
                    return (T)m.invoke(target, args);
                }
                catch(InvocationTargetException ex){
                    throw (Exception)ex.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
