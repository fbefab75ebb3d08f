/*
 * Reuses the binder list to pick a destination for forwarding. A tap on a selectable binder opens
 * a confirmation dialog titled with that binder's name. Confirming finishes the activity and then
 * asks the presenter to forward the binder, passing this fragment's arguments. The chosen binder
 * is saved into and restored from instance state under "UserBinderVO", so a recreated fragment
 * still knows the choice.
 */
package app.binder.select;

import parcel.ParcelUtil;

import android.content.DialogInterface;
import android.os.Bundle;

import app.res.StringRes;

import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import app.model2.UserBinder;

import app.util2.BinderUtil;

import dialog.AlertDialogBuilder;

public class ForwardBinderFragment extends BinderListFragment {
    private UserBinder selectedBinder;

    private void onConfirmClicked(DialogInterface dlg, int which) {
        // The screen is finished first. forwardBinder then runs with the binder saved in
        // selectedBinder, not the dialog's own state.
        FragmentNavigator.finish(getActivity());
        if (presenter != null) {
            presenter.forwardBinder(selectedBinder, getArguments());
        }
    }

    private void showConfirmDialog(UserBinder binder) {
        if (binder == null) {
            Log.w("forward_binder_fragment", "showActionConfirmDialog: invalid binder!");
            return;
        }
        new AlertDialogBuilder(requireContext())
                .setTitleRes(StringRes.forward_confirm_title)
                .setMessageText(BinderUtil.getMeetTitle(binder))
                .setPositiveButton(StringRes.dialog_positive, (d, w) -> onConfirmClicked(d, w))
                .setNegativeButton(StringRes.dialog_negative, null)
                .showDialog();
    }

    @Override
    protected void onBoardSelected(UserBinder binder) {
        // This check uses the presenter rule directly, because isBinderSelectable is overridden
        // below.
        if (!BinderListPresenter2.isSelectable(binder)) {
            Log.w("forward_binder_fragment", "onBoardSelected(), you're viewer!");
            return;
        }
        // The selection is stored before the dialog opens, so onConfirmClicked and
        // onSaveInstanceState can read it.
        selectedBinder = binder;
        showConfirmDialog(selectedBinder);
    }

    @Override
    protected boolean isBinderSelectable(UserBinder binder) {
        // Returning false hides the check icon on every row. Taps are still gated by
        // BinderListPresenter2.isSelectable in onBoardSelected.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A saved selection is restored only when state exists and holds a binder. Otherwise
            // selectedBinder stays null.
            UserBinderVO binderVO = ParcelUtil.unwrap(savedInstanceState.getParcelable("UserBinderVO"));
            if (binderVO != null) {
                selectedBinder = binderVO.toUserBinder();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (selectedBinder != null) {
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(selectedBinder);
            // This uses the same "UserBinderVO" key that onCreate reads back.
            outState.putParcelable("UserBinderVO", ParcelUtil.wrap(binderVO));
        }
        super.onSaveInstanceState(outState);
    }
}
