/*
 * Edits a web note's text and hands the result back to whoever opened the editor. show packs the
 * title, the content and the wrapped page into arguments, then starts the host activity with this
 * fragment's class name, so the host creates this fragment with those arguments. onCreateView
 * builds a text field filled with the content and a save button under it. save writes the text to
 * a new cache file and finishes the host with RESULT_OK, the file's URI and the page as it came
 * in, which the caller receives in onActivityResult under its request code.
 */
package com.belrazo.binder.ui.webnote;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.mepwl.R;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import parcel.ParcelUtil;

/**
 * The editor of a web note page (shown in WebNoteActivity): the note's content is edited as text;
 * "save" writes it to a file and returns it to the caller with the action
 * "com.belrazo.action.UPDATE_WEB_NOTE" (data: the file, extra "BinderPageVO": the page).
 */
public class WebNoteEditor extends Fragment {
    private static final String TAG = "WebNoteEditor";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CONTENT = "content";

    private EditText contentView;

    /**
     * Does nothing without an activity. When a caller fragment is given, the result goes to that
     * fragment's onActivityResult, otherwise to the activity's. The request code comes back
     * unchanged, so the caller can tell this editor's result apart from others.
     */
    public static void show(Activity activity, Fragment caller, int requestCode, String title, String content,
                            BinderPageVO page) {
        if (activity == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CONTENT, content);
        // The page travels as the Parcelable that ParcelUtil.wrap returns, and save copies this
        // same Parcelable into the result, so the caller gets back exactly what it sent.
        args.putParcelable("BinderPageVO", ParcelUtil.wrap(page));
        Intent intent = new Intent(activity, Navigator.getActivityClass(10));
        // The host reads these two extras to create this fragment and hand it args.
        intent.putExtra("primary_fragment_clazz", WebNoteEditor.class.getName());
        intent.putExtra("primary_fragment_args", args);
        if (caller != null) {
            caller.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Missing arguments count as empty: the field starts blank and no title is set.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        contentView = new EditText(inflater.getContext());
        contentView.setText(args.getString(ARG_CONTENT, ""));
        // Height 0 with weight 1 gives the field all the height the button leaves.
        root.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Button save = new Button(inflater.getContext());
        save.setText(R.string.save);
        save.setOnClickListener(v -> save());
        root.addView(save, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The host's title changes only when a title was passed.
        if (getActivity() != null && args.getString(ARG_TITLE) != null) {
            getActivity().setTitle(args.getString(ARG_TITLE));
        }
        return root;
    }

    private void save() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // The millisecond timestamp gives saves made at different times different file names in
        // the app's cache directory.
        File file = new File(activity.getCacheDir(), "web_note_" + System.currentTimeMillis() + ".html");
        // try-with-resources closes the stream even when the write fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(contentView.getText().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "save: ", e);
            // On a write failure no result is set, and the editor stays open with its text.
            return;
        }
        Intent data = new Intent("com.belrazo.action.UPDATE_WEB_NOTE");
        data.setData(Uri.fromFile(file));
        // Read back from the arguments that show filled; it is null when they carry no page.
        Parcelable page = args.getParcelable("BinderPageVO");
        data.putExtra("BinderPageVO", page);
        // The result is set before finish so that it reaches the caller.
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
