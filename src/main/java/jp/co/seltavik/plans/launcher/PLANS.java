/*
 * Starts the desktop application in stages. The first main call installs a custom class loader,
 * sets system properties and shows a startup dialog. A background thread then finds a license,
 * optionally downloads module updates, loads the module jars through that class loader and
 * launches the application class by reflection. A license is sought on a USB drive first, then on
 * a license server detected on the local network, then on an account-based online server with an
 * encrypted offline copy as fallback. The licenseType, licenseServer and account fields hold the
 * chosen source and are read by the later per-minute recheck and the HTTP helpers. A main call
 * made after launching has finished only raises the main window and opens the file arguments.
 */
package jp.co.seltavik.plans.launcher;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jna.Platform;

import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.xml.bind.DatatypeConverter;

import jp.co.seltavik.plans.launcher.ui.AuthenticationDialog;
import jp.co.seltavik.plans.launcher.ui.DialogSupport;
import jp.co.seltavik.plans.launcher.ui.StartupDialog;
import jp.co.seltavik.plans.launcher.util.Environment;
import jp.co.seltavik.plans.launcher.util.FileUtils;

import license.Account;
import license.Client;
import license.DetectionService;
import license.EncryptionInputStream;
import license.EncryptionOutputStream;
import license.License;
import license.LicenseType;
import license.Seed;
import license.USBFlashDrive;

/**
 * Singleton launcher. The static instance and launching flag let later main calls reuse the
 * running launcher instead of starting a second one.
 */
public class PLANS {
    /**
     * Number of retries after the first attempt. postLicenseClient and deleteLicenseClient
     * therefore try up to four times, and putLicenseClient tolerates this many consecutive
     * heartbeat failures.
     */
    private static final int MAX_RETRY_COUNT = 3;
    private static PLANS instance;
    /**
     * Stays true until the startup dialog is hidden after modules load. While it is true, a
     * repeated main call does nothing.
     */
    private static boolean launching = true;

    /**
     * Overwritten on every main call, so openFiles sees the newest argument list and loadModules
     * passes the first call's arguments to the application launch.
     */
    private static String[] args;

    /**
     * The application and framework classes are reachable only through this loader, which is why
     * every call into them goes through reflection.
     */
    private CustomClassLoader classLoader;

    private StartupDialog startupDialog;
    /**
     * Written by the dialog's cancel action on the event thread and read by the download loop on
     * the launch thread, hence volatile.
     */
    private volatile Boolean cancel = false;

    /**
     * Each lookup step assigns this before trying its source. validateLicense switches on it and
     * showWarningDialog puts its name into messages.
     */
    private LicenseType licenseType;
    private LicenseServer licenseServer;
    private Account account;
    private ScheduledExecutorService validateLicenseExecutor;
    /**
     * Counts consecutive failed heartbeats in putLicenseClient. Any success resets it to zero.
     */
    private int retryCount = 0;

    public static void main(String[] args) {
        // An uncaught throwable on any thread shows an error dialog and ends the process with
        // status 0.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                DialogSupport.showErrorDialog(e);
                System.exit(0);
            }
        });
        PLANS.args = args;
        // Only the first call creates the launcher. Later calls act only once launching is false;
        // earlier ones are ignored.
        if (instance == null) {
            instance = new PLANS();
            instance.launch();
        } else if (!launching) {
            instance.toFront();
            instance.openFiles();
        }
    }

    private static ResourceBundle getResources() {
        return ResourceBundle.getBundle("jp.co.seltavik.plans.launcher.resources.Bundle");
    }

    private void setMessage(String message) {
        // Dialog updates are posted to the event dispatch thread because callers run on the
        // background launch thread.
        SwingUtilities.invokeLater(() -> startupDialog.setMessage(message));
    }

    /**
     * The context class loader and system properties are set before the dialog appears because
     * startLaunch and the loaded modules read them. The rest of startup continues on the event
     * thread.
     */
    private void launch() {
        classLoader = new CustomClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
        System.setProperty(SystemProperties.LAUNCHER_VERSION, Constants.LAUNCHER_VERSION);
        System.setProperty(SystemProperties.APPLICATION_VERSION, Constants.APPLICATION_VERSION);
        String supportDir = getSupportDir();
        System.setProperty(SystemProperties.SUPPORT_DIR, supportDir);
        // The selector installed here becomes the JVM-wide default for every later URL connection,
        // including license requests and module downloads.
        ProxySelector.setDefault(new MyProxySelector());
        SwingUtilities.invokeLater(() -> showStartupDialog());
    }

    /**
     * On macOS the directory comes from the application path property; elsewhere it is
     * Constants.PATH under the ProgramData environment variable. A creation failure is only
     * printed. The result always ends with a separator, so callers can append file names.
     */
    private String getSupportDir() {
        Path path;
        if (Platform.isMac()) {
            path = Paths.get(System.getProperty(SystemProperties.APPLICATION_PATH));
        } else {
            path = Paths.get(System.getenv("ProgramData"), Constants.PATH);
        }
        if (Files.notExists(path)) {
            try {
                Files.createDirectories(path);
            } catch (IOException ex) {
                System.err.println(ex);
            }
        }
        return path.toString() + File.separator;
    }

    private void showStartupDialog() {
        // The system look-and-feel and window icon are set only off macOS. A look-and-feel failure
        // leaves the default in place.
        if (!Platform.isMac()) {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
                // NOP
            }
            URL url = PLANS.class.getResource("/jp/co/seltavik/plans/launcher/resources/ApplicationIcon.png");
            UIManager.put("Window.iconImage", Toolkit.getDefaultToolkit().createImage(url));
        }
        startupDialog = new StartupDialog();
        startupDialog.setVisible(true);
        // Launch work runs on a new thread so the event thread stays free to paint the dialog and
        // to show the modal dialogs that license steps wait on through invokeAndWait.
        new Thread(() -> startLaunch()).start();
    }

    /**
     * Order matters here. authenticate sets the product id property that updateModules reads, and
     * modules are loaded only after the version to run is decided.
     */
    private void startLaunch() {
        setMessage(getResources().getString("authenticating"));
        authenticate();

        // The version list comes from the server when auto updates are on. An empty result
        // (updates off, network failure or cancelled download) falls back to the versions file
        // saved by the last successful start.
        List<String> versions = isAutoUpdates() ? updateModules() : Collections.emptyList();
        Path modulesDir = Environment.getDir("modules").toPath();
        if (versions.isEmpty()) {
            try (InputStream in = Files.newInputStream(modulesDir.resolve("versions"))) {
                versions = readList(in);
            } catch (IOException ex) {
                // NOP
            }
        }
        String version = !versions.isEmpty() ? versions.get(versions.size() - 1) : "offline";
        Path path = getModulesPath(version);
        // getModulesPath returns the offline path when the version directory is missing, so the
        // resolved path is checked. Once a real version directory is in use, the extracted offline
        // copy is removed.
        if (!path.getFileName().toString().equals("offline")) {
            FileUtils.delete(modulesDir.resolve("offline").toFile());
        }
        try {
            loadModules(path);
            Files.createDirectories(modulesDir);
            // The versions file is rewritten only after modules have loaded, so a failed load
            // keeps the previous list for the next start.
            Files.write(modulesDir.resolve("versions"), versions);
            if (Platform.isMac()) {
                setWritable(modulesDir.toFile());
                setWritable(Environment.getDir(".license"));
            }
            // Hiding the dialog and clearing launching happen on the event thread. After this, a
            // repeated main call raises the window and opens files.
            SwingUtilities.invokeLater(() -> {
                startupDialog.setVisible(false);
                startupDialog = null;
                launching = false;
            });
            openFiles();
        } catch (Exception ex) {
            // The error dialog and process exit run on the event thread. Meanwhile this thread
            // deletes the chosen module directory so the next start does not reuse it.
            SwingUtilities.invokeLater(() -> {
                String messageText = getResources().getString("loadingModulesErrorDialog.messageText");
                DialogSupport.showErrorDialog(startupDialog, messageText, null, ex, false);
                System.exit(0);
            });
            FileUtils.delete(path.toFile());
        }
    }

    private void authenticate() {
        License license = getLicense();
        // With no license from any source, only the product id property is set; no recheck or
        // shutdown hook is installed.
        if (license == null) {
            System.setProperty("plans.product.id", "V");
            return;
        }
        System.setProperty("plans.license.type", licenseType.name().toLowerCase());
        String expirationDate = license.expirationDate;
        if (expirationDate != null) {
            System.setProperty("plans.expiration.date", expirationDate);
            SwingUtilities.invokeLater(() -> startupDialog.setExpirationDate(expirationDate));
        }
        System.setProperty("plans.product.id", license.productSKU);
        if (license.language != null) {
            // The language is split on underscores into language, country and variant. For
            // example, ja_JP gives Locale(ja, JP). One part, or four or more parts, keeps only the
            // first part.
            String[] parts = license.language.split("_");
            Locale locale;
            switch (parts.length) {
                case 2:
                    locale = new Locale(parts[0], parts[1]);
                    break;
                case 3:
                    locale = new Locale(parts[0], parts[1], parts[2]);
                    break;
                default:
                    locale = new Locale(parts[0]);
                    break;
            }
            Locale.setDefault(locale);
        }
        // The recheck starts only after the properties are set, because the USB recheck compares
        // against the product id property.
        validateLicense();
        // Only network licenses publish the server URL and release their client registration at
        // shutdown.
        if (licenseType == LicenseType.LOCAL || licenseType == LicenseType.GLOBAL) {
            System.setProperty("plans.license.server.url", licenseServer.getURL());
            addShutdownHook();
        }
    }

    /**
     * Sources are tried in the order USB, local server, account server, and the first non-null
     * result wins.
     */
    private License getLicense() {
        License license = getUsbLicense();
        if (license == null) {
            license = getLocalLicense();
            if (license == null) {
                license = getGlobalLicense();
            }
        }
        return license;
    }

    private License getUsbLicense() {
        licenseType = LicenseType.USB;
        // Every attached drive is read. An expired license shows a warning and the scan moves on,
        // so one valid drive among several still succeeds.
        for (USBFlashDrive drive : USBFlashDrive.getAll()) {
            License license = License.read(drive, "4Dbox PLANS 4");
            if (license != null) {
                if (!license.isExpired()) {
                    return license;
                }
                showWarningDialog("licenseHasExpired");
            }
        }
        return null;
    }

    /**
     * Server settings come from the stored object, or defaults when none is read. A missing
     * address is filled by network detection on the configured port. If there is still no address,
     * this source is skipped without a dialog.
     */
    private License getLocalLicense() {
        licenseType = LicenseType.LOCAL;
        licenseServer = readLicenseServer();
        if (licenseServer == null) {
            licenseServer = new LicenseServer();
        }
        if (licenseServer.address == null) {
            licenseServer.address = new DetectionService(
                    "4Dbox LicenseServer 2",
                    licenseServer.port).detect();
        }
        if (licenseServer.address != null) {
            License license = postLicenseClient();
            if (license != null) {
                return license;
            }
        }
        return null;
    }

    /**
     * invokeAndWait blocks the launch thread until the dialog is dismissed, so the next license
     * step waits for the user.
     */
    private void showInformationDialog(String key) {
        try {
            SwingUtilities.invokeAndWait(() -> {
                String messageText = getResources().getString(key);
                DialogSupport.showInformationDialog(startupDialog, messageText);
            });
        } catch (Exception ex) {
            // NOP
        }
    }

    private void showWarningDialog(String key) {
        try {
            SwingUtilities.invokeAndWait(() -> {
                String messageText = getResources().getString(key);
                // The resource text is a format string whose placeholder receives the current
                // license type name.
                messageText = String.format(messageText, licenseType.toString());
                DialogSupport.showWarningDialog(startupDialog, messageText);
            });
        } catch (Exception ex) {
            // NOP
        }
    }

    /**
     * The encrypted stored object is preferred. A plain JSON file in the support directory is read
     * once, deleted and rewritten into the encrypted store. Any IOException yields null, which
     * getLocalLicense replaces with defaults.
     */
    private LicenseServer readLicenseServer() {
        try {
            LicenseServer server = readLicenseObject("license-server", LicenseServer.class);
            if (server == null) {
                File file = new File(System.getProperty("plans.supportdir"), "license-server.json");
                if (file.exists()) {
                    server = new ObjectMapper().readValue(new FileInputStream(file), LicenseServer.class);
                    file.delete();
                    writeLicenseObject(server, "license-server");
                }
            }
            return server;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Reverses writeLicenseObject's layers: decryption keyed by Seed.get(), then inflation, then
     * JSON. Both methods must keep the same layer order and seed. A missing file or read error
     * gives null.
     */
    private <T> T readLicenseObject(String name, Class<T> valueType) {
        try {
            Path file = Paths.get(System.getProperty("plans.supportdir"), ".license", name);
            if (!Files.exists(file)) {
                return null;
            }
            InputStream in = Files.newInputStream(file);
            in = new EncryptionInputStream(in, Seed.get());
            in = new InflaterInputStream(in);
            return new ObjectMapper().readValue(in, valueType);
        } catch (IOException ex) {
            return null;
        }
    }

    private void writeLicenseObject(Object obj, String name) {
        try {
            Path file = Paths.get(System.getProperty("plans.supportdir"), ".license", name);
            Path dir = file.getParent();
            if (Files.notExists(dir)) {
                Files.createDirectories(dir);
                // Only a newly created directory gets the DOS hidden attribute, and only on
                // Windows.
                if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
                    Files.setAttribute(dir, "dos:hidden", true);
                }
            }
            OutputStream out = Files.newOutputStream(file);
            out = new EncryptionOutputStream(out, Seed.get());
            // Compression is the innermost layer on write, which matches InflaterInputStream being
            // the outermost layer on read.
            out = new DeflaterOutputStream(out, new Deflater(Deflater.BEST_COMPRESSION));
            new ObjectMapper().writeValue(out, obj);
        } catch (IOException ex) {
            // NOP
        }
    }

    /**
     * Loops until it returns. A stored account is tried first; when it yields no license, account
     * is cleared and the user is prompted. Closing the prompt without an account returns null.
     */
    private License getGlobalLicense() {
        account = readLicenseObject("account", Account.class);
        while (true) {
            licenseType = LicenseType.GLOBAL;
            if (account == null) {
                try {
                    SwingUtilities.invokeAndWait(() -> {
                        // The prompt is prefilled from the stored account even after a failed
                        // attempt, so the user can correct it.
                        Account storedAccount = readLicenseObject("account", Account.class);
                        AuthenticationDialog dialog = new AuthenticationDialog(startupDialog, storedAccount);
                        dialog.setVisible(true);
                        account = dialog.getAccount();
                    });
                } catch (Exception e) {
                    // NOP
                }
                if (account == null) {
                    return null;
                }
            }
            // When the server is reachable, a successful registration saves the account and
            // refreshes the offline license. The first-time notice appears only when no account
            // file existed yet.
            if (isOnline()) {
                licenseServer = new LicenseServer();
                licenseServer.address = "https://support.vendor.example";
                License license = postLicenseClient();
                if (license != null) {
                    Path file = Paths.get(System.getProperty("plans.supportdir"), ".license", "account");
                    if (!Files.exists(file)) {
                        showInformationDialog("authenticationComplete");
                    }
                    writeLicenseObject(account, "account");
                    writeOfflineLicense(license);
                    return license;
                }
            }
            // Reached when the server is unreachable or refused the account. A still-valid offline
            // license lets the application run without the server.
            License license = getOfflineLicense();
            if (license != null) {
                return license;
            }
            account = null;
        }
    }

    /**
     * Probes reachability with a HEAD request and 10-second timeouts, and only status 200 counts.
     * Any other status or I/O error is shown through the server-not-found dialog before returning
     * false.
     */
    private boolean isOnline() {
        String message;
        try {
            String url = "https://support.vendor.example";
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    return true;
                default:
                    message = "Code " + responseCode;
                    break;
            }
        } catch (IOException ex) {
            message = ex.getMessage();
        }
        showServerNotFoundDialog("serverNotFound", message);
        return false;
    }

    /**
     * The second button is hidden. When an offline license exists, the remaining button is
     * relabelled to run offline, since getGlobalLicense falls back to that license next.
     */
    private void showServerNotFoundDialog(String key, String informativeText) {
        try {
            SwingUtilities.invokeAndWait(() -> {
                String messageText = getResources().getString(key);
                DialogSupport dialog = DialogSupport.createDialog(startupDialog, messageText, informativeText);
                dialog.getButton2().setVisible(false);
                if (existsOfflineLicense()) {
                    dialog.getButton1().setText(getResources().getString("runOffline"));
                }
                dialog.setVisible(true);
            });
        } catch (InterruptedException | InvocationTargetException ex) {
            // NOP
        }
    }

    private boolean existsOfflineLicense() {
        return Files.exists(getOfflineLicenseFile());
    }

    private Path getOfflineLicenseFile() {
        return Paths.get(System.getProperty("plans.supportdir"), ".license", "offline.license");
    }

    /**
     * The license must carry the expected product name and not be expired. Any other outcome,
     * including an unreadable file, deletes the file and returns null.
     */
    private License getOfflineLicense() {
        if (!existsOfflineLicense()) {
            return null;
        }
        licenseType = LicenseType.OFFLINE;
        Path file = getOfflineLicenseFile();
        try (InputStream in = Files.newInputStream(file)) {
            License license = License.read(in, Seed.get());
            if (license != null && license.productName.equals("4Dbox PLANS 4")) {
                if (license.isExpired()) {
                    showWarningDialog("licenseHasExpired");
                } else {
                    return license;
                }
            }
        } catch (IOException ex) {
            // NOP
        }
        try {
            Files.delete(file);
        } catch (IOException ex) {
            // NOP
        }
        return null;
    }

    /**
     * Copies the product fields into a new license that expires one week from now, or at the real
     * expiration when that is earlier. For example, a license ending in three days keeps its date,
     * while one ending next year gets today plus seven days. Dates use yyyy-MM-dd.
     */
    private void writeOfflineLicense(License license) {
        try {
            License offlineLicense = new License();
            offlineLicense.productName = license.productName;
            offlineLicense.productSKU = license.productSKU;
            offlineLicense.language = license.language;
            offlineLicense.count = license.count;
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Calendar nextWeek = Calendar.getInstance();
            // Adding one WEEK_OF_MONTH advances the calendar by seven days.
            nextWeek.add(Calendar.WEEK_OF_MONTH, 1);
            if (license.expirationDate != null) {
                Calendar expirationDate = Calendar.getInstance();
                expirationDate.setTime(df.parse(license.expirationDate));
                if (expirationDate.before(nextWeek)) {
                    offlineLicense.expirationDate = license.expirationDate;
                }
            }
            if (offlineLicense.expirationDate == null) {
                offlineLicense.expirationDate = df.format(nextWeek.getTime());
            }
            Path file = getOfflineLicenseFile();
            try (OutputStream out = Files.newOutputStream(file)) {
                offlineLicense.write(out, Seed.get());
            }
        } catch (ParseException | IOException ex) {
            // NOP
        }
    }

    /**
     * Registers this client with the server. Status 202 returns the license from the body.
     * Statuses 403, 404 and 406 show a specific warning, drop any account offline license and
     * stop. Other statuses and I/O errors retry after waits of 1, 2 and 4 seconds, but a refused
     * connection stops at once. The last message then appears in the server-not-found dialog.
     */
    private License postLicenseClient() {
        String message = null;
        for (int retry = 0; retry <= MAX_RETRY_COUNT; retry++) {
            try {
                String url = licenseServer.getURL() + "/api/license/clients";
                HttpURLConnection connection = openConnection(url, "POST");
                Client client = new Client();
                client.launcherVersion = "7";
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                new ObjectMapper().writeValue(out, client);
                out.close();
                int responseCode = connection.getResponseCode();
                switch (responseCode) {
                    case HttpURLConnection.HTTP_ACCEPTED:
                        return License.read(connection.getInputStream(), Seed.get());
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        showWarningDialog("licenseHasExpired");
                        deleteOfflineLicense();
                        return null;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        showWarningDialog("licenseNotFound");
                        deleteOfflineLicense();
                        return null;
                    case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                        showWarningDialog("activationLimitExceeded");
                        deleteOfflineLicense();
                        return null;
                    default:
                        message = "Code " + responseCode;
                        break;
                }
            } catch (IOException ex) {
                message = ex.getMessage();
                if (ex instanceof ConnectException) {
                    break;
                }
            }
            // No wait follows the final attempt.
            if (retry < MAX_RETRY_COUNT) {
                try {
                    Thread.sleep((long) Math.pow(2, retry) * 1000);
                } catch (InterruptedException ex) {
                    // NOP
                }
            }
        }
        showServerNotFoundDialog("licenseServerNotFound", message);
        return null;
    }

    /**
     * Heartbeat for network licenses. Status 200 succeeds, and 401 re-registers through
     * postLicenseClient. Other failures are tolerated until retryCount reaches MAX_RETRY_COUNT, so
     * the fourth consecutive failure shows a warning and returns false. Status 403 fails at once.
     */
    private boolean putLicenseClient() {
        String message = null;
        try {
            String url = licenseServer.getURL() + "/api/license/clients";
            HttpURLConnection connection = openConnection(url, "PUT");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            // The PUT has an empty body; closing the stream completes the request.
            out.close();
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    retryCount = 0;
                    return true;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    if (postLicenseClient() != null) {
                        retryCount = 0;
                        return true;
                    }
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    showWarningDialog("licenseHasExpired");
                    deleteOfflineLicense();
                    return false;
                default:
                    message = "Code " + responseCode;
                    break;
            }
        } catch (IOException ex) {
            message = ex.getMessage();
        }
        if (retryCount == MAX_RETRY_COUNT) {
            final String informativeText = message;
            SwingUtilities.invokeLater(() -> {
                String messageText = getResources().getString("licenseServerNotFound");
                DialogSupport.showWarningDialog(startupDialog, messageText, informativeText);
            });
            return false;
        } else {
            ++retryCount;
            return true;
        }
    }

    /**
     * Acts only for account licenses, the only flow that writes the offline file.
     */
    private void deleteOfflineLicense() {
        if (licenseType == LicenseType.GLOBAL) {
            Path file = getOfflineLicenseFile();
            try {
                Files.delete(file);
            } catch (IOException ex) {
                // NOP
            }
        }
    }

    /**
     * Releases the registration at shutdown. Up to four DELETE attempts are made until status 204,
     * with sleeps of 1, 2, 4 and 8 seconds after failures, including after the last one.
     */
    private void deleteLicenseClient() {
        for (int retry = 0; retry <= MAX_RETRY_COUNT; retry++) {
            try {
                String url = licenseServer.getURL() + "/api/license/clients";
                HttpURLConnection connection = openConnection(url, "DELETE");
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    return;
                }
            } catch (IOException ex) {
                // NOP
            }
            try {
                Thread.sleep((long) Math.pow(2, retry) * 1000);
            } catch (InterruptedException ex) {
                // NOP
            }
        }
    }

    /**
     * Every license request carries the product name header, a JSON accept header and the seed
     * value. When an account is set, it also carries Basic authorization built from the UTF-8
     * Base64 of id:password.
     */
    private HttpURLConnection openConnection(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("X-ProductName", "4Dbox PLANS 4");
        connection.setRequestProperty("Accept", "application/json");
        if (account != null) {
            String auth = account.id + ":" + account.password;
            auth = DatatypeConverter.printBase64Binary(auth.getBytes("UTF-8"));
            connection.setRequestProperty("Authorization", "Basic " + auth);
        }
        connection.setRequestProperty("X-Seed", String.valueOf(Seed.get()));
        return connection;
    }

    /**
     * The first check runs after 60 seconds, then 60 seconds after each run ends. A USB license
     * must still be present with the same SKU as the product id property, an offline license must
     * still read as valid, and other types use the server heartbeat.
     */
    private void validateLicense() {
        validateLicenseExecutor = Executors.newSingleThreadScheduledExecutor();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean valid = false;
                switch (licenseType) {
                    case USB:
                        License license = getUsbLicense();
                        if (license != null) {
                            valid = System.getProperty("plans.product.id").equals(license.productSKU);
                        }
                        break;
                    case OFFLINE:
                        valid = getOfflineLicense() != null;
                        break;
                    default:
                        valid = putLicenseClient();
                        break;
                }
                // On failure, the running application instance is found through the module class
                // loader and its limit method is called. Reflection errors are ignored so the
                // scheduler still shuts down and checks stop.
                if (!valid) {
                    try {
                        Class<?> applicationClass = classLoader.loadClass(
                                "jp.co.seltavik.plans.application.PLANSApplication");
                        Class<?> frameworkClass = classLoader.loadClass("org.jdesktop.application.Application");
                        Object app = frameworkClass.getMethod("getInstance", Class.class).invoke(null,
                                applicationClass);
                        applicationClass.getMethod("limit").invoke(app);
                    } catch (Exception ex) {
                        // NOP
                    }
                    validateLicenseExecutor.shutdown();
                }
            }
        };
        validateLicenseExecutor.scheduleWithFixedDelay(task, 60, 60, TimeUnit.SECONDS);
    }

    /**
     * On exit, the hook stops scheduling further license checks, then releases the client
     * registration on the server.
     */
    private void addShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                if (validateLicenseExecutor != null) {
                    validateLicenseExecutor.shutdown();
                }
                deleteLicenseClient();
            }
        });
    }

    /**
     * Auto updates default to on: a missing preferences file, a missing key or a read error
     * returns true. Otherwise Boolean.valueOf parses the value, so anything but a case-insensitive
     * true means off.
     */
    public boolean isAutoUpdates() {
        try {
            File file = new File(Environment.getLocalStoragePath(), "preferences");
            if (!file.exists()) {
                return true;
            }
            Properties properties = new Properties();
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                properties.load(reader);
            }
            if (!properties.containsKey("autoUpdates")) {
                return true;
            }
            return Boolean.valueOf(properties.getProperty("autoUpdates"));
        } catch (IOException ex) {
            return true;
        }
    }

    /**
     * Local version directories absent from the server list are deleted first, except offline, and
     * then missing versions are downloaded. Returns the server list on success. An I/O error or
     * cancellation returns an empty list, so startLaunch falls back to the saved list.
     */
    private List<String> updateModules() {
        try {
            setMessage(getResources().getString("checkingUpdates"));
            String appVersion = Constants.APPLICATION_VERSION;
            if (System.getProperty(SystemProperties.PRODUCT_ID).contains("!")) {
                appVersion += "b";
            }
            String url = "https://support.vendor.example/modules/plans/" + appVersion + "/";
            List<String> versions = readList(openStream(new URL(url + "versions")));
            if (!versions.isEmpty()) {
                Path modulesDir = Environment.getDir("modules").toPath();
                try (Stream<Path> dirs = Files.list(modulesDir)) {
                    dirs.filter(p -> Files.isDirectory(p))
                            .filter(p -> !p.getFileName().toString().equals("offline"))
                            .filter(p -> !versions.contains(p.getFileName().toString()))
                            .forEach(dir -> FileUtils.delete(dir.toFile()));
                } catch (IOException ex) {
                    // NOP
                }
                // Only versions without a local directory are fetched. Each version's modules file
                // lists paths relative to that version, which gives download entries like
                // version/module.
                List<String> newVersions = versions.stream()
                        .filter(version -> !Files.exists(modulesDir.resolve(version)))
                        .collect(Collectors.toList());
                // A modules list that fails to download becomes empty, so that version gets no
                // files and no directory.
                Map<String, List<String>> moduleListMap = newVersions.stream()
                        .collect(Collectors.toMap(version -> version, version -> readList(url + version + "/modules")));
                List<String> moduleList = newVersions
                        .stream()
                        .flatMap(version -> moduleListMap.get(version).stream().map(module -> version + "/" + module))
                        .collect(Collectors.toList());
                if (!moduleList.isEmpty()) {
                    setMessage(getResources().getString("downloadingModules"));
                    // The cancel button sets the shared flag, and modules not yet started are
                    // skipped once it is set.
                    SwingUtilities.invokeLater(() -> startupDialog.setOnCancel(ev -> cancel = true));
                    moduleList.stream().forEach((module) -> {
                        if (cancel) {
                            return;
                        }
                        // Progress uses the module's index before its download, so the bar shows
                        // how many are already done.
                        SwingUtilities.invokeLater(() -> startupDialog.setProgress(
                                moduleList.size(),
                                moduleList.indexOf(module)));
                        try {
                            Path path = modulesDir.resolve(module);
                            Files.createDirectories(path.getParent());
                            try (InputStream in = openStream(new URL(url + module))) {
                                Files.copy(in, path);
                            }
                        } catch (IOException ex) {
                            // One failed download cancels the rest, so a version is either fully
                            // fetched or removed below.
                            cancel = true;
                        }
                    });
                    SwingUtilities.invokeLater(() -> {
                        startupDialog.setProgress(1, 1);
                        startupDialog.resetOnCancel();
                    });
                    // After cancellation or failure, every newly requested version directory is
                    // removed. The thrown IOException leads to an empty return, so a partial
                    // version is never run.
                    if (cancel) {
                        newVersions.stream().forEach(v -> FileUtils.delete(modulesDir.resolve(v).toFile()));
                        throw new IOException();
                    }
                }
            }
            return versions;
        } catch (IOException ex) {
            return Collections.emptyList();
        }
    }

    /**
     * Uses 10-second connect and read timeouts. The caller must close the returned stream.
     */
    private InputStream openStream(URL url) throws IOException {
        URLConnection c = url.openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        return c.getInputStream();
    }

    private List<String> readList(String url) {
        try {
            return readList(openStream(new URL(url)));
        } catch (IOException ex) {
            return Collections.emptyList();
        }
    }

    /**
     * Each line is cut at its first // and trimmed, and blank results are dropped; for example,
     * "1.2 // beta" yields "1.2". The stream is closed here.
     */
    private List<String> readList(InputStream in) {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
            return r.lines()
                    .map(l -> l.split("//")[0])
                    .map(l -> l.trim())
                    .filter(l -> !l.isEmpty())
                    .collect(Collectors.toList());
        } catch (IOException ex) {
            return Collections.emptyList();
        }
    }

    /**
     * For an existing version directory, every zip inside is extracted in place and then deleted
     * even if extraction failed, so archives are unpacked only once. A missing directory falls
     * back to the offline modules.
     */
    private Path getModulesPath(String version) {
        Path path = Environment.getDir("modules").toPath().resolve(version);
        if (Files.exists(path)) {
            try (Stream<Path> files = Files.list(path)) {
                files.filter(p -> Files.isRegularFile(p))
                        .filter(p -> p.getFileName().toString().endsWith(".zip"))
                        .forEach((f) -> {
                            setMessage(getResources().getString("installingModules"));
                            try {
                                unzip(f.toFile(), f.getParent().toFile());
                            } catch (IOException ex) {
                                // NOP
                            }
                            FileUtils.delete(f.toFile());
                        });
            } catch (IOException ex) {
                // NOP
            }
        } else {
            path = getOfflineModulesPath();
        }
        return path;
    }

    private Path getOfflineModulesPath() {
        // archives内のzipをofflineディレクトリへ展開する
        Path path = Environment.getDir("modules").toPath().resolve("offline");
        // Extraction happens only when the offline directory does not exist yet. An archive that
        // fails to unzip is skipped and the rest continue.
        if (!Files.exists(path)) {
            try {
                setMessage(getResources().getString("installingModules"));
                Files.list(Environment.getDir("archives").toPath())
                        .filter(p -> Files.isRegularFile(p))
                        .filter(p -> p.getFileName().toString().endsWith(".zip"))
                        .forEach((f) -> {
                            try {
                                unzip(f.toFile(), path.toFile());
                            } catch (IOException ex) {
                                // NOP
                            }
                        });
            } catch (IOException ex) {
                // NOP
            }
        }
        return path;
    }

    /**
     * Entries whose path starts with two underscores, and files whose name starts with a dot, are
     * skipped; directory entries are created. Each file is written at its entry path inside dir,
     * replacing any existing file.
     */
    private void unzip(File file, File dir) throws IOException {
        try (ZipFile zipFile = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.startsWith("__")) {
                    continue;
                }
                if (entry.isDirectory()) {
                    new File(dir, entry.getName()).mkdirs();
                    continue;
                }
                // Keeps only the last path segment, which is used for the dot check and as the
                // output file name.
                name = name.substring(name.lastIndexOf("/") + 1);
                if (name.startsWith(".")) {
                    continue;
                }
                File parent = new File(dir, entry.getName()).getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                InputStream in = zipFile.getInputStream(entry);
                File dstFile = new File(parent, name);
                OutputStream out = new FileOutputStream(dstFile);
                byte[] buf = new byte[1024];
                int size;
                while ((size = in.read(buf)) != -1) {
                    out.write(buf, 0, size);
                }
                in.close();
                out.close();
            }
        }
    }

    private void setWritable(File file) {
        if (file.exists()) {
            setWritableInternal(file);
        }
    }

    /**
     * Depth-first: children are made writable before their directory, and writable for every user
     * because ownerOnly is false.
     */
    private void setWritableInternal(File file) {
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                setWritableInternal(f);
            }
        }
        file.setWritable(true, false);
    }

    /**
     * Registers the module jars under path with the class loader. The core module manager then
     * loads each jar whose manifest names a Module-Class, in getURLs order. Finally the
     * framework's static launch starts the application class with the command-line arguments. Any
     * failure propagates to startLaunch's error dialog.
     */
    private void loadModules(Path path) throws Exception {
        setMessage(getResources().getString("loadingModules"));
        classLoader.findModules(path.toFile());
        Class<?> coreClass = classLoader.loadClass("jp.co.seltavik.plans.core.Core");
        Method method = coreClass.getMethod("getModuleManager");
        Object moduleManager = method.invoke(null);
        for (URL url : classLoader.getURLs()) {
            try (JarInputStream jarIn = new JarInputStream(url.openStream())) {
                Attributes attributes = jarIn.getManifest().getMainAttributes();
                String moduleClassName = attributes.getValue("Module-Class");
                if (moduleClassName != null) {
                    method = moduleManager.getClass().getMethod("loadModule", String.class);
                    method.invoke(moduleManager, moduleClassName);
                }
            }
        }
        Class<?> applicationClass = classLoader.loadClass("jp.co.seltavik.plans.application.PLANSApplication");
        setMessage(getResources().getString("launchingApplication"));
        Class<?> frameworkClass = classLoader.loadClass("org.jdesktop.application.Application");
        frameworkClass.getMethod("launch", Class.class, String[].class).invoke(null, applicationClass, args);
    }

    /**
     * Only arguments naming existing files are passed, and with none nothing is called. The call
     * runs on the event thread and reports reflection failures in an error dialog.
     */
    private void openFiles() {
        if (args.length == 0) {
            return;
        }
        ArrayList<File> fileList = new ArrayList<>();
        for (String arg : args) {
            File file = new File(arg);
            if (file.exists()) {
                fileList.add(file);
            }
        }
        if (fileList.isEmpty()) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            try {
                Class<?> applicationClass
                        = classLoader.loadClass("jp.co.seltavik.plans.application.PLANSApplication");
                Class<?> frameworkClass = classLoader.loadClass("org.jdesktop.application.Application");
                Object app = frameworkClass.getMethod("getInstance", Class.class).invoke(null, applicationClass);
                // The array is typed File[] and passed as a single Object, so invoke treats it as
                // one argument instead of spreading it as varargs.
                Object[] files = new File[fileList.size()];
                fileList.toArray(files);
                applicationClass.getMethod("openFiles", File[].class).invoke(app, (Object) files);
            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
                    | IllegalArgumentException | InvocationTargetException ex) {
                DialogSupport.showErrorDialog(ex);
            }
        });
    }

    /**
     * Finds the running application's main frame reflectively and raises it. Any failure, such as
     * the application not being created yet, is ignored.
     */
    public void toFront() {
        try {
            Class<?> applicationClass = classLoader.loadClass("jp.co.seltavik.plans.application.PLANSApplication");
            Class<?> frameworkClass = classLoader.loadClass("org.jdesktop.application.Application");
            Object app = frameworkClass.getMethod("getInstance", Class.class).invoke(null, applicationClass);
            JFrame frame = (JFrame) applicationClass.getMethod("getMainFrame").invoke(app);
            frame.toFront();
        } catch (Exception ex) {
            // NOP
        }
    }
}
