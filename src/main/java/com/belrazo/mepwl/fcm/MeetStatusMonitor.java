/*
 * Waits in the background for a meet to settle, then routes it on the main thread. onPreExecute
 * picks a session for the meet's domain, registers this task as its callback for meetId and asks
 * it to refresh. doInBackground then blocks on a one-count latch for up to 30 seconds, while the
 * join, decline, end and status callbacks count it down. onPostExecute notifies the listener for
 * the current meet or re-dispatches the intent given to execute, and both it and onCancelled
 * release the session through onLoaded.
 */
package com.belrazo.mepwl.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.res.MepClientInternal;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import app.call.util.EarlyRequestSender;

import app.model2.BaseObject;

import app.interactor.AccountLookup;
import app.interactor.ConversationListener;
import app.interactor.DomainMeetSession;
import app.interactor.MeetStatusInteractorImpl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MeetStatusMonitor extends AsyncTask<Intent, Void, Void> implements ConversationListener.ConversationCallback {

    private static final String TAG = "MeetStatusMonitor";
    private final Context context;
    private final String domain;
    private final String meetId;
    /**
     * The count is one, so the first callback that counts down releases the wait and later
     * count-downs change nothing.
     */
    private CountDownLatch latch = new CountDownLatch(1);
    /**
     * Taken from the first argument of execute; if execute gets no intent, a meet that is not
     * current is not re-dispatched.
     */
    private Intent intent;
    private ConversationListener meetSession;
    /**
     * Update time from the previous onUserNotJoin call; -1 means none has arrived yet.
     */
    private long rsvpUpdatedTime = -1;

    public MeetStatusMonitor(Context context, String domain, String meetId) {
        this.context = context;
        this.domain = domain;
        this.meetId = meetId;
    }

    /**
     * This is called with meetId, so an empty id skips routing. For the current meet, meetId must
     * be a decimal integer string or parseInt throws.
     */
    private void updateMIA(String sessionKey) {
        Log.d(TAG, "updateMIA: sessionKey={}", sessionKey);
        if (TextUtils.isEmpty(sessionKey)) {
            return;
        }
        Log.d(TAG, "updateMIA: mIntent={}, meetId={}, currMeetId={}", this.intent, this.meetId, MeetManager.getInstance().getMeetId());
        if (meetId.equals(MeetManager.getInstance().getMeetId())) {
            MeetListener meetListener = (MeetListener) MepClientInternal.getMeetListener();
            if (meetListener != null) {
                meetListener.onMeetReady(Integer.parseInt(meetId));
            }
            FCMService.handleCurrentMeet(context, meetId);
        } else {
            if (intent != null) {
                FCMService.handleMeetIntent(context, intent);
            }
        }
    }

    @Override
    protected Void doInBackground(Intent... intents) {
        Log.d(TAG, "doInBackground: await...");
        if (intents != null && intents.length > 0) {
            this.intent = intents[0];
        }
        // The boolean that await returns is ignored, so a 30-second timeout leads to the same
        // routing in onPostExecute as a release.
        try {
            //wait until meet status is joined/end/cancel/missed;
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.w(TAG, "", e);
            Thread.currentThread().interrupt();
        }
        Log.d(TAG, "doInBackground: await...done");
        return null;
    }

    @Override
    protected void onPostExecute(Void s) {
        Log.d(TAG, "onPostExecute: ");
        if (!isCancelled()) {
            updateMIA(meetId);
        }
        if (meetSession != null) {
            // Clearing the field after onLoaded stops onCancelled from calling it a second time.
            meetSession.onLoaded();
            meetSession = null;
        }
        rsvpUpdatedTime = -1;
    }

    @Override
    protected void onCancelled() {
        Log.d(TAG, "onCancelled: ");
        if (meetSession != null) {
            meetSession.onLoaded();
            meetSession = null;
        }
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "onPreExecute: ");
        BaseObject acct = null;
        if (AndroidUtils.isSiteNameEnabled(context)) {
            acct = new AccountLookup().lookup(domain);
        }
        Log.d(TAG, "onStartCommand: acct={}, meetId={}", acct, meetId);
        if (AndroidUtils.isSiteNameEnabled(context) && acct != null) {
            Log.d(TAG, "onPreExecute: from another domain");
            meetSession = new DomainMeetSession(acct.getDomain());
        } else {
            Log.d(TAG, "onPreExecute: from current domain");
            meetSession = new MeetStatusInteractorImpl();
        }
        // Registering comes before the refresh. If a callback counts down before doInBackground
        // waits, await returns at once.
        meetSession.onEvent(meetId, this);
        new EarlyRequestSender() {

            @Override
            protected void doSend() {
                meetSession.onRefresh();
            }
        }.send();
    }

    @Override
    public void onUserJoined() {
        Log.d(TAG, "onUserJoined: ");
        latch.countDown();
    }

    @Override
    public void onUserDeclined() {
        Log.d(TAG, "onUserDeclined: ");
        latch.countDown();
    }

    @Override
    public void onMeetEnded() {
        Log.d(TAG, "onMeetEnded: ");
        latch.countDown();
    }

    @Override
    public void onUserNotJoin(int rsvpStatus, long rsvpUpdatedTime) {
        Log.d(TAG, "onUserNotJoin: rsvpStatus={}, mRsvpUpdatedTime={}, rsvpUpdatedTime={}", rsvpStatus, this.rsvpUpdatedTime, rsvpUpdatedTime);
        // Status 20 releases the wait. Another status releases only when an earlier call stored a
        // different time. For example, (30, 1000) first only stores 1000. Then (30, 1500) differs
        // and calls onError(30), which releases. A repeat of (30, 1000) does nothing.
        if (rsvpStatus == 20) {
            latch.countDown();
        } else {
            if (this.rsvpUpdatedTime != -1 && this.rsvpUpdatedTime != rsvpUpdatedTime) {
                onError(rsvpStatus);
            }
        }
        this.rsvpUpdatedTime = rsvpUpdatedTime;
    }

    @Override
    public void onError(int newStatus) {
        Log.d(TAG, "onRSVPStatusChanged: newStatus={}", newStatus);
        releaseOnStatus(newStatus);
    }

    /**
     * Only 10, 20 and 30 release the latch. Other values leave the wait running until another
     * callback or the timeout.
     */
    private void releaseOnStatus(int status) {
        if (status == 10 || status == 20 || status == 30) {
            latch.countDown();
        }
    }
}
