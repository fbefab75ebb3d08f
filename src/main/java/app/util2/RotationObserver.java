/*
 * Calls onRotationSettingChanged whenever the system auto-rotate setting changes, between register
 * and unregister. Subclasses read the new value themselves.
 */
package app.util2;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

/**
 * Watches the system's auto-rotate setting while registered; a change reaches
 * onRotationSettingChanged on the given handler's thread.
 */
public abstract class RotationObserver extends ContentObserver {

    public RotationObserver(Handler handler) {
        super(handler);
    }

    public abstract void onRotationSettingChanged();

    public void register(ContentResolver resolver) {
        // false limits notifications to this exact setting URI, not to URIs below it.
        resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false, this);
    }

    public void unregister(ContentResolver resolver) {
        resolver.unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        // selfChange is ignored, so every change notification is forwarded.
        onRotationSettingChanged();
    }
}
