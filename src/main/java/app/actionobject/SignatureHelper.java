/*
 * Shows a three-item chooser dialog. Items 0 and 1 launch a multi-select ACTION_GET_CONTENT picker
 * under this helper's request codes, and item 2 asks the page for a whiteboard straight away. The
 * fragment must forward its activity results to onActivityResult, which collects the picked URIs
 * and hands them to FileCallback.uploadUris. The dialog field is the only chooser state: isShowing
 * reads it, and hide clears it. release and onViewCreated work as a pair. release records whether
 * the chooser was open and closes it, and onViewCreated (also reached through initialize and
 * refresh) reopens it once.
 */
package app.actionobject;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import app.model2.BaseObject;
import app.model2.Document2;
import app.model2.Entry;
import app.model2.Folder;
import media.MediaFiles;
import permission.PermissionHelper;

/**
 * The attachment chooser of a flow-details page (the page's add button): photos and videos, files
 * or a new whiteboard. What is picked reaches the page through FileCallback (uploadUris for picked
 * items, createWhiteboardFile); the page is told when the chooser shows and hides.
 */
public class SignatureHelper {
    /**
     * These codes mark this helper's picks among the fragment's results; onActivityResult ignores
     * every other request code.
     */
    private static final int REQUEST_PICK_MEDIA = 20301;
    private static final int REQUEST_PICK_FILES = 20302;

    /** The page's answers to what it is shown or given (every one has a default). */
    public interface SignatureCallback {
        default void onEmptyAction() {
        }

        default void onObjectSelected(BaseObject selector, boolean byCard) {
        }

        default void onEntryUpdated(Entry entry) {
        }

        default void uploadFile(Folder folder, List<String> paths, boolean askForDownsize) {
        }
    }

    /** What the chooser hands the page. */
    public interface FileCallback {
        default void createImageFiles(List<MediaFiles.ImageInfo> files) {
        }

        default void createVideoFile(MediaFiles.VideoInfo file) {
        }

        default void createGeoLocation(MediaFiles.ImageInfo info, String url) {
        }

        default void createWebNote(String title, String url) {
        }

        default void onFileSelectorShown() {
        }

        default void onFileSelectorHidden() {
        }

        /** A link file to a remote desktop's session, named after the desktop. */
        default void createRemoteDesktopFile(model.RemoteDesktop desktop, model.RemoteSession session) {
        }

        default void createUrlFile(String url, String webUrl) {
        }

        default void createWhiteboardFile() {
        }

        default void onCopyFiles(String did, List<Document2> files) {
        }

        default void uploadFiles(Folder folder, List<String> files) {
        }

        default void uploadUris(Folder folder, List<Uri> uris, boolean append) {
        }
    }

    private Fragment fragment;
    private final PermissionHelper<Fragment> permissions;
    private SignatureCallback callback;
    private FileCallback fileCallback;
    private final String binderId;
    private AlertDialog dialog;
    /**
     * Set only by release and cleared when onViewCreated uses it, so a chooser is reopened at most
     * once per release.
     */
    private boolean showAgain;

    public SignatureHelper(Fragment fragment, PermissionHelper<Fragment> permissions, SignatureCallback callback,
                           FileCallback fileCallback, String binderId) {
        this.fragment = fragment;
        this.permissions = permissions;
        this.callback = callback;
        this.fileCallback = fileCallback;
        this.binderId = binderId;
    }

    public String getBinderId() {
        return binderId;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show(FragmentManager fragmentManager) {
        // A fragment with no context is not attached, so nothing is shown, and an open chooser is
        // never stacked with a second one.
        if (fragment == null || fragment.getContext() == null || isShowing()) {
            return;
        }
        CharSequence[] items = {
                fragment.getString(com.belrazo.mepwl.R.string.attach_photos_videos),
                fragment.getString(com.belrazo.mepwl.R.string.attach_files),
                fragment.getString(com.belrazo.mepwl.R.string.whiteboard)
        };
        dialog = new MaterialAlertDialogBuilder(fragment.requireContext())
                .setItems(items, (d, which) -> onItemPicked(which))
                .setOnDismissListener(d -> {
                    if (fileCallback != null) {
                        fileCallback.onFileSelectorHidden();
                    }
                })
                .create();
        dialog.show();
        if (fileCallback != null) {
            fileCallback.onFileSelectorShown();
        }
    }

    private void onItemPicked(int which) {
        if (fragment == null) {
            return;
        }
        // which follows the order of the items array: 0 photos and videos, 1 files, 2 whiteboard.
        if (which == 2) {
            if (fileCallback != null) {
                fileCallback.createWhiteboardFile();
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        if (which == 0) {
            // setType takes one type only, so the wildcard is narrowed to images and videos
            // through EXTRA_MIME_TYPES.
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            fragment.startActivityForResult(intent, REQUEST_PICK_MEDIA);
        } else {
            intent.setType("*/*");
            fragment.startActivityForResult(intent, REQUEST_PICK_FILES);
        }
    }

    public void hide() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field makes isShowing false and lets the next show build a fresh
            // dialog.
            dialog = null;
        }
    }

    /** The chooser is this helper's dialog, not kept by the fragment manager: a new page starts with it closed. */
    public void restore(FragmentManager fragmentManager) {
        hide();
    }

    /** Picked items are uploaded to the binder's root (no folder). */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_MEDIA && requestCode != REQUEST_PICK_FILES) {
            return;
        }
        // A cancelled picker, or one that returns no data, ends quietly.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        // A multiple selection arrives as ClipData, while a single pick may arrive only through
        // getData. Items without a URI are skipped, and if none remain, uploadUris is not called.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (!uris.isEmpty() && fileCallback != null) {
            fileCallback.uploadUris(null, uris, false);
        }
    }

    /** The page's view is back: a chooser that was open when it went away shows again. */
    public void onViewCreated() {
        // The flag is cleared before show, so a repeated call does not reopen the chooser. show
        // itself still returns early while the fragment has no context.
        if (showAgain && fragment != null) {
            showAgain = false;
            show(fragment.getChildFragmentManager());
        }
    }

    public void initialize() {
        onViewCreated();
    }

    public void refresh() {
        onViewCreated();
    }

    public void release() {
        // The order matters: isShowing must be read before hide clears the dialog, or it would
        // always be false.
        showAgain = isShowing();
        hide();
    }
}
