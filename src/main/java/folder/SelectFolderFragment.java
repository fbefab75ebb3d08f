/*
 * Lets the user walk down a binder's folder tree one level per screen and pick a folder. Each
 * level is a new instance of this fragment, pushed with a copy of the current arguments and the
 * tapped sub folder, so the binder and "action_id" travel through every level. onCreate reads the
 * binder and folder from the arguments and sets up the folder service. onCreateView builds the
 * title, the OK button and the list. Once the view exists, the sub folders are loaded into two
 * lists kept in step. The OK button lists the shown folder's files, posts the pick and closes the
 * activity, and onDestroy closes the service.
 */
package folder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

import app.event.BusEvent;
import app.interactor.AttachmentManagerImpl;
import app.interactor.BinderFolderService;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.Document2;
import app.model2.Folder;
import app.model2.UserBinder;
import base.BaseFragment;

/**
 * Picks the folder of a binder ("UserBinderVO") where files go: it lists the sub folders of the
 * folder it shows ("BinderFolderVO", none = the binder's top level); a tap opens a sub folder, the
 * button picks the folder shown. The pick is posted as a BusEvent whose type is the "action_id"
 * argument, whose data is the binder and whose bundle is the arguments plus the picked folder
 * ("BinderFolderVO") and the names of the files already in it ("arg_file_list"); then the screen
 * closes.
 */
public class SelectFolderFragment extends BaseFragment {
    private static final String TAG = "SelectFolderFragment";

    /**
     * Kept parallel to the adapter: the name at adapter index i is folders.get(i), which the item
     * click relies on.
     */
    private final List<Folder> folders = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private BinderFolderService folderService;
    private UserBinder binder;
    /**
     * Null means the binder's top level, and it is handed unchanged to listSubFolders and
     * listFiles.
     */
    private Folder folder;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, an empty bundle is read, so binder and folder both end up null.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        UserBinderVO binderVO = Parcels.unwrap(args.getParcelable(UserBinderVO.NAME));
        binder = binderVO != null ? binderVO.toUserBinder() : null;
        BinderFolderVO folderVO = Parcels.unwrap(args.getParcelable(BinderFolderVO.NAME));
        folder = folderVO != null ? folderVO.toBinderFolder() : null;
        folderService = new AttachmentManagerImpl();
        if (binder != null) {
            // Listeners are registered on the binder's board only when a binder came in the
            // arguments.
            folderService.registerListeners(new Board(binder.getBoardId()), null, null);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(inflater.getContext());
        title.setText(folder != null ? folder.getName() : (binder != null ? binder.getDisplayName() : ""));
        root.addView(title);
        Button select = new Button(inflater.getContext());
        select.setText(android.R.string.ok);
        select.setOnClickListener(v -> onFolderPicked());
        root.addView(select);
        ListView list = new ListView(inflater.getContext());
        // The adapter starts empty and is filled by loadFolders.
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        // The position indexes folders, which loadFolders fills in the same order as the adapter's
        // names.
        list.setOnItemClickListener((parent, view, position, id) -> openFolder(folders.get(position)));
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        rootView = root;
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading waits for the view because onSuccess uses the adapter, which onCreateView
        // creates.
        loadFolders();
    }

    private void loadFolders() {
        folderService.listSubFolders(folder, new ResultCallback<List<Folder>>() {
            @Override
            public void onSuccess(List<Folder> result) {
                // Both lists are cleared together so they stay the same length; a null result
                // leaves both empty.
                folders.clear();
                adapter.clear();
                if (result != null) {
                    for (Folder f : result) {
                        folders.add(f);
                        adapter.add(f.getName());
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode, String message) {
                // On error the list keeps whatever it showed before; the failure is only logged.
                Log.w(TAG, "loadFolders: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    private void openFolder(Folder sub) {
        // The arguments are copied so the next level inherits the binder, "action_id" and the
        // rest, while this fragment's own arguments stay unchanged.
        Bundle args = new Bundle(getArguments() != null ? getArguments() : new Bundle());
        BinderFolderVO vo = new BinderFolderVO();
        vo.copyFrom(sub);
        args.putParcelable(BinderFolderVO.NAME, Parcels.wrap(vo));
        SelectFolderFragment fragment = new SelectFolderFragment();
        FragmentNavigator.showFragment(getActivity(), fragment, args, true, TAG);
    }

    private void onFolderPicked() {
        // The names of the files already in the picked folder are gathered before the pick is
        // posted.
        folderService.listFiles(folder, new ResultCallback<List<Document2>>() {
            @Override
            public void onSuccess(List<Document2> files) {
                ArrayList<String> names = new ArrayList<>();
                if (files != null) {
                    for (Document2 file : files) {
                        names.add(file.getName());
                    }
                }
                post(names);
            }

            @Override
            public void onError(int errorCode, String message) {
                // A failed listing still posts the pick, with an empty name list, so the pick goes
                // through even when the file names cannot be read.
                post(new ArrayList<>());
            }
        });
    }

    private void post(ArrayList<String> fileNames) {
        Bundle args = new Bundle(getArguments() != null ? getArguments() : new Bundle());
        if (folder != null) {
            BinderFolderVO vo = new BinderFolderVO();
            vo.copyFrom(folder);
            args.putParcelable(BinderFolderVO.NAME, Parcels.wrap(vo));
        } else {
            // A top-level pick carries no BinderFolderVO, even if one was in the copied arguments.
            args.remove(BinderFolderVO.NAME);
        }
        args.putStringArrayList("arg_file_list", fileNames);
        // getInt without a default gives 0 when "action_id" is missing.
        BusEvent event = new BusEvent(binder, args.getInt("action_id"));
        event.setBundle(args);
        EventBus.getDefault().post(event);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Finishing the activity closes the whole picker, not just this level.
            activity.finish();
        }
    }

    @Override
    public void onDestroy() {
        // The service is closed here, matching its creation in onCreate.
        folderService.close();
        super.onDestroy();
    }
}
