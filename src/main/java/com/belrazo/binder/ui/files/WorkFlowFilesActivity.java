package com.belrazo.binder.ui.files;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;

import org.parceler.Parcels;

import app.model2.Folder;
import app.model2.UserBinder;
import file.browser.FilesFragment;

/**
 * The files of one folder of a flow's binder (a signee's or a file request's folder): the binder's
 * files tab opened at that folder ("folder_id"); back from there closes the screen.
 */
public class WorkFlowFilesActivity extends MXStackActivity {

    public static Intent createIntent(Context context, UserBinder binder, Folder folder) {
        return createIntent(context, binder, folder != null ? folder.getId() : null);
    }

    public static Intent createIntent(Context context, UserBinder binder, String folderId) {
        Bundle args = new Bundle();
        if (binder != null) {
            args.putParcelable(UserBinderVO.NAME, Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        }
        args.putString(FilesFragment.ARG_FOLDER_ID, folderId);
        return createIntent(context, WorkFlowFilesActivity.class, FilesFragment.class.getName(), args, "WorkFlowFiles");
    }
}
