/*
 * Static helpers that drive Glide to fill ImageViews and avatar views, some loading a URL or
 * resource directly and others first resolving a local path through an asynchronous
 * BaseObject.Callback. Plain image loads pass through a chain of overloads that ends in
 * loadImageWithOptions, which builds one RequestOptions from the placeholder, error, size,
 * scale-type and transformation arguments. Most avatar, logo and page-thumbnail loaders compare a
 * value stored in the view's tag before and after the asynchronous step, so a view rebound to
 * other data in the meantime is not overwritten. Nearly every request is started from the
 * application context and uses the one shared cross-fade factory.
 */
package app.util2;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.BaseRequestOptions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import app.avatar.AvatarDrawable;
import core.AppContext;
import app.core.BinderListener;
import app.interactor.BrandingInteractorImpl;
import app.model2.BaseObject;
import app.model2.BinderPage;
import app.model2.BoardUser;
import app.model2.Group2;
import app.res.DrawableIds;
import app.res.Placeholders;
import app.res.ViewIds2;
import app.util3.StringUtils;
import app.workspace.MepCoreManager;
import contact.FeedRecord;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.belrazo.binder.ui.common.ImageSizes;
import com.belrazo.binder.ui.widget.AvatarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.mepsdk.widget.ParticipantViewBinder;
import com.belrazo.util.Log;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

public class ImageLoader {
    /**
     * Log tag used only when loadImageWithOptions gets a null target.
     */
    private static final String logTag = "G0";
    /**
     * Shared by the cross-fade transitions below; with cross fade enabled, Glide fades the
     * placeholder out while the loaded image fades in, instead of drawing the image over it.
     */
    private static DrawableCrossFadeFactory requestOptions = new DrawableCrossFadeFactory.Builder()
            .setCrossFadeEnabled(true)
            .build();

    /**
     * Builds a new ObjectKey over a fixed string on each call; ObjectKey compares by the wrapped
     * object, so every request signed with it shares one cache identity, distinct from unsigned
     * loads of the same model.
     */
    public static Key getCacheKey() {
        return new ObjectKey("image_v2");
    }

    /**
     * Keeps the memory cache, always applies the size override and fits with CENTER_INSIDE.
     */
    public static void loadImage(String imageUrl, int placeHolder, int errorHolder, int height, int width, ImageView target) {
        loadImageCenterInside(imageUrl, placeHolder, errorHolder, height, width, target, false, true);
    }

    /**
     * skipCache bypasses only the memory cache; the disk cache strategy stays ALL downstream.
     */
    public static void loadImageCenterInside(String imageUrl, int placeHolder, int errorHolder, int height, int width, ImageView target,
                                             boolean skipCache, boolean override) {
        loadImageWithScaleType(imageUrl, placeHolder, errorHolder, height, width, target, skipCache, override, ImageView.ScaleType.CENTER_INSIDE);

    }

    /**
     * Passes no transformation, so loadImageWithOptions takes its dontAnimate branch.
     */
    public static void loadImageWithScaleType(String imageUrl, int placeHolder, int errorHolder, int height, int width, ImageView target,
                                              boolean skipCache, boolean override, ImageView.ScaleType scaleType) {
        loadImageWithOptions(imageUrl, placeHolder, errorHolder, height, width, target, skipCache, override, null, scaleType);
    }

    public static void loadImageWithOptions(String imageUrl, int placeHolder, int errorHolder, int height, int width, ImageView target,
                                            boolean skipCache, boolean override, Transformation<Bitmap> transformation, ImageView.ScaleType scaleType) {
        // With no target there is nothing to load into, so this logs and returns before any
        // request is built.
        if (null == target) {
            Log.e(logTag, "target is null");
            return;
        }
        // The calls below discard the returned value and rely on each option call changing this
        // same object.
        BaseRequestOptions<RequestOptions> options = new RequestOptions();
        // ALL keeps both the fetched source and the resized result on disk, so later loads at
        // other sizes can reuse the source.
        options.diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(skipCache);
        // Resource ids of 0 or below mean no drawable, so 0 leaves Glide showing nothing while
        // loading and nothing on failure.
        if (placeHolder > 0) {
            options.placeholder(placeHolder);
        }
        if (errorHolder > 0) {
            options.error(errorHolder);
        }
        // The parameter list takes height before width, while Glide's override takes width first,
        // hence the swapped order here.
        if (override) {
            options.override(width, height);
        }
        // Only these three scale types add a fit; any other value, null included, adds no scale
        // transform.
        if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            options.centerInside();
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            options.centerCrop();
        } else if (scaleType == ImageView.ScaleType.FIT_XY) {
            options.fitCenter();
        }
        // Only a request without a custom transformation gets dontAnimate; the cross-fade
        // transition is still attached below in both cases.
        if (null != transformation) {
            options.transform(transformation);
        }
        else{
            options.dontAnimate();
        }

        // Starting from the application context ties the request to the app rather than to an
        // Activity lifecycle, so it ends when the view is cleared or reloaded.
        Glide.with(AppContext.getContext()).load(imageUrl)
                .apply(options)
                .transition(DrawableTransitionOptions.withCrossFade(requestOptions)).into(target);
    }

    /**
     * Load the default avatar placeholder
     *
     * @param placeHolder the placeholder resource id
     */
    public static void loadAvatarPlaceholder(AvatarView iconView, int placeHolder, String source) {
        // With an empty source the model is the placeholder resource id itself, so the placeholder
        // becomes the loaded image; the fixed signature from getCacheKey keys the cache entry.
        RequestBuilder<Drawable> requestManager = Glide.with(AppContext.getContext())
                .load(TextUtils.isEmpty(source) ? placeHolder : source)
                .signature(ImageLoader.getCacheKey());
        // The same resource serves as error drawable, so a failed URL load falls back to it.
        RequestOptions glideOptions = RequestOptions.placeholderOf(placeHolder)
                .error(placeHolder);
        // The corner radius is 4 dp converted to pixels; bitmapTransform acts on the loaded image,
        // not on the placeholder.
        requestManager.apply(glideOptions).apply(RequestOptions.bitmapTransform(new RoundedCorners(FragmentNavigator.dpToPx(AppContext.getContext(), 4.f)))).into(iconView);
    }


    /**
     * Load the avatar
     *
     * @param iconView    the avatar icon view
     * @param source      the placeholder drawable
     * @param placeHolder the drawable resource to load
     */
    public static void loadAvatar(AvatarView iconView, AvatarDrawable source, int placeHolder) {
        // Passing no transform selects the dontAnimate branch of loadAvatarWithTransform.
        loadAvatarWithTransform(iconView, source, placeHolder, null);
    }

    /**
     * Despite the names, the model here is the placeHolder resource id and the AvatarDrawable is
     * what shows while it loads.
     */
    public static void loadAvatarWithTransform(AvatarView iconView, AvatarDrawable source, int placeHolder, Transformation<Bitmap> transform) {
        if (null != transform) {
            // With a transform, animation is left on and only the transform is added to the
            // disk-cache options.
            Glide.with(AppContext.getContext()).load(placeHolder).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).transform(transform).placeholder(source))
                    .transition(DrawableTransitionOptions.withCrossFade(requestOptions)).into(iconView);
        } else {
            // Without a transform, dontAnimate is set in the options.
            Glide.with(AppContext.getContext()).load(placeHolder)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).placeholder(source).dontAnimate())
                    .transition(DrawableTransitionOptions.withCrossFade(requestOptions)).into(iconView);
        }
    }


    /**
     * Load the avatar
     *
     * @param iconView the avatar icon view
     * @param source   the drawable loaded when the name is empty
     * @param name     the source loaded when it is not empty
     */
    public static void loadAvatarByName(AvatarView iconView, AvatarDrawable source, String name) {
        // An empty name makes the AvatarDrawable itself the model; otherwise the name string is
        // handed to Glide as the model; skipMemoryCache(true) makes each bind decode again.
        RequestBuilder<Drawable> requestManager = Glide.with(AppContext.getContext())
                .load(TextUtils.isEmpty(name) ? source : name).skipMemoryCache(true);

        // The AvatarDrawable doubles as placeholder and error drawable, so a failed load of the
        // name still shows it.
        RequestOptions glideOptions = RequestOptions.placeholderOf(source)
                .error(source);
        requestManager.apply(glideOptions).apply(RequestOptions.bitmapTransform(new RoundedCorners(FragmentNavigator.dpToPx(AppContext.getContext(), 4.f)))).into(iconView);
    }

    /**
     * Load the image and the default placeholder
     *
     * @param imageView imageView
     * @param imageUrl    the image url
     */
    public static void loadImageWithDefault(ImageView imageView, String imageUrl) {
        // Passes false as fTrim, so the memory cache is used.
        loadImageWithDefaultPlaceholder(imageView, imageUrl, false);
    }


    /**
     * fTrim becomes skipCache, so true only skips the memory cache; defaultSize[0] goes in as
     * height and defaultSize[1] as width, following loadImageCenterInside's parameter order.
     */
    public static void loadImageWithDefaultPlaceholder(ImageView imageView, String imageUrl, boolean fTrim) {
        int placeHolder = DrawableIds.imagePlaceholder;
        loadImageCenterInside(imageUrl, placeHolder, placeHolder,
                ImageSizes.defaultSize[0], ImageSizes.defaultSize[1], imageView, fTrim, true);
    }

    /**
     * Load the 2x avatar image for the user, only while the view's tag still matches the user
     *
     * @param feedRecord the feed record
     * @param user       the user
     * @param view       the avatar view
     */
    public static void loadAvatarImage2x(FeedRecord feedRecord, BoardUser user,
                                         MXAvatarImageView view) {
        // Without a feed record or a user there is no key to build, so nothing happens.
        if (feedRecord == null || user == null) {
            return;
        }
        // The key joins the feed object's object id, its id and the user's update time, for
        // example "b1/f7/42", so a changed user yields a new key.
        final String key = String.format("%s/%s/%s", feedRecord.getObject().getObjectId(), feedRecord.getObject().getId(),
                user.getUpdatedTime());
        // The tag must be a String or this cast fails.
        String tag = (String) view.getTag(ViewIds2.imageLoadTag);
        // This method never sets the tag itself; the caller must already have tagged the view with
        // the same key, otherwise no download starts.
        if (TextUtils.isEmpty(tag)
                || TextUtils.isEmpty(key)
                || !TextUtils.equals(tag, key)) {
            return;
        }
        final MXAvatarImageView avatarView = view;
        AvatarUtil.loadAvatarSmall(user, new BaseObject.Callback() {
            @Override
            public void onCompleted(String id, String path) {
                // Checked again on completion because the view may have been rebound to another
                // row while the avatar downloaded.
                if (avatarView != null && TextUtils.equals(key, (String) avatarView.getTag(ViewIds2.imageLoadTag))) {
                    avatarView.setAvatarPath(path, DisplayNameUtils.getAvatarInitials(user));
                }
            }

            @Override
            public void onProgress(String id, long sent, long total) {
            }

            @Override
            public void onError(String id, int errorCode, String errorMsg) {
                // Errors are only logged; the view keeps whatever it showed before.
                Log.e("OnDownloadListener", "downloadAvatar2x errorCode={}, message={}", errorCode, errorMsg);
            }
        });
    }

    @SuppressLint("CheckResult")
    public static void loadAvatarFromUrl(AvatarView iconView, int placeHolder, String avatarUrl) {
        // The avatar is circle-cropped and the placeholder is shown until the URL loads; no error
        // drawable is set.
        RequestBuilder<Drawable> requestManager = Glide.with(AppContext.getContext()).load(avatarUrl);
        requestManager = requestManager.apply(RequestOptions.circleCropTransform());
        requestManager.apply(RequestOptions.placeholderOf(placeHolder)).into(iconView);
    }

    /**
     * loadColoredSquareLogo
     * <p>
     * use the Colored Square logo
     */
    public static void loadColoredSquareLogo(FeedRecord feedRecord, BoardUser user, MXAvatarImageView view) {
        if (feedRecord == null || user == null) {
            return;
        }
        String groupId = "";
        String tag = "";
        final MXAvatarImageView avatarView = view;
        // The logo key comes from the group that the group manager reports as current, not from
        // the feed record.
        Group2 group = MepCoreManager.getInstance().getGroupManager().getCurrentGroup();
        // White initials and a default avatar are set before any tag check, so the view has that
        // fallback even when no download follows.
        if (view != null) {
            view.setInitialsTextColor(Color.WHITE);
            view.setDefaultAvatar(ParticipantViewBinder.loadDrawable(avatarView), StringUtils.getAltNameInitial(group));
            // With a null view the tag stays empty and the check below returns.
            tag = (String) view.getTag(ViewIds2.imageLoadTag);
        }
        groupId = group.getLogoKey();
        // The download runs only when the view was tagged with the group's logo key beforehand.
        if (TextUtils.isEmpty(tag)
                || TextUtils.isEmpty(groupId)
                || !TextUtils.equals(tag, groupId)) {
            return;
        }
        final String groupId2 = groupId;
        // The callback's id is ignored; the view is updated only if its tag still equals the logo
        // key captured here.
        new BrandingInteractorImpl().downloadMainColorSquareLogo(new BaseObject.Callback() {
            @Override
            public void onCompleted(String id, String path) {
                if (avatarView != null && TextUtils.equals(groupId2, (String) avatarView.getTag(ViewIds2.imageLoadTag))) {
                    avatarView.setAvatarPath(path, null);
                }
            }

            @Override
            public void onProgress(String id, long sent, long total) {
            }

            @Override
            public void onError(String id, int errorCode, String errorMsg) {
                Log.e("OnDownloadListener", "downloadColoredSquareMainLogo errorCode={}, message={}", errorCode, errorMsg);
            }
        });
    }

    /**
     * The -1 sizes select the page-based placeholder in loadPageThumbnailSized.
     */
    public static void loadPageThumbnail(BinderPage page, ImageView target) {
        loadPageThumbnailSized(page, target, -1, -1);
    }

    public static void loadPageThumbnailSized(BinderPage page, ImageView target, int reqWidth, int reqHeight) {
        if (page == null || target == null) {
            return;
        }
        final ImageView target2 = target;
        // The key joins the page's object id, id and thumbnail value, for example "b1/p3/t9".
        final String key = String.format("%s/%s/%s", page.getObjectId(), page.getId(),
                page.getThumbnail());
        String tag = (String) target.getTag(ViewIds2.imageLoadTag);
        // A view already tagged with this exact key is left alone, so rebinding the same page does
        // not restart the load.
        if (TextUtils.isEmpty(tag)
                || TextUtils.isEmpty(key)
                || !TextUtils.equals(tag, key)) {
            Drawable placeholder = null;
            // The tag is set before the asynchronous step so the callback's check below can tell
            // whether the view was rebound meanwhile.
            target.setTag(ViewIds2.imageLoadTag, key);
            // Sizes of 0 count as given: 0x0 makes a sized placeholder, while -1 falls back to a
            // placeholder built from the page.
            if (reqWidth >= 0 && reqHeight >= 0) {
                //set the placeholder here
                placeholder = FileRules.createSizedPlaceholder(reqWidth, reqHeight);
            } else {
                placeholder = FileRules.createPagePlaceholder(page);
            }

            // The placeholder appears at once, before the thumbnail path is known.
            target.setImageDrawable(placeholder);
            // on Android Q+, we always display in Light mode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && AndroidUtils.isDarkMode(AppContext.getContext())) {
                target.setForceDarkAllowed(false);
            }

            final Drawable placeholder2 = placeholder;
            page.ensureThumbnailPath(new BaseObject.Callback() {
                @Override
                public void onCompleted(String id, String path) {
                    // An empty path turns the placeholder's paint white; the cast requires
                    // FileRules to return a ShapeDrawable.
                    if (TextUtils.isEmpty(path) && placeholder2 != null) {
                        ((ShapeDrawable) placeholder2).getPaint().setColor(Color.WHITE);
                    }

                    // Glide starts only if the view still carries this page's key, so a recycled
                    // view is not given a stale thumbnail.
                    if (target2 != null && TextUtils.equals(key, (String) target2.getTag(ViewIds2.imageLoadTag))) {

                        // The page signature keys the cache entry, so a page whose signature
                        // changes is fetched again despite the ALL disk cache.
                        Glide.with(AppContext.getContext()).asDrawable().load(path)
                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                                        .signature(BinderListener.getSignature(page))
                                        .placeholder(placeholder2)
                                         .centerInside())
                                .transition(DrawableTransitionOptions.withCrossFade(requestOptions)).into(target2);
                    }
                }

                @Override
                public void onProgress(String id, long sent, long total) {
                }

                @SuppressLint("LongLogTag")
                @Override
                public void onError(String id, int errorCode, String errorMsg) {
                    // Errors are only logged; the placeholder stays in the view.
                    Log.e("OnDownloadListener", "loadPageThumbnail failed with errorCode = {}, errorMessage = {}", errorCode, errorMsg);
                }
            });
        }
    }

    public static void loadPageThumbnailWithPlaceholder(BinderPage page, ImageView target, int placeHolder) {
        // The -1 sizes mean loadPageThumbnailFull adds no override.
        loadPageThumbnailFull(page, target, -1, -1, placeHolder);
    }

    public static void loadPageThumbnailFull(BinderPage page, ImageView target, int reqWidth, int reqHeight, int placeHolder) {
        if (page == null || target == null) {
            return;
        }

        // place the placeholder
        target.setImageResource(placeHolder);

        final ImageView target2 = target;
        // CenterCrop runs first and RoundedCorners then rounds the cropped result, with the radius
        // read as a pixel dimension.
        RequestOptions glideOptions = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                .transform(new CenterCrop(), new RoundedCorners(AppContext.getDimensionPixelSize(Placeholders.thumbnailCornerRadius)));
        // Both sizes must be positive, so -1 or 0 leaves Glide sizing to the view.
        if (reqWidth > 0 && reqHeight > 0) {
            glideOptions.override(reqWidth, reqHeight);
        }

        if (placeHolder > 0) {
            glideOptions.placeholder(placeHolder);
        }

        glideOptions.signature(BinderListener.getSignature(page));

        // No tag is compared here, so the callback loads into target2 whenever it completes, even
        // if the view was rebound meanwhile.
        page.ensureThumbnailPath(new BaseObject.Callback() {
            @Override
            public void onCompleted(String id, String path) {
                if (target2 != null) {
                    Glide.with(AppContext.getContext()).asDrawable().load(path).apply((glideOptions))
                            .transition(DrawableTransitionOptions.withCrossFade(requestOptions)).into(target2);
                }
            }

            @Override
            public void onProgress(String id, long sent, long total) {
            }

            @Override
            public void onError(String id, int errorCode, String errorMsg) {
                Log.e("OnDownloadListener", "loadPageThumbnail failed with errorCode = {}, errorMessage = {}", errorCode, errorMsg);
            }
        });

    }


    // placeholder with small size
    public static void loadImageWithSmallPlaceholder(ImageView target, String imageUrl) {
        // Same as loadImageWithDefault but with the small placeholder as both placeholder and
        // error drawable.
        int placeHolder = DrawableIds.imagePlaceholderSmall;
        loadImageCenterInside(imageUrl, placeHolder, placeHolder,
                ImageSizes.defaultSize[0], ImageSizes.defaultSize[1], target, false, true);
    }

    /**
     * load the image center-cropped with rounded corners
     * + if context is an activity that is already destroyed, nothing is loaded
     *
     * @param resId  the corner radius
     */
    @SuppressLint("CheckResult")
    public static void loadImageWithResource(String path, ImageView target, int resId) {
        // The target must not be null, since its context is read first.
        Context context = target.getContext();
        // Glide will not start a load for a destroyed Activity, so this returns before asking it
        // to.
        if (context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }

        BaseRequestOptions<RequestOptions> options = new RequestOptions();
        // resId is passed straight to RoundedCorners as a pixel radius, after a center crop.
        options.transform(new CenterCrop(), new RoundedCorners(resId));
        // Glide.with(target) ties this request to the lifecycle of the view's host rather than the
        // application.
        Glide.with(target).load(path).apply(options).into(target);
    }

    /**
     * Loads a member's small avatar into a chat row's avatar view, while the view's avatar tag is
     * still the one it had when the load started (the row was not rebound); the path is kept for
     * the next binding (AvatarUtil.getAvatarPath).
     */
    public static void loadUserAvatar(FeedRecord feedRecord, BoardUser user, MXAvatarImageView view) {
        loadRowAvatar(feedRecord, user, view);
    }

    /** Loads the signed-in user's avatar into a chat row's avatar view (a personal board's owner shows as them). */
    public static void loadMyAvatar(FeedRecord feedRecord, BoardUser user, MXAvatarImageView view) {
        // The avatar loaded here is always that of AppSession's current user.
        loadRowAvatar(feedRecord, app.interactor.AppSession.getInstance().getCurrentUser(), view);
    }

    private static void loadRowAvatar(FeedRecord feedRecord, app.model2.User user, MXAvatarImageView view) {
        // Any missing argument means there is no row or user to load, so nothing happens.
        if (feedRecord == null || user == null || view == null) {
            return;
        }
        // The view's avatar tag is captured before the download; Objects.equals in the callback
        // treats two null tags as equal.
        final Object tag = view.getTag(ViewIds2.avatar);
        AvatarUtil.loadAvatarSmall(user, new BaseObject.Callback() {
            @Override
            public void onCompleted(String id, String path) {
                // The path is stored for the user before the tag check, so even a completion for a
                // rebound row still caches it.
                AvatarUtil.putAvatarPath(user, path);
                if (java.util.Objects.equals(tag, view.getTag(ViewIds2.avatar))) {
                    view.setAvatarPath(path, DisplayNameUtils.getAvatarInitials(user));
                }
            }

            @Override
            public void onProgress(String id, long sent, long total) {
            }

            @Override
            public void onError(String id, int errorCode, String errorMsg) {
                // Errors are only logged; the row keeps its current avatar.
                Log.e("OnDownloadListener", "loadRowAvatar errorCode={}, message={}", errorCode, errorMsg);
            }
        });
    }
}
