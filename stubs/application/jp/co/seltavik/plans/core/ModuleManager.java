// Stand-in for the application's module manager (outside code).
package jp.co.seltavik.plans.core;

import java.util.ArrayList;
import java.util.List;

public class ModuleManager{
    private final List<Object> modules = new ArrayList<>();

    /**
     * Creates the named module class through the class loader that loaded this manager.
     */
    public void loadModule(String className) throws ReflectiveOperationException{
        Class<?> moduleClass = Class.forName(className, true, getClass().getClassLoader());
        modules.add(moduleClass.getDeclaredConstructor().newInstance());
    }

    public List<Object> getModules(){
        return modules;
    }
}
