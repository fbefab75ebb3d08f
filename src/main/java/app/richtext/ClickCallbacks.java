package app.richtext;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;

import app.link.LinkInfo;

/**
 * What a rich-text click does when the listener keeps the default: a link opens in the browser,
 * the other clicks pass on to the next name of the same click (see FlexibleRichTextView).
 */
public final class ClickCallbacks {
    private ClickCallbacks() {
    }

    public static void defaultLinkClick(FlexibleRichTextView.OnViewClickListener l, LinkInfo info) {
        if (info == null || TextUtils.isEmpty(info.getUrl()) || info.getView() == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getUrl()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            info.getView().getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app opens this address
        }
    }

    public static void onLinkClick(FlexibleRichTextView.OnViewClickListener l, LinkInfo info) {
        defaultLinkClick(l, info);
    }

    public static void defaultImageClick(FlexibleRichTextView.OnViewClickListener l, ImageView iv) {
        l.onImageViewClick(iv);
    }

    public static void onViewClick(FlexibleRichTextView.OnViewClickListener l, View v) {
        l.onTextClick(v);
    }

    public static void onTextClick(FlexibleRichTextView.OnViewClickListener l, View v) {
        l.onContentClick(v);
    }

    public static void onContentClick(FlexibleRichTextView.OnViewClickListener l, View v) {
    }
}
