/*
 * Shows one binder folder at a time as a list of its folders followed by its files, moves into
 * folders and back out, opens files in the page viewer, and uploads picked files into the folder
 * shown. The path list is the folder trail; its last entry is the folder shown, and an empty path
 * means the top level. items and the adapter are filled in the same order, so a list position maps
 * straight to its BaseObject. reload asks folderService for subfolders, then files, and redraws
 * once both have answered. The folder service is set up in onCreate and closed in onDestroy.
 */
package file.browser;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

import app.interactor.AttachmentManagerImpl;
import app.interactor.BinderFolderService;
import app.interactor.FileImportInteractorImpl;
import app.files.FileInfo;
import app.interactor.ResultCallback;
import app.model2.BaseObject;
import app.model2.Board;
import app.model2.Document2;
import app.model2.Folder;
import app.model2.UserBinder;
import app.res.StringRes;
import base.BaseFragment;

/**
 * The files tab of a binder ("UserBinderVO"): the folders and files of the folder shown (first the
 * binder's top level). A folder opens in place, back goes up one folder, a file opens in the page
 * viewer. reload() lists the folder again. Its add control picks a file (the system's picker) and
 * uploads it into the folder shown; the chat posts it as a file message.
 */
public class FilesFragment extends BaseFragment {
    private static final String TAG = "FilesFragment";
    /** The folder the list opens at (its id); without it, the binder's top level. */
    public static final String ARG_FOLDER_ID = "folder_id";

    /**
     * Index i here is the object behind adapter row i, so the two are always cleared and filled
     * together in show.
     */
    private final List<BaseObject> items = new ArrayList<>();
    /**
     * Opened folders, outermost first; the last entry is the folder being listed.
     */
    private final List<Folder> path = new ArrayList<>();
    /**
     * Holds display names only; folder names get a trailing slash.
     */
    private ArrayAdapter<String> adapter;
    private BinderFolderService folderService;
    private Board board;
    /** Files may be added unless the binder's screen says not (BinderFragment.showAddButton). */
    private boolean addEnabled = true;
    private Button addButton;
    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment is created; a cancelled pick reaches upload as a null Uri.
     */
    private final ActivityResultLauncher<String> filePicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::upload);
    /** Folders of path that were opened with the screen (back does not go above them). */
    private int rootDepth;

    public static FilesFragment newInstance() {
        return new FilesFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments an empty bundle is used, which leaves board null, so reload and upload
        // then do nothing.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        UserBinderVO binderVO = Parcels.unwrap(args.getParcelable(UserBinderVO.NAME));
        UserBinder binder = binderVO != null ? binderVO.toUserBinder() : null;
        // Only the binder's board id is kept, wrapped in a new Board.
        board = binder != null ? new Board(binder.getBoardId()) : null;
        folderService = new AttachmentManagerImpl();
        if (board != null) {
            // Listeners are registered only when there is a board.
            folderService.registerListeners(board, null, null);
            String folderId = args.getString(ARG_FOLDER_ID);
            if (folderId != null) {
                // The start folder is built from ids alone: the board's object id and the folder
                // id from the arguments.
                Folder start = new Folder();
                start.setObjectId(board.getObjectId());
                start.setId(folderId);
                path.add(start);
                // Example: given a folder id, path is [start] and rootDepth is 1, so pressing back
                // at the start folder returns false instead of going to the top level.
                rootDepth = path.size();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        // The row position indexes items directly, which works because show keeps items in adapter
        // order.
        list.setOnItemClickListener((parent, view, position, id) -> onItemClick(items.get(position)));
        TextView empty = new TextView(inflater.getContext());
        list.setEmptyView(empty);
        root.addView(empty);
        // A height of 0 with weight 1 lets the list fill the space between the empty text and the
        // add button.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        addButton = new Button(inflater.getContext());
        addButton.setText(StringRes.Upload_Files);
        addButton.setOnClickListener(v -> filePicker.launch("*/*"));
        root.addView(addButton);
        // Applies a setAddEnabled call that was made before the view existed.
        setAddEnabled(addEnabled);
        rootView = root;
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first listing is made once the view exists, because reload needs the adapter.
        reload();
    }

    private Folder currentFolder() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Lists the folders, then the files, of the folder shown. */
    public void reload() {
        // Before the view is created, or without a board, nothing is listed.
        if (adapter == null || board == null) {
            return;
        }
        // Read once into a local, so both nested calls list the same folder even if path changes
        // before they answer.
        Folder folder = currentFolder();
        folderService.listSubFolders(folder, new ResultCallback<List<Folder>>() {
            @Override
            public void onSuccess(List<Folder> folders) {
                // Files are requested only after the folder listing has succeeded.
                folderService.listFiles(folder, new ResultCallback<List<Document2>>() {
                    @Override
                    public void onSuccess(List<Document2> files) {
                        show(folders, files);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // A failed file listing still shows the folders.
                        show(folders, null);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "reload: errorCode={}, message={}", errorCode, message);
                // A failed folder listing empties the list, and files are not requested at all.
                show(null, null);
            }
        });
    }

    private void show(List<Folder> folders, List<Document2> files) {
        items.clear();
        adapter.clear();
        if (folders != null) {
            for (Folder f : folders) {
                items.add(f);
                adapter.add(f.getName() + "/");
            }
        }
        if (files != null) {
            for (Document2 f : files) {
                items.add(f);
                adapter.add(f.getName());
            }
        }
        adapter.notifyDataSetChanged();
    }

    protected void onItemClick(BaseObject item) {
        if (item instanceof Folder) {
            // Entering a folder pushes it onto path; onBackPressed pops it again.
            path.add((Folder) item);
            reload();
        } else if (item instanceof Document2) {
            Navigator.navigateToPageView(getContext(), board, item);
        }
    }

    /** Whether the binder's files may be added to from here. */
    public void setAddEnabled(boolean enabled) {
        addEnabled = enabled;
        if (addButton != null) {
            // GONE rather than INVISIBLE, so a hidden button takes no space.
            addButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /** Uploads the picked file into the folder shown (none picked: nothing). */
    private void upload(Uri uri) {
        if (uri == null || board == null) {
            return;
        }
        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        // The importer gets a new Board whose board id is the shown board's object id.
        Board target = new Board();
        target.setBoardId(board.getObjectId());
        importer.setBinder(target);
        // The target folder is currentFolder(), which is null at the top level; the file name is
        // taken from the picked content.
        importer.uploadUriFile(null, currentFolder(), uri, FileInfo.from(requireContext(), uri).getName(), false, null,
                new ResultCallback<Document2>() {
                    @Override
                    public void onSuccess(Document2 file) {
                        // The list is refreshed only after a successful upload; a failure is only
                        // logged.
                        reload();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.w(TAG, "upload: errorCode={}, message={}", errorCode, message);
                    }
                });
    }

    public boolean isAddEnabled() {
        return addEnabled;
    }

    /** Goes up one folder; false at the binder's top level. */
    @Override
    public boolean onBackPressed() {
        // Example: opened at the top level, rootDepth is 0, so path [A, B] becomes [A] and back
        // returns true; at [] it returns false and the host handles back.
        if (path.size() <= rootDepth) {
            return false;
        }
        path.remove(path.size() - 1);
        reload();
        return true;
    }

    @Override
    public void onDestroy() {
        // Closes the service that onCreate always creates and registers with the board, if any.
        folderService.close();
        super.onDestroy();
    }
}
