// Stand-in for the application's core (outside code): only what the launcher calls.
package jp.co.seltavik.plans.core;

public class Core{
    private static final ModuleManager MODULE_MANAGER = new ModuleManager();

    public static ModuleManager getModuleManager(){
        return MODULE_MANAGER;
    }
}
