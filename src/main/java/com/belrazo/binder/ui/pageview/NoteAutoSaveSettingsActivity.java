/*
 * Builds the intent for a note page's auto-save switch, carrying the page, a JSON copy of its tags
 * and the current flag, and on each switch rewrites "auto_save_note" to "1" or "0" in that copy
 * before handing the whole tag object to save.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.mepwl.R;
import com.belrazo.util.Log;

import org.json.JSONObject;

import app.model2.BinderPage;
import parcel.ParcelUtil;

/**
 * Whether a note page saves itself as it is edited (its page tag "auto_save_note": on unless
 * "0"). The switch changes the tag on the server (UPDATE_PAGE page_tags).
 */
public class NoteAutoSaveSettingsActivity extends PageSwitchActivity {
    private static final String TAG = "NoteAutoSaveSettings";

    public static Intent createIntent(Context context, BinderPage page) {
        BinderPageVO vo = new BinderPageVO();
        vo.copyFrom(page);
        Intent intent = new Intent(context, NoteAutoSaveSettingsActivity.class);
        intent.putExtra("BinderPageVO", ParcelUtil.wrap(vo));
        // The tags go in as a JSON string so onSwitched can edit one key and pass the full set
        // back.
        intent.putExtra("page_tags", new JSONObject(page.getPageTags()).toString());
        intent.putExtra("auto_save_note", page.isAutoSaveNote());
        return intent;
    }

    @Override
    protected int label() {
        return R.string.Save;
    }

    @Override
    protected boolean initiallyOn() {
        return getIntent().getBooleanExtra("auto_save_note", true);
    }

    @Override
    protected void onSwitched(boolean on) {
        JSONObject tags;
        try {
            tags = new JSONObject(getIntent().getStringExtra("page_tags"));
            tags.put("auto_save_note", on ? "1" : "0");
        } catch (Exception e) {
            // If the tags cannot be parsed or updated, nothing is saved and the intent keeps its
            // earlier tags.
            Log.e(TAG, "save: ", e);
            return;
        }
        // Storing the edited tags back in the intent lets a later switch start from this change,
        // not from the tags the screen opened with.
        getIntent().putExtra("page_tags", tags.toString());
        save("page_tags", tags.toString());
    }
}
