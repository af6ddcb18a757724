/*
 * Names of system properties through which launcher code passes versions, license details and
 * paths, for example APPLICATION_PATH, which CustomClassLoader sets.
 */
package jp.co.seltavik.plans.launcher;

public class SystemProperties{
    private SystemProperties(){}

    public static final String LAUNCHER_VERSION   = "plans.launcher.version";
    public static final String APPLICATION_VERSION = "plans.application.version";

    public static final String PRODUCT_ID    = "plans.product.id";
    public static final String LICENSE_TYPE  = "plans.license.type";
    public static final String LICENSE_SERVER_URL  = "plans.license.server.url";
    public static final String EXPIRATION_DATE = "plans.expiration.date";

    /**
     * Holds a directory path ending with a separator.
     */
    public static final String APPLICATION_PATH = "plans.application.path";

    /**
     * MyProxySelector looks for proxy.json in this directory.
     */
    public static final String SUPPORT_DIR = "plans.supportdir";
}
