package app.avatar;

import android.graphics.drawable.Drawable;

/**
 * A drawable that stands for a user's avatar while (or instead of) loading the picture.
 */
public abstract class AvatarDrawable extends Drawable {
}
