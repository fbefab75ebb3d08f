package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.belrazo.mepsdk.widget.MXCoverView;

import java.io.File;

/**
 * A person's avatar: their picture when there is one (a local path, URL, content Uri or an
 * encoded image), otherwise their initials.
 */
public class MXAvatarImageView extends MXCoverView {

    private boolean badgeVisible;

    private boolean botBadgeVisible;

    private final Paint botPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MXAvatarImageView(Context context) {
        super(context);
    }

    public MXAvatarImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MXAvatarImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** {@code path}: a file path, URL or Uri of the picture; empty for none. */
    public void setAvatar(String path, String initials) {
        showImage(toSource(path), initials);
    }

    public void setAvatarPath(String path, String initials) {
        setAvatar(path, initials);
    }

    public void showAvatar(String path, String initials) {
        setAvatar(path, initials);
    }

    public void setAvatarPicture(String pathOrUri, String initials) {
        setAvatar(pathOrUri, initials);
    }

    /** A picture encoded as Base64 (as the profile editor keeps it), or a path. */
    public void setAvatarPicture(String encoded) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(encoded) && toSource(encoded) == null) {
            try {
                byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IllegalArgumentException e) {
                bitmap = null;
            }
        }
        if (bitmap != null) {
            showDrawable(new BitmapDrawable(getResources(), bitmap));
        } else {
            setAvatar(encoded, null);
        }
    }

    public void setAvatarPictureResource(int resId) {
        showImage(resId, null);
    }

    /** A picture given as its encoded bytes (a contact card's photo). */
    public void setPhoto(byte[] data, String initials) {
        Bitmap bitmap = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        if (bitmap != null) {
            showDrawable(new BitmapDrawable(getResources(), bitmap));
        } else {
            showInitials(initials);
        }
    }

    /** A fallback picture (with initials over nothing when it is null). */
    public void setDefaultAvatar(Drawable drawable, String initials) {
        if (drawable != null) {
            showDrawable(drawable);
        } else {
            showInitials(initials);
        }
    }

    public void setBadgeVisible(boolean visible) {
        badgeVisible = visible;
        setPresenceVisible(visible);
    }

    public boolean isBadgeVisible() {
        return badgeVisible;
    }

    /** Marks the avatar as a bot's: a small square badge in the bottom-left corner. */
    public void setBotBadgeVisible(boolean visible) {
        if (botBadgeVisible != visible) {
            botBadgeVisible = visible;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (botBadgeVisible) {
            int w = getWidth();
            int h = getHeight();
            float r = Math.min(w, h) * 0.14f;
            botPaint.setColor(Color.WHITE);
            canvas.drawRoundRect(0, h - 2 * r, 2 * r, h, r * 0.5f, r * 0.5f, botPaint);
            botPaint.setColor(0xFF5C6BC0);
            float inset = r * 0.3f;
            canvas.drawRoundRect(inset, h - 2 * r + inset, 2 * r - inset, h - inset, r * 0.35f, r * 0.35f, botPaint);
        }
    }

    /** A path, URL or Uri as something the image loader takes; null when it is none of these. */
    private static Object toSource(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.startsWith("/")) {
            return new File(path);
        }
        if (path.contains("://") || path.startsWith("content:") || path.startsWith("file:")) {
            return Uri.parse(path);
        }
        return null;
    }
}
