package modulespi;

/** Service provider that creates a module (found through java.util.ServiceLoader). */
public interface ModuleFactory {
    Object create();
}
