package parcel;

import android.os.Parcelable;

import org.parceler.Parcels;

import java.util.Map;

/** The app's entry to Parceler: wraps @Parcel objects into Parcelables for Bundles and Intents and back. */
public final class ParcelUtil {

    private ParcelUtil() {
    }

    public static <T> Parcelable wrap(T input) {
        return Parcels.wrap(input);
    }

    public static <T> T unwrap(Parcelable input) {
        return Parcels.unwrap(input);
    }

    public static <T> Parcelable toParcelable(T input) {
        return wrap(input);
    }

    public static <T> T fromParcel(Parcelable input) {
        return unwrap(input);
    }

    public static <T> Parcelable marshall(T input) {
        return wrap(input);
    }

    public static Map<?, ?> toMap(Parcelable input) {
        return unwrap(input);
    }
}
