package com.belrazo.binder.ui.pageview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import app.interactor.AttachmentManagerImpl;
import app.interactor.BinderPageService;
import app.interactor.BinderPageServiceImpl;
import app.interactor.FileImportInteractorImpl;
import app.model2.BinderPage;
import app.model2.Document2;
import app.interactor.ResultCallback;
import app.model2.PositionComment;
import java.util.ArrayList;
import java.util.List;
import app.model2.Board;
import app.model2.UserBinder;
import app.res.ViewIds2;
import com.belrazo.binder.ui.chat.ChatTestUtil;
import contact.FeedRecord;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared steps of the files, pages and e-sign tests. */
public final class FilesTestUtil {
    private FilesTestUtil() {
    }

    /**
     * The app's copy of a shared file in its scratch space (ScratchFileProvider), written and read through the
     * file itself: this JVM can't close a provider's file descriptors.
     */
    public static void scratchCopyThroughFile(String name) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        File copy = new File(com.belrazo.mepsdk.util.ScratchFileProvider.Companion.getScratchDir(app), name);
        android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(app,
                com.belrazo.mepsdk.util.ScratchFileProvider.Companion.getAuthority(), copy, name);
        org.robolectric.shadows.ShadowContentResolver resolver = org.robolectric.Shadows.shadowOf(app.getContentResolver());
        resolver.registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(copy);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        resolver.registerInputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileInputStream(copy);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Uploads a small PDF into the chat as the chat's presenter does; the server posts it as a file message. */
    public static void uploadFile(UserBinder chat, String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("%PDF-1.4 " + name).getBytes());
        }
        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        Board board = new Board();
        board.setId(chat.getBoardId());
        importer.setBinder(board);
        importer.uploadResourceFile(UUID.randomUUID().toString(), null, file.getPath(), name, false, null, null);
        ChatTestUtil.idle();
    }

    /** Uploads a small picture (PNG) into the chat as the chat's presenter does. */
    public static void uploadPicture(UserBinder chat, String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        Board board = new Board();
        board.setId(chat.getBoardId());
        importer.setBinder(board);
        importer.uploadResourceFile(UUID.randomUUID().toString(), null, file.getPath(), name, false, null, null);
        ChatTestUtil.idle();
    }

    /** The first view under root whose text is the given text (or null). */
    public static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether a shown view under root has the given text. */
    public static boolean hasText(View root, String text) {
        View found = findText(root, text);
        return found != null && found.isShown();
    }

    /** Opens the chat, taps the file message's page and returns the page viewer that starts. */
    public static PagerActivity openFileFromChat(UserBinder chat) {
        Activity screen = ChatTestUtil.openChat(chat);
        showLatest(screen);
        return openFileMessage(screen, null);
    }

    /** On the chat's screen, taps the message of the file named so (any file: null) and returns the page viewer that starts. */
    public static PagerActivity openFileMessage(Activity screen, String fileName) {
        // The file message's bubble (a row of the chat list whose record is the file's feed).
        View page = fileBubble(screen.findViewById(ViewIds2.chat_list), fileName);
        if (page == null) {
            throw new AssertionError("no file message shows in the chat: " + fileName);
        }
        page.performClick();
        ChatTestUtil.idle();
        Intent next = ChatTestUtil.nextStarted();
        if (next == null || !PagerActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("the page viewer did not start: " + next);
        }
        PagerActivity viewer = Robolectric.buildActivity(PagerActivity.class, next).setup().get();
        ChatTestUtil.idle();
        ChatTestUtil.layout(viewer);
        return viewer;
    }

    /** The chat's first file message (its bubble). */
    public static View fileBubble(View root) {
        return fileBubble(root, null);
    }

    /** The chat's first message of the file named so (any file: null). */
    public static View fileBubble(View root, String fileName) {
        if (root.getId() == ViewIds2.rootView && root.getTag() instanceof FeedRecord
                && ((FeedRecord) root.getTag()).getFeed().getFeedType() == 200
                && (fileName == null || ((FeedRecord) root.getTag()).getFeed().getFile() != null
                        && fileName.equals(((FeedRecord) root.getTag()).getFeed().getFile().getName()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = fileBubble(((ViewGroup) root).getChildAt(i), fileName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The names of the chat's files, as the app's file service lists them. */
    public static List<String> fileNames(UserBinder chat) {
        List<String> names = new ArrayList<>();
        AttachmentManagerImpl files = new AttachmentManagerImpl();
        files.registerListeners(new Board(chat.getBoardId()), null, null);
        files.listFiles(null, new ResultCallback<List<Document2>>() {
            @Override
            public void onSuccess(List<Document2> result) {
                for (Document2 file : result) {
                    names.add(file.getName());
                }
            }
        });
        ChatTestUtil.idle();
        return names;
    }

    /** The chat's sign files (its board signatures), as the app's file service lists them. */
    public static List<app.model2.Binder2> signFiles(UserBinder chat) {
        List<app.model2.Binder2> found = new ArrayList<>();
        AttachmentManagerImpl files = new AttachmentManagerImpl();
        files.registerListeners(new Board(chat.getBoardId()), null, null);
        files.listFolders(new ResultCallback<List<app.model2.Binder2>>() {
            @Override
            public void onSuccess(List<app.model2.Binder2> result) {
                found.addAll(result);
            }
        });
        ChatTestUtil.idle();
        return found;
    }

    /** The names of the chat's sign files. */
    public static List<String> signFileNames(UserBinder chat) {
        List<String> names = new ArrayList<>();
        for (app.model2.Binder2 file : signFiles(chat)) {
            names.add(file.getName());
        }
        return names;
    }

    /** The emails of the signers the server holds on the chat's sign files (Binder2.getSignees). */
    public static List<String> signeeEmails(UserBinder chat) {
        List<String> emails = new ArrayList<>();
        for (app.model2.Binder2 file : signFiles(chat)) {
            for (app.model2.Submission signee : file.getSignees()) {
                emails.add(signee.getActor().getEmail());
            }
        }
        return emails;
    }

    /** The position comments the server holds on the page, as the viewer's page service lists them. */
    public static List<PositionComment> commentsOf(BinderPage page) {
        List<PositionComment> out = new ArrayList<>();
        BinderPageServiceImpl service = new BinderPageServiceImpl();
        service.registerCallback(page, new BinderPageService.PageEventListener() {
            @Override
            public void onPositionCommentsCreated(List<PositionComment> list) {
                out.addAll(list);
            }
        });
        ChatTestUtil.idle();
        service.close();
        return out;
    }

    /** Lays the activity's window out at the screen's size. */
    public static View layOutScreen(Activity activity) {
        ChatTestUtil.idle();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, screen.widthPixels, screen.heightPixels);
        ChatTestUtil.idle();
        return root;
    }

    /** Lays the window out at the screen's size, draws it and saves it as target/screenshots/name.png; returns the picture. */
    public static Bitmap shot(Activity activity, String name) throws IOException {
        View root = layOutScreen(activity);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    /** The chat on the screen, scrolled to its latest message (its list's last row), as a user swipes there. */
    public static void showLatest(Activity chat) {
        layOutScreen(chat);
        ListView list = chat.findViewById(ViewIds2.chat_list);
        list.setSelection(list.getCount() - 1);
        layOutScreen(chat);
    }

    /** The chat scrolled to its latest message, then shot. */
    public static Bitmap shotOfLatest(Activity chat, String name) throws IOException {
        showLatest(chat);
        return shot(chat, name);
    }

    /** Whether a view under root shows the text, with some of it within the screen (after shot). */
    public static boolean onScreen(View root, String text) {
        View found = findText(root, text);
        Rect visible = new Rect();
        return found != null && found.isShown() && found.getGlobalVisibleRect(visible) && visible.height() > 0;
    }

    /** The first shown view under root with one of the ids. */
    public static View find(View root, int... ids) {
        for (int id : ids) {
            if (root.getId() == id && root.isShown()) {
                return root;
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), ids);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
