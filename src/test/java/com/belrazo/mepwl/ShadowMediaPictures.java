package com.belrazo.mepwl;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * MediaStore.Images.Media.getBitmap as the platform runs it: the picture the Uri holds, decoded (Robolectric's own
 * shadow answers a blank picture, so a cropped photo would show black). For tests that show a picked photo:
 * {@code @Config(shadows = ShadowMediaPictures.class)}.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowMediaPictures {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
