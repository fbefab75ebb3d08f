/*
 * Lets the user edit a profile's name, title and avatar picture, and hands loading and saving to a
 * ProfileEditPresenter created in the constructor. onViewCreated binds the views and attaches the
 * fragment to the presenter, which calls showProfile back to fill the fields; it then adds a text
 * watcher so that each edit to the name or title re-checks whether Save is enabled. An avatar
 * change starts in a popup menu, goes through a camera or photo-picker result into
 * onActivityResult, then through a crop step, and ends in applyCroppedBitmap. That method stores
 * three encoded sizes, which submitProfile passes to the presenter. The presenter answers through
 * onSaveDone or showError, which either notify the ProfileEditListener or restore the Save button.
 */
package profile.edit;

import app.workspace.MepCoreManager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import app.res.LayoutIds;
import app.res.LayoutRes;
import app.res.MenuRes;
import app.res.StringRes;
import app.res.ViewIds2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.binder.ui.action.ActionState;
import com.belrazo.binder.ui.common.LoadingDialog;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.ActionTextView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;
import com.soundcloud.android.crop.Crop;

import app.profile.ProfileUtils;

import app.model2.BaseObject;
import app.model2.ChatConfig;
import app.model2.Group2;

import app.util2.AdapterUtil;
import app.util2.AvatarUtil;
import app.util2.CameraIntents;
import app.util2.DisplayNameUtils;
import app.util2.ImageUtils;
import app.util2.Preferences;
import app.util2.ToastUtil;

import core.AppContext;

import mvp.MvpFragment;

import app.files.FileInfo;

import java.io.File;
import java.io.IOException;

public class ProfileEditFragment extends MvpFragment<ProfileEditActions> implements ProfileEditView {
    private static final String TAG = "s";
    /**
     * Receives the close and saved notifications; it may be null, and each call site checks it
     * before use.
     */
    private ProfileEditListener listener;
    /**
     * One watcher is shared by the name and title inputs; it is kept in a field so onDestroyView
     * can detach it from the name input.
     */
    private TextWatcher photoWatcher;
    /**
     * The three encoded avatar sizes come from applyCroppedBitmap and stay null until a photo is
     * cropped; the presenter treats all three being empty as no avatar change.
     */
    private String smallAvatar;
    private String mediumAvatar;
    private String largeAvatar;
    /**
     * The menu item whose action view is the Save button; it is null until onCreateOptionsMenu
     * runs, so updateSaveButton and setSaveState skip it before then.
     */
    private MenuItem saveItem;
    private MXAvatarImageView avatarView;
    private TextInputEditText nameInput;
    private TextInputEditText titleInput;
    private EditText noteInput;
    private View clearNoteButton;
    private View pickPhotoButton;
    private View removePhotoButton;
    /**
     * Set once a cropped bitmap is applied, so canSave can enable Save even when the name and
     * title are unchanged.
     */
    private boolean photoChanged = false;

    /**
     * Rotation read from the camera file or the crop output and applied to the cropped bitmap; it
     * is reset to 0 on each avatar tap so an earlier photo's value is not reused.
     */
    private int photoRotation = 0;
    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the fragment is created; picker results go to onImagePicked.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> pickImageLauncher =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), this::onImagePicked);

    /**
     * Interface for listeners.
     */
    public interface ProfileEditListener {
        void onClose();
        void onProfileSaved();
    }

    /**
     * Creating the presenter here guarantees it exists before onViewCreated attaches the view to
     * it.
     */
    public ProfileEditFragment() {
        presenter = new ProfileEditPresenter();
    }

    /**
     * Routes the popup choice to the camera or the gallery; any other item is still reported as
     * handled.
     */
    private boolean onMenuItemClicked(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == ViewIds2.menu_take_photo) {
            takePhoto();
            return true;
        } else if (itemId == ViewIds2.menu_pick_photo) {
            pickPhoto();
            return true;
        } else {
            return true;
        }
    }

    /**
     * Save is allowed only with a non-blank trimmed name plus at least one change; for example, an
     * unchanged name with title "Lead" against a stored null title counts as a change.
     */
    private boolean canSave() {
        String name = nameInput.getText().toString().trim();
        ChatConfig profile = presenter.getProfile();
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        if (isFieldChanged(profile.getName(), name)
                || isFieldChanged(profile.getTitle(), titleInput.getText().toString().trim())) {
            return true;
        }
        return photoChanged;
    }

    /**
     * Null and empty count as equal, so a stored null value against an empty field is no change,
     * while any other difference, including letter case, is a change.
     */
    private boolean isFieldChanged(String value, String current) {
        if (TextUtils.isEmpty(value)) {
            return !TextUtils.isEmpty(current);
        }
        return !value.equals(current);
    }

    /**
     * The picker is launched from the permission helper's callback rather than directly.
     */
    private void pickPhoto() {
        Log.d(TAG, "clickOnPickPhoto");
        FragmentActivity activity = getActivity();
        if (activity != null) {
            permissionHelper.requestPermissions(activity, 20151,
                    requestId -> launchPicker(requestId));
        }
    }

    /**
     * Limits the system picker to images; its result arrives in onImagePicked.
     */
    private void launchPicker(int permissionRequestId) {
        PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build();
        pickImageLauncher.launch(request);
    }

    /**
     * As with picking, the camera is started only from the permission helper's callback.
     */
    private void takePhoto() {
        Log.d(TAG, "clickOnTakePhoto()");
        FragmentActivity activity = getActivity();
        if (activity != null) {
            permissionHelper.requestPermissions(activity, 20170,
                    requestId -> launchCamera(requestId));
        }
    }

    /**
     * Request code 3 is the value onActivityResult matches to look for the captured file.
     */
    private void launchCamera(int permissionRequestId) {
        CameraIntents.startCamera(this, 3);
    }

    /**
     * Wraps the picked URI in an Intent and passes it to onActivityResult as request 2, so picked
     * images go through the same format and size checks. A null URI means nothing was chosen.
     */
    private void onImagePicked(Uri uri) {
        if (uri == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setData(uri);
        onActivityResult(2, Activity.RESULT_OK, intent);
    }

    private void onSaveClick(View view) {
        submitProfile();
    }

    private void onNavigationClick(View view) {
        ProfileEditListener profileEditListener = this.listener;
        if (profileEditListener != null) {
            profileEditListener.onClose();
        }
    }

    /**
     * Clears any earlier rotation so that a picked image without a camera step starts from 0.
     */
    private void onAvatarClick(View view) {
        this.photoRotation = 0;
        showAvatarMenu();
    }

    /**
     * Dialog button handler that moves focus back to the name field so the user can shorten the
     * name.
     */
    private void focusNameAfterDialog(DialogInterface iDialog, int i) {
        this.nameInput.requestFocusFromTouch();
    }

    public void setListener(ProfileEditListener profileEditListener) {
        this.listener = profileEditListener;
    }

    /**
     * Called by the presenter when the view attaches. The length filter uses the larger of the
     * configured maximum and the current name length, so setText does not cut an existing longer
     * name; with a limit of 64 and a 70-character name, the filter allows 70.
     */
    @Override
    public void showProfile(ChatConfig user) {
        loadAvatar(user);
        boolean managed = user.isManaged();
        Group2 group = MepCoreManager.getInstance().getGroupManager().getGroup();
        int maxLength = Math.max(user.getName().length(), getResources().getInteger(LayoutIds.max_name_length));
        this.nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        this.nameInput.setText(user.getName());
        // Managed profiles only toggle the pick button, which is locked by either the group
        // setting or the profile itself. Unmanaged profiles follow the group's edit flag, and the
        // stored tag_sso_login flag also turns off picking.
        if (managed) {
            boolean locked = group.isProfileEditLocked() || ProfileUtils.isProfileLocked(user);
            this.pickPhotoButton.setEnabled(!locked);
        } else {
            boolean ssoLogin = ((Boolean) Preferences.get(getContext(), "tag_sso_login", Boolean.FALSE)).booleanValue();
            boolean editable = group.isProfileEditEnabled();
            this.avatarView.setEnabled(editable);
            this.pickPhotoButton.setEnabled(editable && !ssoLogin);
            this.removePhotoButton.setEnabled(editable);
        }
        this.titleInput.setText(user.getTitle());
        // 8 and 0 are View.GONE and View.VISIBLE. Managed profiles hide the remove-photo button,
        // and the clear-note button shows only for a non-empty note on an unmanaged profile.
        this.removePhotoButton.setVisibility(managed ? 8 : 0);
        String note = user.getNote();
        this.noteInput.setText(note);
        this.clearNoteButton.setVisibility((TextUtils.isEmpty(note) || managed) ? 8 : 0);
    }

    /**
     * Both callbacks draw initials from the first and last name captured here; on error the path
     * is null, so only the initials are shown. Nothing loads while the avatar view is unbound.
     */
    private void loadAvatar(ChatConfig user) {
        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        if (this.avatarView != null) {
            AvatarUtil.loadAvatar(
                    user,
                    new BaseObject.Callback() {
                        @Override
                        public void onCompleted(String key, String path) {
                            avatarView.showAvatar(
                                    path,
                                    DisplayNameUtils.buildInitials(
                                            firstName,
                                            lastName));
                        }

                        @Override
                        public void onError(String str, int i, String message) {
                            avatarView.showAvatar(
                                    null,
                                    DisplayNameUtils.buildInitials(
                                            firstName,
                                            lastName));
                        }

                        @Override
                        public void onProgress(String str, long j, long j2) {
                        }
                    });
        }
    }

    /**
     * The popup is anchored to the avatar and uses the menu_avatar_options items handled by
     * onMenuItemClicked.
     */
    private void showAvatarMenu() {
        PopupMenu popupMenu = new PopupMenu(getContext(), this.avatarView);
        popupMenu.setOnMenuItemClickListener(this::onMenuItemClicked);
        popupMenu.inflate(MenuRes.menu_avatar_options);
        popupMenu.show();
    }

    /**
     * The message is formatted with the same 400 by 400 figures that onActivityResult passes to
     * ImageUtils.isLargerThan.
     */
    private void showImageTooLargeDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setTitle(StringRes.image_size_title)
                .setMessage(AppContext.getString(StringRes.image_size_message, 400, 400))
                .setPositiveButton(StringRes.button_ok, null);
        builder.show();
    }

    /**
     * The dialog cannot be cancelled, so the user must press confirm, which moves focus back to
     * the name field.
     */
    private void showNameTooLongDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle(StringRes.name_too_long_title)
                .setMessage(StringRes.name_too_long_message)
                .setPositiveButton(StringRes.button_confirm, this::focusNameAfterDialog)
                .setCancelable(false);
        builder.show();
    }

    /**
     * The length check uses the untrimmed text, while the saved name is trimmed. Switching to
     * COMMITTING replaces the clickable Save view with a progress layout before the presenter is
     * called.
     */
    private void submitProfile() {
        if (nameInput.getText() != null && nameInput.getText().length() > getResources().getInteger(LayoutIds.max_name_length)) {
            showNameTooLongDialog();
            return;
        }
        String name = nameInput.getText().toString().trim();
        setSaveState(ActionState.COMMITTING);
        presenter.saveProfile(name, titleInput.getText().toString(), smallAvatar, mediumAvatar, largeAvatar);
    }

    /**
     * Notifies close first and then saved, on the same listener, and only when a listener is set.
     */
    @Override
    public void onSaveDone() {
        ProfileEditListener profileEditListener = this.listener;
        if (profileEditListener != null) {
            profileEditListener.onClose();
            listener.onProfileSaved();
        }
    }

    /**
     * Marking the save FAILED invalidates the options menu, so onCreateOptionsMenu rebuilds the
     * Save button. Code 3000 gets its own dialog, code 400 reuses the name-too-long text, and
     * every other code shows a generic failure. Nothing is shown once the fragment is detached.
     */
    @Override
    public void showError(int i) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        setSaveState(ActionState.FAILED);
        LoadingDialog.Builder dialogBuilder = new LoadingDialog.Builder(activity);
        if (i == 3000) {
            dialogBuilder
                    .setTitle(StringRes.error_code_3000_title)
                    .setMessage(StringRes.error_code_3000_message)
                    .setPositiveButton(StringRes.button_confirm, this);
        } else if (i == 400) {
            dialogBuilder
                    .setTitle(StringRes.name_too_long_title)
                    .setMessage(StringRes.name_too_long_message)
                    .setPositiveButton(StringRes.button_confirm, this);
        } else {
            dialogBuilder
                    .setTitle(StringRes.save_failed_title)
                    .setMessage(StringRes.save_failed_message)
                    .setPositiveButton(StringRes.button_confirm, this);
        }
        super.showDialog(dialogBuilder.create(), "error");
    }

    /**
     * Handles three stages here. Request 3 looks for the fixed taken_picture.jpg, records its
     * rotation and starts cropping. Request 2 checks the file name and pixel size before cropping.
     * The crop result is decoded, rotated if needed and applied. Results other than RESULT_OK are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(TAG, "onActivityResult(), requestCode={}, resultCode={}", Integer.valueOf(requestCode), Integer.valueOf(resultCode));
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 3) {
            File file = new File(AppContext.getPictureDir(), "taken_picture.jpg");
            if (file.exists()) {
                this.photoRotation = AndroidUtils.getImageRotation(file.getAbsolutePath());
                CameraIntents.cropFile(getActivity(), this, file.getAbsolutePath());
                return;
            }
            return;
        }
        if (requestCode == 2) {
            if (getActivity() != null) {
                String fileName = FileInfo.from(getActivity(), intent.getData()).getName();
                Log.d(TAG, "onActivityResult(), pick \"{}\"", fileName);
                // This is a case-insensitive suffix check, so "PHOTO.JPG" matches too.
                String lower = fileName != null ? fileName.toLowerCase(java.util.Locale.ROOT) : null;
                // Only names ending in jpg, jpeg or png go on; all others get a toast. For
                // example, "a.HEIC" becomes "a.heic" and is rejected. Only an image that passes
                // isLargerThan with 400 by 400 is cropped; any other image gets the size dialog.
                if (lower != null && (lower.endsWith("jpg") || lower.endsWith("jpeg") || lower.endsWith("png"))) {
                    if (ImageUtils.isLargerThan(getActivity(), intent.getData(), 400, 400)) {
                        CameraIntents.cropUri(getActivity(), this, intent.getData());
                        return;
                    } else {
                        showImageTooLargeDialog();
                        return;
                    }
                }
                ToastUtil.show(this.avatarView, StringRes.unsupported_image_format, -1);
                return;
            }
            return;
        }
        // The crop result's output is read through Crop.getOutput.
        if (requestCode == Crop.REQUEST_CROP) {
            Log.d(TAG, "crop completed");
            try {
                // On API 24 and later the rotation is read again from the crop output, replacing
                // the camera value; on older releases the value set earlier, or 0 from the avatar
                // tap, is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    this.photoRotation = AndroidUtils.getRotation(getContext(), Crop.getOutput(intent));
                }
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Crop.getOutput(intent));
                int rotation = this.photoRotation;
                applyCroppedBitmap(rotation != 0 ? AndroidUtils.rotateBitmap(rotation, bitmap) : bitmap);
            } catch (IOException e) {
                Log.e(TAG, "Error when get bitmap from data.", e);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * The item's view is replaced by a text view so updateSaveButton can enable or disable it
     * directly. This method runs again after invalidateOptionsMenu, which is how the Save button
     * comes back after a failed save.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(MenuRes.menu_profile_edit, menu);
        this.saveItem = menu.findItem(ViewIds2.menu_save);
        ActionTextView actionTextView = new ActionTextView(requireContext());
        actionTextView.setText(getString(StringRes.save));
        actionTextView.setOnClickListener(this::onSaveClick);
        this.saveItem.setActionView(actionTextView);
        updateSaveButton();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return rootView = layoutInflater.inflate(LayoutRes.fragment_profile_edit, viewGroup, false);
    }

    /**
     * Detaches the shared watcher before the views go away.
     */
    @Override
    public void onDestroyView() {
        if (this.nameInput != null) {
            this.nameInput.removeTextChangedListener(this.photoWatcher);
        }
        super.onDestroyView();
    }

    /**
     * The views must be bound before attachView, because the presenter calls showProfile during
     * attach and that method writes into them.
     */
    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        super.setHasOptionsMenu(true);
        MaterialToolbar toolbar = view.findViewById(ViewIds2.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar supportActionBar = activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationOnClickListener(this::onNavigationClick);
        }
        this.avatarView = view.findViewById(ViewIds2.avatar);
        // setForceDarkAllowed exists from API 29 onward; turning it off keeps force dark from
        // recolouring the avatar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.avatarView.setForceDarkAllowed(false);
        }
        this.avatarView.setOnClickListener(this::onAvatarClick);
        this.nameInput = view.findViewById(ViewIds2.name_input);
        this.titleInput = view.findViewById(ViewIds2.title_input);
        this.noteInput = view.findViewById(ViewIds2.note_input);
        this.pickPhotoButton = view.findViewById(ViewIds2.pick_photo_button);
        this.removePhotoButton = view.findViewById(ViewIds2.remove_photo_button);
        this.clearNoteButton = view.findViewById(ViewIds2.clear_note_button);
        ((ProfileEditActions) this.presenter).attachView(this);
        // The watchers are added after showProfile has filled the fields, so the first setText
        // calls do not trigger them.
        bindTextWatchers();
    }

    private void bindTextWatchers() {
        this.photoWatcher = new TextWatcher() {
            @Override // android.text.TextWatcher
            public void afterTextChanged(Editable charSequence) {
            }

            @Override // android.text.TextWatcher
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override // android.text.TextWatcher
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                updateSaveButton();
            }
        };
        this.nameInput.addTextChangedListener(this.photoWatcher);
        this.titleInput.addTextChangedListener(this.photoWatcher);
    }

    /**
     * COMMITTING swaps in a progress layout. Any other state invalidates the menu, so
     * onCreateOptionsMenu puts the Save text view back.
     */
    private void setSaveState(ActionState actionState) {
        switch (actionState) {
            case COMMITTING:
                MenuItem menuItem = this.saveItem;
                if (menuItem != null) {
                    menuItem.setActionView(LayoutRes.layout_progress_action);
                }
                break;
            case FAILED:
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
                break;
            default:
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
                break;
        }
    }

    /**
     * Enables or disables whatever view currently fills the Save slot.
     */
    private void updateSaveButton() {
        MenuItem menuItem = this.saveItem;
        if (menuItem != null) {
            menuItem.getActionView().setEnabled(canSave());
        }
    }

    /**
     * Size decides which versions are scaled thumbnails and which are the full bitmap, and both
     * sides must pass each threshold. A 300x250 image passes 200 but not 400, giving small and
     * medium thumbnails and the full bitmap as large. A 150x90 image fails 100, so all three use
     * the full bitmap.
     */
    private void applyCroppedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            Log.e(TAG, "onSelectPhoto(), REQUEST_CODE_CROP_FROM_CAMERA does not work");
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > 400 && height > 400) {
            this.smallAvatar = ImageUtils.encodeSmallThumbnail(bitmap);
            this.mediumAvatar = ImageUtils.encodeMediumThumbnail(bitmap);
            this.largeAvatar = ImageUtils.encodeLargeThumbnail(bitmap);
        } else if (width > 200 && height > 200) {
            this.smallAvatar = ImageUtils.encodeSmallThumbnail(bitmap);
            this.mediumAvatar = ImageUtils.encodeMediumThumbnail(bitmap);
            this.largeAvatar = ImageUtils.encodeBitmap(bitmap, true);
        } else if (width > 100 && height > 100) {
            this.smallAvatar = ImageUtils.encodeSmallThumbnail(bitmap);
            this.mediumAvatar = ImageUtils.encodeBitmap(bitmap, true);
            this.largeAvatar = ImageUtils.encodeBitmap(bitmap, true);
        } else {
            this.smallAvatar = ImageUtils.encodeBitmap(bitmap, true);
            this.mediumAvatar = ImageUtils.encodeBitmap(bitmap, true);
            this.largeAvatar = ImageUtils.encodeBitmap(bitmap, true);
        }
        // The preview prefers medium, then large, then small, and skips empty encodings.
        if (!TextUtils.isEmpty(this.mediumAvatar)) {
            this.avatarView.setAvatarPicture(this.mediumAvatar);
        } else if (!TextUtils.isEmpty(this.largeAvatar)) {
            this.avatarView.setAvatarPicture(this.largeAvatar);
        } else if (!TextUtils.isEmpty(this.smallAvatar)) {
            this.avatarView.setAvatarPicture(this.smallAvatar);
        }
        // The bitmap is recycled only after all three encodings have read it.
        AdapterUtil.recycleBitmap(bitmap);
        // Setting the flag before updateSaveButton lets Save turn on even when the text fields are
        // unchanged.
        this.photoChanged = true;
        updateSaveButton();
    }
}
