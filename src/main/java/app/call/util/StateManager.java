/*
 * Holds one process-wide integer state and an optional release callback. getInstance creates the
 * instance on first use with double-checked locking. isActive is true for states 1 and 3. Moving
 * to state 2 drops the callback without calling it, and moving to state 5 calls onReleased once
 * and then drops it. Setting the current state again does nothing.
 */
package app.call.util;

public class StateManager {

    interface Callback {
        void onReleased();
    }

    /**
     * volatile lets the unlocked first check see a fully built instance once another thread has
     * published it.
     */
    private static volatile StateManager mInstance;
    private int mState = 0;
    private Callback mCallback;


    public static StateManager getInstance() {
        if (mInstance == null) {
            synchronized (StateManager.class) {
                if (mInstance == null) {
                    mInstance = new StateManager();
                }
            }
        }
        return mInstance;
    }

    public boolean isActive() {
        return mState == 1 || mState == 3;
    }

    public void setState(int state) {
        if (mState != state) {
            mState = state;
            switch (state) {
                case 2:
                    mCallback = null;
                    break;
                case 5:
                    if (mCallback != null) {
                        mCallback.onReleased();
                        mCallback = null;
                    }
                    break;
            }
        }
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

}
