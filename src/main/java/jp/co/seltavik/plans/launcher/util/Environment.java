package jp.co.seltavik.plans.launcher.util;

import java.io.File;

import jp.co.seltavik.plans.launcher.Constants;
import jp.co.seltavik.plans.launcher.SystemProperties;

/**
 * Platform facts and the folders the launcher keeps its data in.
 */
public class Environment{
    private Environment(){}

    public static final String OS_NAME = System.getProperty("os.name");

    /**
     * A folder in the support folder, such as "modules", "archives" or ".license". It is not
     * created here.
     */
    public static File getDir(String name){
        return new File(System.getProperty(SystemProperties.SUPPORT_DIR), name);
    }

    /**
     * The user's own folder, where the application keeps its preferences.
     */
    public static String getLocalStoragePath(){
        String home = System.getProperty("user.home");
        String os = OS_NAME.toLowerCase();
        File base;
        if(os.startsWith("windows")){
            String appData = System.getenv("APPDATA");
            base = appData != null ? new File(appData) : new File(home, "AppData" + File.separator + "Roaming");
        }
        else if(os.startsWith("mac")){
            base = new File(home, "Library" + File.separator + "Application Support");
        }
        else{
            String config = System.getenv("XDG_CONFIG_HOME");
            base = config != null ? new File(config) : new File(home, ".config");
        }
        return new File(base, Constants.PATH).getPath();
    }
}
