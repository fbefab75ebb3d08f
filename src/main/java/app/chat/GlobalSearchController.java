/*
 * Controller for the global search screen; it adds a query emitter to the inherited callbacks. At
 * construction it registers itself in ObjectCache under a null id. clear() releases the base
 * callbacks, the emitter and that cache entry. createFragment builds the search screen by class
 * name, without arguments.
 */
package app.chat;

import controller.GlobalSearchHost;

import callback.Emitter;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentFactory;
import com.belrazo.util.Log;

import app.core.ObjectCache;

public class GlobalSearchController extends BaseController implements GlobalSearchHost {
    private final static String TAG = "f";

    private Emitter<String[]> queries;

    public GlobalSearchController() {
        ObjectCache.getInstance().put(null, "GlobalSearchController", this);
    }

    @Override
    public void clear() {
        // super.clear() releases only the six inherited references; the queries emitter belongs to
        // this class and needs its own reset.
        super.clear();
        setQueries(null);
        ObjectCache.getInstance().remove(null, "GlobalSearchController");
    }

    /** The global search screen, com.belrazo.binder.ui.search.global.GlobalSearchFragment. */
    public static final String GLOBAL_SEARCH_FRAGMENT = "com.belrazo.binder.ui.search.global.GlobalSearchFragment";

    @Override
    public Fragment createFragment() {
        Log.i(TAG, "createGlobalSearchFragment() called");
        // Made by class name, through its no-argument constructor.
        Fragment fragment = new FragmentFactory().instantiate(GlobalSearchController.class.getClassLoader(), GLOBAL_SEARCH_FRAGMENT);

        Log.i(TAG, "createGlobalSearchFragment() returned: " + fragment);
        return fragment;
    }

    public void setQueries(Emitter<String[]> emitter) {
        this.queries = emitter;
    }
}
