/*
 * Holds the user on a waiting screen while a profile data upgrade runs, then replaces terminology
 * and opens the main window. onCreate posts message 100 after one second. The main-looper handler
 * re-posts that message every second while MyProfileInteractorImpl reports UPGRADING. Once any
 * other status is seen, it runs TermReplacementTask, and both the success and error callbacks post
 * finishUpgrade. finishUpgrade shows the main window with refresh and finishes, unless the
 * activity is already destroyed. Back presses are ignored, and onDestroy drops any pending poll.
 */
package com.belrazo.mepsdk.common;

import base.BaseActivity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.res.LayoutRes;
import app.res.MepClientInternal;

import app.interactor.MyProfileInteractor;
import app.interactor.MyProfileInteractorImpl;

import app.core.InteractorFactory.TermReplacementTask;
import com.belrazo.meetsdk.ApiCallback;

import com.belrazo.util.Log;

public class DataUpgradingActivity extends BaseActivity {

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, DataUpgradingActivity.class);
        // An Application context has no activity task, so Android requires FLAG_ACTIVITY_NEW_TASK
        // to start an activity from it.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private Handler upgradeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                if(MyProfileInteractorImpl.getInstance().getUpgradeStatus() == MyProfileInteractor.UpgradeState.UPGRADING) {
                    // Keeps polling at one-second intervals; while the status stays UPGRADING the
                    // screen never leaves.
                    super.sendEmptyMessageDelayed(100, 1000);
                    return;
                }
                Log.i("DataUpgradingActivity","handleMessage: upgrading done");
                //do terminology terms replacement.
                    new TermReplacementTask(false, new ApiCallback<Void>() {


                        private void finishUpgrade() {
                            // The task can complete after the activity is gone, since onDestroy
                            // removes only handler messages; in that case the main window is not
                            // shown.
                            if (DataUpgradingActivity.this.isDestroyed()) {
                                return;
                            }

                            MepClientInternal.showMainWindowWithRefresh(DataUpgradingActivity.this, true);
                            DataUpgradingActivity.this.finish();
                        }

                        @Override
                        public void onSuccess(Void data) {
                            // Posting defers finishUpgrade to a later turn of the looper instead
                            // of calling it inside the callback.
                            new Handler().post(()-> finishUpgrade());
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e("DataUpgradingActivity","TermReplacementTask errorCode={},message={}",errorCode,errorMessage);
                            new Handler().post(()-> finishUpgrade());

                        }
                    }).execute();

            }
        }

    };

    @Override
    public void onBackPressed() {
        //do not allow to press back button while upgrading
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.activityDataUpgrading);

        upgradeHandler.sendEmptyMessageDelayed(100, 1000);

    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending message and callback, which stops the polling loop.
        upgradeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
