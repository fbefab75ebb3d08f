package app.util2;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import app.interactor.MyProfileInteractorImpl;
import app.model2.BaseObject;
import app.model2.BinderPage;
import app.model2.Document2;
import app.model2.Document3;
import core.AppContext;

/**
 * What a file page is (image, video, web page, document) and what may be done with it, plus the
 * names and placeholders the lists show for it. Page types: 1 whiteboard, 10 image, 20 locked
 * (pending) page, 30/40/70 annotatable documents, 60 web page, 80 form.
 */
public class FileRules {

    private static final int PLACEHOLDER_COLOR = 0xFFE0E0E0;

    private static String contentType(BinderPage page) {
        Document3 doc = page == null ? null : page.getOriginalResource();
        return doc == null ? null : doc.getContentType();
    }

    public static boolean isImage(BinderPage page) {
        String type = contentType(page);
        return page != null && (page.getPageType() == 10 || (type != null && type.startsWith("image/")));
    }

    public static boolean isVideo(BinderPage page) {
        String type = contentType(page);
        return type != null && type.startsWith("video/");
    }

    public static boolean isWebPage(BinderPage page) {
        return page != null && page.getPageType() == 60;
    }

    /** A file that is neither a picture, a video nor a web page. */
    public static boolean isDocument(BinderPage page) {
        return page != null && !isImage(page) && !isVideo(page) && !isWebPage(page);
    }

    public static boolean isPreviewable(BinderPage page) {
        return page != null && !page.isDeleted() && page.getPageType() != 0;
    }

    /** A picture is signable only when the org enables image signing; any other page is. */
    public static boolean isSignable(BinderPage page) {
        if (page == null) {
            return false;
        }
        if (page.getPageType() == 10) {
            return MyProfileInteractorImpl.getInstance().getOrganization().isImageSignEnabled();
        }
        return true;
    }

    public static boolean canAnnotate(BinderPage page) {
        return page != null && page.isAnnotatable();
    }

    /** Annotations can be hidden only on a page that has some. */
    public static boolean canMute(BinderPage page) {
        return page != null && page.hasElements();
    }

    /** The page's annotations are hidden (page tag "mute_annotation" = "1"). */
    public static boolean isMuted(BaseObject item) {
        return item instanceof BinderPage && "1".equals(((BinderPage) item).getPageTags().get("mute_annotation"));
    }

    public static boolean canRotate(BinderPage page) {
        return page != null && !page.isDeleted() && page.getPageType() != 60 && page.getPageType() != 80;
    }

    /** Annotations can be burnt into a page that has some. */
    public static boolean canFlatten(BinderPage page) {
        return page != null && page.isAnnotatable() && page.hasElements();
    }

    public static boolean canLock(BinderPage page) {
        return page != null && page.getPageType() != 20 && !page.isDeleted();
    }

    /** A locked (pending) page can ask its owner for the latest version. */
    public static boolean canRequestLatest(BinderPage page) {
        return page != null && page.getPageType() == 20;
    }

    /** The name of a web page: the host of its URL. */
    public static String getPageName(BinderPage page) {
        if (page == null || TextUtils.isEmpty(page.getUrl())) {
            return null;
        }
        return Uri.parse(page.getUrl()).getHost();
    }

    public static String getPageFallbackName(BinderPage page) {
        return page == null ? null : page.getUrl();
    }

    public static String getDisplayName(BaseObject item) {
        if (item instanceof BinderPage) {
            BinderPage page = (BinderPage) item;
            if (!TextUtils.isEmpty(page.getName())) {
                return page.getName();
            }
            if (page.getBinder() != null && !TextUtils.isEmpty(page.getBinder().getName())) {
                return page.getBinder().getName();
            }
            return page.getOriginalResourceName();
        }
        return getFileLabel(item);
    }

    public static String getItemName(BaseObject item) {
        return getDisplayName(item);
    }

    public static String getFileLabel(BaseObject item) {
        if (item instanceof BinderPage) {
            return getDisplayName(item);
        }
        if (item instanceof Document2) {
            return ((Document2) item).getName();
        }
        return item == null ? null : item.getString("name");
    }

    /** The local file the page is drawn from: its original picture, else its thumbnail. */
    public static String getPagePath(BinderPage page) {
        if (page == null) {
            return null;
        }
        Document3 doc = page.getOriginalResource();
        String path = doc == null ? null : doc.getContentPath();
        return TextUtils.isEmpty(path) ? page.getThumbnailPath() : path;
    }

    public static String fallbackPath(BinderPage page) {
        return page != null && page.getPageType() == 0 ? getPagePath(page) : null;
    }

    public static Drawable createPlaceholder(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable(new RectShape());
        drawable.setIntrinsicWidth(Math.max(width, 0));
        drawable.setIntrinsicHeight(Math.max(height, 0));
        drawable.getPaint().setColor(PLACEHOLDER_COLOR);
        return drawable;
    }

    public static Drawable createSizedPlaceholder(int width, int height) {
        return createPlaceholder(width, height);
    }

    /** A placeholder with the page's own size. */
    public static Drawable createPagePlaceholder(BinderPage page) {
        return page == null ? createPlaceholder(0, 0) : createPlaceholder((int) page.getWidth(), (int) page.getHeight());
    }

    public static Drawable getThumbnailDrawable(BinderPage page) {
        return createPagePlaceholder(page);
    }

    public static Drawable getFileIcon(BinderPage page) {
        Drawable icon = createPlaceholder(0, 0);
        ((ShapeDrawable) icon).getPaint().setColor(isImage(page) || isVideo(page) ? PLACEHOLDER_COLOR : Color.WHITE);
        return icon;
    }

    /** Loads the page's picture into the view, the placeholder showing until it arrives. */
    public static void loadPageImage(BinderPage page, ImageView view, Drawable placeholder) {
        if (page == null || view == null) {
            return;
        }
        view.setImageDrawable(placeholder);
        page.ensureThumbnailPath(new BaseObject.Callback() {
            @Override
            public void onCompleted(String id, String path) {
                Glide.with(AppContext.getContext()).load(path).apply(RequestOptions.placeholderOf(placeholder)).into(view);
            }
        });
    }

    public static void loadThumbnail(BinderPage page, ImageView view) {
        loadPageImage(page, view, createPagePlaceholder(page));
    }

    /** Downloads the page's thumbnail if this device lacks it. */
    public static void validate(BinderPage page) {
        if (page != null && TextUtils.isEmpty(page.getThumbnailPath())) {
            page.ensureThumbnailPath(new BaseObject.Callback() {
            });
        }
    }
}
