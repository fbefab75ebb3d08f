package preview;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util2.ImageLoader;
import app.util2.UrlPreviewUtil;

/**
 * Builds the card a chat row shows for a shared link: the host at once, then the page's title,
 * description and (when asked for) its image once the preview is fetched.
 */
public class LinkPreviewHelper {

    /** Edge of the preview image, in px. */
    private static int imageSize;

    public static void setSize(int size) {
        imageSize = size;
    }

    /**
     * The card for url. showImage adds the page's image; callback (may be null) hears when the
     * preview is loaded or failed.
     */
    public static View createPreview(Context context, String url, boolean showImage, UrlPreviewUtil.Callback callback) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        final ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setVisibility(View.GONE);
        if (showImage) {
            card.addView(imageView, new LinearLayout.LayoutParams(imageSize > 0 ? imageSize : LinearLayout.LayoutParams.MATCH_PARENT,
                    imageSize > 0 ? imageSize : LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        final TextView titleView = new TextView(context);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setText(UrlPreviewUtil.extractHost(url));
        card.addView(titleView);
        final TextView descriptionView = new TextView(context);
        descriptionView.setMaxLines(3);
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        descriptionView.setText(url);
        card.addView(descriptionView);
        UrlPreviewUtil.fetchPreview(url, new UrlPreviewUtil.Callback() {
            @Override
            public void onError() {
                card.post(() -> {
                    if (callback != null) {
                        callback.onError();
                    }
                });
            }

            @Override
            public void onLoaded(UrlPreviewUtil.LinkPreview preview) {
                card.post(() -> {
                    titleView.setText(preview.getTitle());
                    descriptionView.setText(preview.getSubtitle());
                    if (showImage && !TextUtils.isEmpty(preview.getImage())) {
                        imageView.setVisibility(View.VISIBLE);
                        ImageLoader.loadImage(preview.getImage(), 0, 0, imageSize, imageSize, imageView);
                    }
                    if (callback != null) {
                        callback.onLoaded(preview);
                    }
                });
            }
        });
        return card;
    }
}
