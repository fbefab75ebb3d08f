/*
 * Runs a subclass's doSend once the network is reachable. If MepCoreManager already reports a
 * connection, doSend runs at once. Otherwise the listener waits for a connected event while a
 * main-looper timer counts down. Whichever comes first unregisters the listener: a connection
 * cancels the timer and sends, and the timer calls onTimeout without sending.
 */
package app.call.util;

import android.os.Handler;
import android.os.Looper;

import app.workspace.MepCoreManager;

import com.belrazo.util.Log;

public abstract class EarlyRequestSender {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MepCoreManager networkState = MepCoreManager.getInstance();
    private final int delayMillis;
    /**
     * Registered only while a send is pending. Disconnected events are ignored, so only a
     * connected event ends the wait.
     */
    private final MepCoreManager.AvailabilityListener networkListener = new MepCoreManager.AvailabilityListener() {
        @Override
        public void onAvailabilityChanged(boolean connected) {
            Log.d("EarlyRequestSender", "onNetworkStateChanged, connected={}", connected);
            if (connected) {
                // Cancels the timeout so onTimeout does not also run after the send.
                handler.removeCallbacks(timeoutTask);
                // Unregistering before doSend keeps a later connectivity change from starting a
                // second send.
                networkState.removeAvailabilityListener(networkListener);
                doSend();
            }
        }
    };

    /**
     * Posted to the main looper with delayMillis. Removing the listener here means a connection
     * arriving after the timeout no longer triggers doSend.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Log.i("EarlyRequestSender", "onTimeout()");
            networkState.removeAvailabilityListener(networkListener);
            onTimeout();
        }
    };


    public EarlyRequestSender() {
        // Waits 5000 ms for a connection before giving up.
        this(5000);
    }

    private EarlyRequestSender(int delay) {
        delayMillis = delay;
    }

    public void send() {
        if (networkState.isConnected()) {
            doSend();
        } else {
            networkState.addAvailabilityListener(networkListener);
            handler.postDelayed(timeoutTask, delayMillis);
        }
    }

    protected abstract void doSend();

    /**
     * Does nothing by default. Subclasses override it to react when no connection arrived within
     * the delay.
     */
    public void onTimeout() {
    }
}
