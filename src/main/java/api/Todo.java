package api;

import android.os.Parcelable;

/**
 * A to-do of a chat as the client API hands it to the host app.
 */
public interface Todo extends Parcelable {
}
