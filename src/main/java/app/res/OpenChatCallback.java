/*
 * Opens the chat screen for a loaded binder and reports the outcome to an optional Callback2. The
 * binder must exist and must not be one of the excluded kinds. ACD binders also need an
 * unrestricted organization and a known routing channel. Service-request binders that are not
 * board type 100 open ServiceRequestFragment, while all others start the chat activity. Load
 * errors are mapped to UI error codes.
 */
package app.res;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.FragmentNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.util.Log;

import app.interactor.Callback2;

import parcel.ParcelUtil;

import core.AppContext;

import app.activity.ActivityStack;

import app.binder.feed.ServiceRequestFragment;
import app.core.ErrorMapper;
import app.interactor.Callback;
import app.interactor.MyProfileInteractorImpl;
import app.model2.UserBinder;
import app.util2.MepChannelUtil;

/**
 * 根据 binder 类型选择打开 ChatActivity 或专用界面。
 */
final class OpenChatCallback implements Callback<UserBinder> {
    /**
     * This callback is optional. When it is null, every outcome, rejections included, is silent.
     */
    final Callback2 callback;
    final long binderId;
    final Bundle extras;

    OpenChatCallback(Callback2 callback, long binderId, Bundle extras) {
        this.callback = callback;
        this.binderId = binderId;
        this.extras = extras;
    }

    @Override
    public void onCompleted(UserBinder binder) {
        // This check rejects meets, transactions, subscriptions, board type 200, and
        // service-request binders in a restricted organization. For example, an SR binder passes
        // in an unrestricted organization, but in a restricted one it gets MEPObjectNotFoundError
        // (105).
        if (binder != null && !binder.isMeet() && (!binder.isSr() || !MyProfileInteractorImpl.getInstance().getOrganization().isRestricted()) && !binder.isTransaction() && !binder.isSubscription() && !binder.isBoardType200()) {
            // The topmost activity is preferred, and the application context is the fallback.
            Context context = ActivityStack.getInstance().getTopActivity();
            if (context == null) {
                context = AppRegistry.appContext;
            }

            if (binder.isAcd() && MyProfileInteractorImpl.getInstance().getOrganization().isRestricted()) {
                if (callback != null) {
                    MepError err = MepError.MEPPermissionError;
                    callback.onError(err.getErrorCode(), err.getErrorMessage());
                }
                return;
            }

            // An ACD binder whose routing channel MepChannelUtil cannot find is refused with
            // MEPPermissionError (107), the same error a restricted organization gets.
            if (binder.isAcd() && MepChannelUtil.findChannelById(binder.getRoutingChannel()) == null) {
                if (callback != null) {
                    MepError err = MepError.MEPPermissionError;
                    callback.onError(err.getErrorCode(), err.getErrorMessage());
                }
                return;
            }

            // Service requests open as a fragment. The binder is copied into a UserBinderVO and
            // wrapped for the Bundle, along with its routing channel.
            if (binder.isSr() && !binder.isBoardType100()) {
                Bundle args = new Bundle();
                UserBinderVO vo = new UserBinderVO();
                vo.copyFrom(binder);
                args.putParcelable("UserBinderVO", ParcelUtil.wrap(vo));
                args.putLong("type_channel_sequence", binder.getRoutingChannel());
                FragmentNavigator.startFragment(AppContext.getContext(), Navigator.getActivityClass(8),
                        ServiceRequestFragment.class.getName(), args, ServiceRequestFragment.TAG);

                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else {
                // The binder id is passed as a string, so 42 becomes "42".
                Intent intent = OpenChat.ChatActivity.createBinderIntent(context, binder, String.valueOf(binderId), extras);
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // non-Activity context.
                if (!(context instanceof android.app.Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }
        } else {
            Log.w("MEPClientInternal", "openChat: chat not exists or type not supported.");
            if (callback != null) {
                MepError err = MepError.MEPObjectNotFoundError;
                callback.onError(err.getErrorCode(), err.getErrorMessage());
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (callback != null) {
            // The raw code goes through ErrorMapper and then mapToUiError. The message is passed
            // on unchanged.
            int mappedCode = MepClientInternal.mapToUiError(ErrorMapper.mapErrorCode(errorCode));
            callback.onError(mappedCode, errorMsg);
        }
    }
}
