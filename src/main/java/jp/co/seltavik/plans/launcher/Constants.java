/*
 * Fixed product names, version strings and a relative install path used across the launcher; the
 * private constructor keeps the class from being instantiated.
 */
package jp.co.seltavik.plans.launcher;

import java.io.File;

public class Constants{
    private Constants(){}
    public static final String APPLICATION_NAME = "4Dbox PLANS";
    /**
     * ModuleURLConnection derives its decryption key from this value, so changing it changes the
     * key that every .module file must match.
     */
    public static final String APPLICATION_VERSION = "4";
    public static final String LAUNCHER_VERSION = "7";
    public static final String PATH = "4Dbox" + File.separator + "PLANS" + File.separator + "4";
    public static final String SUPPORT_URL = "https://help.vendor.example";
    public static final String LICENSE_SERVER_NAME = "4Dbox LicenseServer 2";
    public static final String PRODUCT_NAME = "4Dbox PLANS 4";
}
