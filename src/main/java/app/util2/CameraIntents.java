package app.util2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.List;

import core.AppContext;

/**
 * A helper class to create camera Intents
 */

public class CameraIntents {

	public static String lastImagePath;

	public static String appPackageName;

	/**
	 * Create Crop Intent for the given image, writing the result to the cache file "cropped"
	 */
	public static Intent createCropIntent(Context context, Fragment fragment, Uri source) {

		// The fixed cache file "cropped" is overwritten by each crop.
		Uri destination = Uri.fromFile(new File(context.getCacheDir(), "cropped"));

		return Crop.of(source, destination).asSquare().withMaxSize(400, 400).getIntent(context);
	}

	/**
	 * Each capture overwrites the fixed file taken_picture.jpg in the picture directory.
	 */
	public static Intent createPhotoCaptureIntent() {
		// 1. create Intent
		final Context context = AppContext.getContext();
		final File path = AppContext.getPictureDir();
		final File file = new File(path, "taken_picture.jpg");
		final Uri outputFileUri = UriHelper.getUriForFile(AppContext.getContext(), file);

		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

		// 2. grant URI permissions to every app that handles the capture
		List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// Every app that can handle the capture gets read and write access, because the camera app
		// writes to this URI. Nothing in this class revokes these grants.
		for (ResolveInfo resolveInfo : resInfoList) {
			String packageName = resolveInfo.activityInfo.packageName;
			context.grantUriPermission(packageName, outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

		return intent;
	}

    /**
     * True when at least one activity matches the action with MATCH_DEFAULT_ONLY.
     */
    public static boolean isActivityAvailable(Context context, String action) {
        PackageManager manager = context.getPackageManager();
        Intent intent = new Intent(action);
        List<ResolveInfo> resolveInfos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfos.size() > 0;
    }


	/**
	 * Start taking a photo into the default picture file
	 */
	public static void startPhotoCapture(Fragment fragment, int requestCode) {
        // 1. create Intent
		final Context context = AppContext.getContext();
		final File path = AppContext.getPictureDir();
		final File file = new File(path, "taken_picture.jpg");
		final Uri outputFileUri = UriHelper.getUriForFile(AppContext.getContext(), file);

		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

        // 2. grant URI permissions to every app that handles the capture
		List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : resInfoList) {
			String packageName = resolveInfo.activityInfo.packageName;
			context.grantUriPermission(packageName, outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
					| Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // 3. start image capture; nothing starts when no app handles the capture
		try {
			fragment.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			// the list above may be empty while a camera app exists (package visibility), so the start is tried
		}
	}

    /**
     * Same as createPhotoCaptureIntent, but writes to the caller's file.
     */
    public static Intent createPhotoCaptureIntentForFile(File file) {
        // 1. create Intent
        final Context context = AppContext.getContext();
        final Uri outputFileUri = UriHelper.getUriForFile(AppContext.getContext(), file);

        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

        // 2. grant URI permissions to every app that handles the capture
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return intent;
    }

	/**
	 * Start recording a video into the default video file
	 */
	public static void startVideoCapture(Fragment fragment, int requestCode) {
        if (fragment == null) {
            return;
        }
		// Returns silently when no recorder exists, so the fragment gets no result.
		if(!isActivityAvailable(AppContext.getContext(), MediaStore.ACTION_VIDEO_CAPTURE)) return;
        // 1. create Intent
		final File path = AppContext.getPictureDir();
		// The fixed file taken_video.mp4 is overwritten by each recording.
		final File file = new File(path, "taken_video.mp4");
		final Uri outputFileUri = UriHelper.getUriForFile(AppContext.getContext(), file);

		final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

        // 2. set video size limit
		long sizeLimit = UserCapUtil.getClientMaxBodySize();
		// EXTRA_SIZE_LIMIT is in bytes. A limit of 0 or less adds no extra.
		if (sizeLimit > 0L) {
			intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, sizeLimit);
		}

        // 3. start video capture
		fragment.startActivityForResult(intent, requestCode);
		// Marked only after the capture activity has been started.
		AppContext.getSessionState().setVideoCapturing(true);
	}

    public static Intent createVideoCaptureIntent(File file) {

        final Uri outputFileUri = UriHelper.getUriForFile(AppContext.getContext(), file);

        final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

		long sizeLimit = UserCapUtil.getClientMaxBodySize();
		if (sizeLimit > 0L) {
			intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, sizeLimit);
		}

        return intent;
    }

	/**
	 * Start cropping the given image, writing the result to the cache file "cropped"
	 */
	public static void startCrop(Context context, Fragment fragment, Uri source) {
		Uri destination = Uri.fromFile(new File(context.getCacheDir(), "cropped"));
		// Writes to the same "cropped" cache file as createCropIntent.
		Crop.of(source, destination).asSquare().withMaxSize(400, 400).start(context, fragment);
	}

	/**
	 * Start cropping the image at the given file path
	 */
	public static void startCamera(Fragment fragment, int requestCode) {
		startPhotoCapture(fragment, requestCode);
	}

	public static void cropUri(Context context, Fragment fragment, Uri source) {
		startCrop(context, fragment, source);
	}

	public static void cropFile(Context context, Fragment fragment, String filePath) {
		startCropFromPath(context, fragment, filePath);
	}

	public static void startCropFromPath(Context context, Fragment fragment, String filePath) {
		// A null filePath throws NullPointerException from the File constructor.
		startCrop(context, fragment, Uri.fromFile(new File(filePath)));
	}
}
