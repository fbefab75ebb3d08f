/*
 * Static factories build every intent through base, which wraps the binder and the opened object,
 * then add the extras for one use of the viewer. onCreate turns an intent with no fragment class
 * into the fragment class plus an argument bundle copied from its extras before
 * MXStackActivity.onCreate runs, so callers need not know about the fragment. Several factories
 * merge a caller's Bundle last, so its keys replace the same keys set before.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;

import org.parceler.Parcels;

import app.model2.BaseObject;
import app.model2.Binder2;
import app.model2.Board;
import app.model2.Document2;
import app.model2.Folder;
import app.model2.TodoItem;
import app.model2.Transaction;
import app.model2.UserBinder;
import attachment.AttachmentSource;

/**
 * The page viewer (Navigator flag 7): shows PageViewFragment for a binder and the page or file
 * opened in it. Every factory puts the binder under "BinderObjectVO" and the opened page or file
 * under "entity"; the intent's extras become the fragment's arguments.
 */
public class PagerActivity extends MXStackActivity {

    /**
     * Given to EXTRA_FRAGMENT_CLASS by name as a string, not as a class reference.
     */
    private static final String PAGE_VIEW_FRAGMENT = "com.belrazo.binder.ui.pageview.PageViewFragment";

    /** How a sign file is opened. */
    public enum OpenMode {
        VIEW, SIGN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Only intents that name no fragment are rewritten; one that already names a class is left
        // with whatever arguments it carries.
        if (!intent.hasExtra(EXTRA_FRAGMENT_CLASS)) {
            intent.putExtra(EXTRA_FRAGMENT_CLASS, PAGE_VIEW_FRAGMENT);
            // The copy is taken after the class key was put, so it contains that key, which the
            // next line removes from the arguments only.
            Bundle args = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            args.remove(EXTRA_FRAGMENT_CLASS);
            intent.putExtra(EXTRA_FRAGMENT_ARGS, args);
        }
        // No window title: the viewer's toolbar gets its title view after the up button
        // (PageViewFragment makes that title, at index 1, open the file's info).
        setTitle("");
        super.onCreate(savedInstanceState);
    }

    /**
     * A null board leaves out the binder extra and a null opened object leaves out "entity". A
     * Document2 becomes a BinderFileVO, marked as a sign file when it is also a Binder2; anything
     * else becomes a BinderPageVO.
     */
    private static Intent base(Context context, Board board, BaseObject opened) {
        Intent intent = new Intent(context, PagerActivity.class);
        if (board != null) {
            intent.putExtra(BinderObjectVO.NAME, Parcels.wrap(BinderObjectVO.from(board)));
        }
        if (opened != null) {
            EntityVO vo;
            if (opened instanceof Document2) {
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.setSignFile(opened instanceof Binder2);
                vo = fileVO;
            } else {
                vo = new BinderPageVO();
            }
            // Filled only after the value object's type is chosen, so the file or page kind
            // decides which fields are copied.
            vo.copyFrom(opened);
            intent.putExtra("entity", Parcels.wrap(vo));
        }
        return intent;
    }

    public static Intent createIntent(Context context, Board board, BaseObject openedPage) {
        return base(context, board, openedPage);
    }

    public static Intent createIntentWithFlags(Context context, Board board, BaseObject openedPage, boolean canOpenPager,
                                               boolean canToggleEditMode, boolean canEdit, boolean canEditPage) {
        Intent intent = base(context, board, openedPage);
        // All four permission flags are always written, false ones included.
        putFlags(intent, canOpenPager, canToggleEditMode, canEdit, canEditPage);
        return intent;
    }

    private static void putFlags(Intent intent, boolean canOpenPager, boolean canToggleEditMode, boolean canEdit,
                                 boolean canEditPage) {
        intent.putExtra("can_open_pager", canOpenPager);
        intent.putExtra("can_toggle_edit_mode", canToggleEditMode);
        intent.putExtra("can_edit", canEdit);
        intent.putExtra("can_edit_page", canEditPage);
    }

    public static Intent createFolderIntent(Context context, Board board, BaseObject selectedAttachment, long folderId,
                                            String marker, boolean byMarker, BinderFolderVO folderVO, Bundle args) {
        Intent intent = base(context, board, selectedAttachment);
        // The folder fields are always written; the folder value object only when given.
        intent.putExtra("folder_id", folderId);
        intent.putExtra("folder_marker", marker);
        intent.putExtra("folder_by_marker", byMarker);
        if (folderVO != null) {
            intent.putExtra(BinderFolderVO.NAME, Parcels.wrap(folderVO));
        }
        if (args != null) {
            // Merged last, so a key in args such as "folder_id" replaces the value set above.
            intent.putExtras(args);
        }
        return intent;
    }

    public static Intent createAnnotationIntent(Context context, Board board, BaseObject attachmentOrPage) {
        Intent intent = base(context, board, attachmentOrPage);
        intent.putExtra("open_annotation", true);
        return intent;
    }

    public static Intent createAnnotationSdkIntent(Context context, Board board, BaseObject openPage,
                                                   boolean callFromAnnotationSDK) {
        // Built on the annotation intent, so "open_annotation" is true as well.
        Intent intent = createAnnotationIntent(context, board, openPage);
        intent.putExtra("call_from_annotation_sdk", callFromAnnotationSDK);
        return intent;
    }

    public static Intent createEditIntent(Context context, Board board, BaseObject attachmentOrPage, boolean editInText) {
        Intent intent = base(context, board, attachmentOrPage);
        intent.putExtra("open_edit", true);
        intent.putExtra("edit_in_text", editInText);
        return intent;
    }

    public static Intent createCommentIntent(Context context, Board board, Folder folder, BaseObject attachmentOrPage,
                                             Bundle extra) {
        Intent intent = base(context, board, attachmentOrPage);
        intent.putExtra("autoEnableComment", true);
        putFolder(intent, folder);
        if (extra != null) {
            // Merged last, so extra can override "autoEnableComment" or "entity".
            intent.putExtras(extra);
        }
        return intent;
    }

    private static void putFolder(Intent intent, Folder folder) {
        if (folder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(folder);
            intent.putExtra(BinderFolderVO.NAME, Parcels.wrap(folderVO));
        }
    }

    public static Intent createBinderClipIntent(Context context, UserBinder userBinder, Folder folder) {
        // Not built on base: there is no "entity" extra, only the binder, the clip flag and the
        // optional folder.
        Intent intent = new Intent(context, PagerActivity.class);
        if (userBinder != null) {
            intent.putExtra(BinderObjectVO.NAME, Parcels.wrap(BinderObjectVO.from(userBinder)));
        }
        intent.putExtra("binder-clip", true);
        putFolder(intent, folder);
        return intent;
    }

    public static Intent createAutoRecordingIntent(Context context, Board board, BaseObject attachmentOrPage) {
        Intent intent = base(context, board, attachmentOrPage);
        intent.putExtra("auto_recording", true);
        return intent;
    }

    public static Intent createSignatureIntent(Context context, Board board, Binder2 signatureFile, OpenMode mode,
                                               boolean callFromAnnotationSDK, boolean autoEnableComment, Bundle extra,
                                               long feedSequence) {
        Intent intent = createSignatureIntentWithArgs(context, board, signatureFile, mode, callFromAnnotationSDK,
                autoEnableComment, extra);
        // Put after the extras are merged, so it wins over a "file_page_feed_sequence" in extra.
        intent.putExtra("file_page_feed_sequence", feedSequence);
        return intent;
    }

    public static Intent createSignatureIntentWithArgs(Context context, Board board, Binder2 signatureFile, OpenMode mode,
                                                       boolean callFromAnnotationSDK, boolean autoEnableComment,
                                                       Bundle extra) {
        Intent intent = base(context, board, signatureFile);
        // A null mode is stored as "VIEW"; the mode travels as its name string, not as the enum.
        intent.putExtra("open_mode", mode == null ? OpenMode.VIEW.name() : mode.name());
        intent.putExtra("call_from_annotation_sdk", callFromAnnotationSDK);
        // Put only when true, so false leaves the key absent rather than writing false.
        if (autoEnableComment) {
            intent.putExtra("autoEnableComment", true);
        }
        if (extra != null) {
            intent.putExtras(extra);
        }
        return intent;
    }

    public static Intent createSignatureAttachmentsIntent(Context context, Board board, Binder2 signatureFile,
                                                          BaseObject attachment, boolean canOpenPager,
                                                          boolean canToggleEditMode, boolean canEdit,
                                                          boolean canEditPage, boolean minimized, boolean canOpenChat) {
        // The attachment is the opened entity; the sign file goes separately under
        // BinderFileVO.NAME with signFile forced true whatever its type.
        Intent intent = base(context, board, attachment);
        BinderFileVO fileVO = new BinderFileVO();
        fileVO.copyFrom(signatureFile);
        fileVO.setSignFile(true);
        intent.putExtra(BinderFileVO.NAME, Parcels.wrap(fileVO));
        putFlags(intent, canOpenPager, canToggleEditMode, canEdit, canEditPage);
        intent.putExtra("minimized", minimized);
        intent.putExtra("can_open_chat", canOpenChat);
        return intent;
    }

    public static Intent createTodoAttachmentsIntent(Context context, Board board, TodoItem todo, BaseObject attachment,
                                                     boolean canOpenPager, boolean canToggleEditMode, boolean canEdit,
                                                     boolean canEditPage, boolean minimized, boolean canOpenChat) {
        Intent intent = base(context, board, attachment);
        if (todo != null) {
            intent.putExtra("todo_id", todo.getId());
        }
        putFlags(intent, canOpenPager, canToggleEditMode, canEdit, canEditPage);
        intent.putExtra("minimized", minimized);
        intent.putExtra("can_open_chat", canOpenChat);
        return intent;
    }

    public static Intent createTransactionAttachmentsIntent(Context context, Board board, Transaction transaction,
                                                            BaseObject attachment, AttachmentSource attachmentSource,
                                                            boolean needAttachmentsList, boolean needEdit, boolean needGo,
                                                            boolean needEditPdf, boolean openWithDir, boolean minimized) {
        Intent intent = base(context, board, attachment);
        if (transaction != null) {
            intent.putExtra("transaction_id", transaction.getId());
        }
        if (attachmentSource != null) {
            // Both the flag and the source are written only together, when a source is given.
            intent.putExtra("extra_is_transaction_tc", true);
            intent.putExtra("MandatoryReadAttachmentVO.KEY", attachmentSource);
        }
        intent.putExtra("need_attachments_list", needAttachmentsList);
        intent.putExtra("need_edit", needEdit);
        intent.putExtra("need_go", needGo);
        intent.putExtra("need_edit_pdf", needEditPdf);
        intent.putExtra("open_with_dir", openWithDir);
        intent.putExtra("minimized", minimized);
        return intent;
    }
}
