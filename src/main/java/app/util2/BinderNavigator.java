/*
 * Opens a binder's meet call screen, which is a stacked activity hosting MeetCallFragment, when
 * the binder passes a shared gate. The gate requires meet to be enabled by the ACL manager and the
 * binder's video flags to allow video for the current user's role or for everyone. The two methods
 * differ in what they check first and in what the fragment receives: a parcel-wrapped UserBinderVO
 * copy, or arguments built from the binder id, topic and on-behalf name and image.
 */
package app.util2;

import parcel.ParcelUtil;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;

import core.AppContext;
import app.meet.MeetInfo;
import app.model2.UserBinder;
import app.workspace.MepCoreManager;
import meet.call.MeetCallFragment;

public class BinderNavigator {

    /**
     * Opens the meet call screen for the given binder when its video settings allow it.
     *
     * @return true if the screen was opened
     */
    public static boolean openBinderCallIfEligible(UserBinder userBinder, Context context) {
        // Only this method checks the busy setting; openChatIfEligible goes straight to the ACL
        // check.
        if (AppContext.getSettings().isBusy()) {
            return false;
        }
        boolean isMeetEnabled = MepCoreManager.getInstance().getAclManager().isMeetEnabled();
        if (!isMeetEnabled) return false;
        // The owner of the meet needs the host video flag and anyone else needs the participant
        // flag; hasAllVideoOn lets any role through.
        if ((new MeetInfo(userBinder).getOwner().isMyself() && userBinder.isHostVideoOn())
                || (!new MeetInfo(userBinder).getOwner().isMyself() && userBinder.isParticipantVideoOn()) || userBinder.hasAllVideoOn()) {
            Bundle bundle = new Bundle();
            UserBinderVO userBinderVO = new UserBinderVO();
            // A UserBinderVO filled from the binder is bundled instead of the binder itself,
            // wrapped by ParcelUtil so it can go in as a Parcelable.
            userBinderVO.copyFrom(userBinder);
            bundle.putParcelable("UserBinderVO", ParcelUtil.wrap(userBinderVO));
            FragmentNavigator.openStackActivity(context, MXStackActivity.class, MeetCallFragment.class, bundle);
            return true;
        }
        return false;
    }

    public static boolean openChatIfEligible(UserBinder userBinder, Context context, String binderId, String binderTopic, String behalfFirstName, String behalfImage) {
        boolean isMeetEnabled = MepCoreManager.getInstance().getAclManager().isMeetEnabled();
        if (!isMeetEnabled) return false;
        if ((new MeetInfo(userBinder).getOwner().isMyself() && userBinder.isHostVideoOn())
                || (!new MeetInfo(userBinder).getOwner().isMyself() && userBinder.isParticipantVideoOn()) || userBinder.hasAllVideoOn()) {
            FragmentNavigator.openStackActivity(context, MXStackActivity.class, MeetCallFragment.class, MeetCallFragment.createArguments(binderId, binderTopic, behalfFirstName, behalfImage));
            return true;
        }
        return false;
    }
}
