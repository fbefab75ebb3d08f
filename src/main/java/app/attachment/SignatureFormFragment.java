/*
 * onCreateView reads the file from the arguments, fills the signees field and a list of display
 * names in the same order, and shows the names. Because both lists grow together, a tapped row's
 * position is also the index of the signee it shows. onSigneePicked turns that signee into the
 * result and reads the arguments a second time for the two strings it passes back.
 */
package app.attachment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;

import java.util.ArrayList;
import java.util.List;

import app.model2.Binder2;
import app.model2.Submission;
import app.model2.User;
import base.BaseFragment;
import parcel.ParcelUtil;

/**
 * Picks the signer of a signature field: it lists the signees of the sign file ("BinderFileVO");
 * the one picked goes back to the caller as "BinderSigneeVO", with the "element_id" and "type" it
 * was opened with (RESULT_OK), and the screen closes.
 */
public class SignatureFormFragment extends BaseFragment {

    /**
     * Filled in step with the shown names and kept as a field, so the click listener can map a row
     * position back to its signee.
     */
    private final List<Submission> signees = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        List<String> names = new ArrayList<>();
        // Missing arguments become an empty bundle, so the lookups below return null and the list
        // comes out empty.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        BinderFileVO fileVO = ParcelUtil.unwrap(args.getParcelable(BinderFileVO.NAME));
        if (fileVO != null) {
            Binder2 signFile = fileVO.toSignatureFile();
            List<Submission> all = signFile.getSignees();
            if (all != null) {
                for (Submission signee : all) {
                    signees.add(signee);
                    User actor = signee.getActor();
                    // A signee with no actor is shown by its id, so every signee still gets a row
                    // and the positions stay aligned.
                    names.add(actor != null ? actor.getDisplayName() : signee.getId());
                }
            }
        }
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> onSigneePicked(signees.get(position)));
        rootView = list;
        return list;
    }

    private void onSigneePicked(Submission signee) {
        FragmentActivity activity = getActivity();
        // Without an activity there is nowhere to set the result, so the pick is dropped.
        if (activity == null) {
            return;
        }
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        BinderSigneeVO vo = new BinderSigneeVO();
        vo.copyFrom(signee);
        Intent data = new Intent();
        data.putExtra(BinderSigneeVO.NAME, ParcelUtil.wrap(vo));
        data.putExtra("element_id", args.getString("element_id"));
        data.putExtra("type", args.getString("type"));
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
