/*
 * Opens a web page in an external browser and loads avatar images into ImageViews through Glide.
 * Every avatar load goes through loadAvatar, which shows a placeholder matching dark or light mode
 * and crops the image to a circle. The public loaders differ only in where the image url comes
 * from: the org name from ConfigManager, or a group's logo path fetched for a domain.
 */
package app.call.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belrazo.util.Log;

import app.account.AccountProvider;
import app.interactor.ResultCallback;
import app.model2.BaseObject;
import app.model2.Group2;
import app.settings.ConfigManager;
import app.workspace.MepCoreManager;
import core.AppContext;
import app.res.StringRes;
import app.res.DrawableIds;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import app.util.StringUtils;
import com.belrazo.binder.ui.util.AndroidUtils;

/**
 * Class to load images.
 */
public class AvatarLoader {
    public static final String TAG = "L";

    /**
     * Without the homepage flag, or when the group settings give no web url, the noUrlMessage
     * string resource is returned in place of a url.
     */
    private static String getBrowserUrl(Context context, boolean isOpenHomepage) {
        String url = "";
        if (isOpenHomepage) {
            url = MepCoreManager.getInstance().getGroupManager().getSettings().getWebUrl();
        }
        return StringUtils.isEmpty(url) ? AppContext.getString(StringRes.noUrlMessage) : url;
    }

    public static void openBrowser(Context context, boolean isOpenHomepage) {
        // Any exception, such as no app handling ACTION_VIEW or a url that cannot be used, is
        // caught and only logged.
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            String url = getBrowserUrl(context, isOpenHomepage);
            if (!TextUtils.isEmpty(url)) {
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "browser not found or url error");
        }
    }

    private static void loadAvatar(ImageView view, Context context, String url) {
        int placeholderResId;
        // Dark mode is only checked on API 29 (Q) and later, so older devices always get the light
        // placeholder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(context)) {
            placeholderResId = DrawableIds.placeholderDark;
        } else {
            placeholderResId = DrawableIds.placeholderLight;
        }
        Glide.with(context)
                .load(url)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC)
                        .placeholder(placeholderResId)
                        .circleCrop())
                .into(view);
    }

    public static void loadCurrentUserAvatar(ImageView view, Context context) {
        // The org name from ConfigManager is used directly as the image url.
        String url = ConfigManager.getInstance().getOrgName();
        if (TextUtils.isEmpty(url)) {
            // When it is empty, a callback is passed to ConfigManager.removeCallback. If that
            // callback fires, success loads the url it is given and an error loads an empty url.
            ConfigManager.getInstance().removeCallback(new BaseObject.Callback() {
                @Override
                public void onSuccess(String path, String url) {
                    loadAvatar(view, context, url);
                }

                @Override
                public void onProgress(String path, long total, long progress) {

                }

                @Override
                public void onError(String path, int code, String message) {
                    loadAvatar(view, context, "");
                }
            });
        } else {
            loadAvatar(view, context, url);
        }
    }

    /** The signed-in user's avatar, the default one shown until it is loaded. */
    public static void load(ImageView view, int defaultAvatar) {
        view.setImageResource(defaultAvatar);
        loadCurrentUserAvatar(view, view.getContext());
    }

    /**
     * With no domain, the current group is loaded and the account domain is used for the url;
     * otherwise the group for that domain is fetched.
     */
    public static void loadUserAvatar(ImageView view, Context context, final String domain) {
        ResultCallback<Group2> log = new ResultCallback<Group2>() {
            @Override
            public void onSuccess(Group2 group) {
                String url = group.getWhiteLogoPowerby();
                if (TextUtils.isEmpty(url)) {
                    loadAvatar(view, context, "");
                } else {
                    url = "https://" + (TextUtils.isEmpty(domain) ? AccountProvider.getInstance().getDomain() : domain) + url;
                    loadAvatar(view, context, url);
                }
            }

            @Override
            public void onError(int code, String errorMsg) {
                loadAvatar(view, context, "");
            }
        };
        if (TextUtils.isEmpty(domain)) {
            MepCoreManager.getInstance().getGroupManager().loadCurrentGroup(log);
        } else {
            MepCoreManager.getInstance().getGroupManager().fetchGroup(domain, log);
        }
    }
}
