/*
 * Builds ViewModels reflectively: create(Class) walks the class's public constructors and fills
 * each parameter from provide, which maps a parameter type to an app-wide object or null. The
 * first constructor whose every parameter can be served is invoked. The static getters all return
 * one shared instance, so the factory itself holds no state.
 */
package app.util2;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.lang.reflect.Constructor;

import app.core.InteractorFactory;
import app.interactor.BinderRepository;
import app.interactor.BinderTransactionService;
import app.interactor.MyProfileInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.UserBinderInteractorImpl;
import com.belrazo.binder.ui.meet.MeetManager;
import app.workspace.GroupManager;
import app.workspace.MepCoreManager;
import app.workspace.TeamManager;
import core.AppContext;

/**
 * Builds the app's ViewModels with what their constructors take (the Application, the signed-in
 * user's profile interactor, the per-user managers). The argument of create/from/getInstance only
 * names the scope the caller had at hand; every ViewModel gets the same process-wide objects.
 */
public class ViewModelFactory implements ViewModelProvider.Factory {

    private static final ViewModelFactory INSTANCE = new ViewModelFactory();

    public static ViewModelFactory getInstance() {
        return INSTANCE;
    }

    public static ViewModelFactory getInstance(Object scope) {
        return INSTANCE;
    }

    public static ViewModelFactory create(Object scope) {
        return INSTANCE;
    }

    public static ViewModelFactory from(Object scope) {
        return INSTANCE;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // getConstructors returns only public constructors, in no fixed order, so a ViewModel with
        // two servable constructors may get either one.
        for (Constructor<?> ctor : modelClass.getConstructors()) {
            Class<?>[] types = ctor.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean ok = true;
            // Stops at the first parameter provide cannot serve; for (Application, TeamManager,
            // String), the String yields null, ok turns false and the next constructor is tried.
            for (int i = 0; i < types.length && ok; i++) {
                args[i] = provide(types[i]);
                ok = args[i] != null;
            }
            if (ok) {
                try {
                    return (T) ctor.newInstance(args);
                } catch (ReflectiveOperationException e) {
                    // Wraps a constructor that throws or a class that cannot be instantiated,
                    // keeping the cause.
                    throw new RuntimeException("Cannot create " + modelClass, e);
                }
            }
        }
        // Reached when the class has no public constructor, or each one needs a type for which
        // provide returns null.
        throw new IllegalArgumentException("No constructor of " + modelClass + " can be served");
    }

    /** The process-wide object of type, or null when there is none. */
    private static Object provide(Class<?> type) {
        // True for Application and each of its supertypes, so a Context or Object parameter also
        // gets the Application.
        if (type.isAssignableFrom(Application.class)) {
            return AppContext.getInstance().getApplication();
        }
        if (type == MyProfileInteractor.class || type == MyProfileInteractorImpl.class) {
            return MyProfileInteractorImpl.getInstance();
        }
        if (type == TeamManager.class) {
            return MepCoreManager.getInstance().getTeamManager();
        }
        if (type == GroupManager.class) {
            return MepCoreManager.getInstance().getGroupManager();
        }
        // The meeting view models' services (JoinMeetingViewModel).
        if (type == BinderRepository.class) {
            return InteractorFactory.getInstance().createBinderInteractor();
        }
        if (type == BinderTransactionService.class) {
            // Constructed here for each parameter served, unlike the types above, which come from
            // singletons or managers.
            return new UserBinderInteractorImpl();
        }
        if (type == MeetManager.class) {
            return MeetManager.getInstance();
        }
        return null;
    }
}
