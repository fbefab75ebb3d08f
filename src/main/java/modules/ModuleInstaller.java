package modules;

import java.util.HashMap;
import java.util.Map;

import moduleapi.Module;
import modulespi.ModuleFactory;

/** The modules loaded so far, by name and by class. */
public final class ModuleInstaller {

    private static final Map<String, Module> BY_NAME = new HashMap<>();

    private ModuleInstaller() {
    }

    /** The service class named module, whose providers create it; ModuleFactory if none is named so. */
    public static Class<?> getModuleClass(String module) {
        try {
            return Class.forName(module);
        } catch (ClassNotFoundException | RuntimeException e) {
            return ModuleFactory.class;
        }
    }

    public static synchronized Module getModule(Class<?> clazz) {
        return BY_NAME.get(clazz.getName());
    }

    public static synchronized void putModule(String module, Module loaded) {
        BY_NAME.put(getModuleClass(module).getName(), loaded);
    }

    // ---- installing a module on request (the dashboard's QR code) ----

    /** Where a requested module ended up. */
    public enum ModuleState {
        INSTALLED, FAILED
    }

    public interface InstallListener {
        void onStateChanged(ModuleState state);
    }

    private static final ModuleInstaller INSTALLER = new ModuleInstaller();

    /** The installer of modules; every module ships with the app, so installing is loading it. */
    public static ModuleInstaller getInstance() {
        return INSTALLER;
    }

    /** Loads the named module (app.res.MepClientInternal.loadModule) and tells the listener how it went. */
    public void requestInstall(String module, InstallListener listener) {
        boolean loaded = app.res.MepClientInternal.loadModule(module);
        if (listener != null) {
            listener.onStateChanged(loaded ? ModuleState.INSTALLED : ModuleState.FAILED);
        }
    }
}
