/*
 * Builds a small form in code (an optional message, a single-line name field and a save button)
 * and, on save, imports the recorded clip as a video file. save reads the fragment arguments and
 * returns without feedback when the name, path or entity is missing. Otherwise it disables the
 * button and hands the clip to a new FileImportInteractorImpl bound to a Board for the entity's
 * object id. On success the hosting activity finishes; on failure the error is logged and the
 * button is enabled again.
 */
package app.media;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepwl.R;
import com.belrazo.util.Log;

import app.interactor.FileImportInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.Document2;
import app.model2.Folder;
import parcel.ParcelUtil;

/**
 * Saves a clip recorded in the page viewer into the binder ("entity": its object id) as a video
 * file, in the folder the viewer was opened on ("folder"), under the name the user gives
 * ("recordName" first). Arguments: "path", "duration", "video_width", "video_height", "message"
 * (shown above the name).
 */
public class VideoSaveFragment extends Fragment {
    private static final String TAG = "VideoSaveFragment";

    private EditText nameView;
    private Button saveButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Missing arguments are treated as an empty bundle, so the lookups below return null or
        // their defaults instead of failing.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        String message = args.getString("message");
        if (!TextUtils.isEmpty(message)) {
            TextView messageView = new TextView(inflater.getContext());
            messageView.setText(message);
            root.addView(messageView);
        }
        nameView = new EditText(inflater.getContext());
        nameView.setSingleLine(true);
        // The "" default keeps the field empty, not showing "null", when no recordName is given.
        nameView.setText(args.getString("recordName", ""));
        root.addView(nameView);
        saveButton = new Button(inflater.getContext());
        saveButton.setText(R.string.save);
        // save reads nameView and saveButton, which exist only once this method has built them.
        saveButton.setOnClickListener(v -> save());
        root.addView(saveButton);
        return root;
    }

    private void save() {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // Trimmed, so a name of only spaces counts as empty and the save does nothing.
        String name = nameView.getText().toString().trim();
        String path = args.getString("path");
        EntityVO entity = ParcelUtil.unwrap(args.getParcelable("entity"));
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(path) || entity == null) {
            return;
        }
        Folder folder = null;
        // The folder is optional: when it is absent or not a BinderFolderVO, null is passed on as
        // the folder.
        Object folderVO = args.getParcelable("folder") != null ? ParcelUtil.unwrap(args.getParcelable("folder")) : null;
        if (folderVO instanceof BinderFolderVO) {
            folder = ((BinderFolderVO) folderVO).toBinderFolder();
        }
        // Disabled before the import starts, so repeated taps cannot start a second import; only
        // the error path enables it again.
        saveButton.setEnabled(false);
        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        importer.setBinder(new Board(entity.getObjectId()));
        // Width, height and duration read 0 when their arguments are missing.
        importer.createVideoFile(folder, path, name, args.getInt("video_width"), args.getInt("video_height"),
                null, null, args.getLong("duration"), false, null, new ResultCallback<Document2>() {
                    @Override
                    public void onSuccess(Document2 file) {
                        Log.i(TAG, "save: saved {}", file);
                        // getActivity is null if the fragment was detached before the callback
                        // arrived, so finish is skipped then.
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "save: errorCode={}, message={}", errorCode, message);
                        if (saveButton != null) {
                            saveButton.setEnabled(true);
                        }
                    }
                });
    }
}
