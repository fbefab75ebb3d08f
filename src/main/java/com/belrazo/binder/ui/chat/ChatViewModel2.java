package com.belrazo.binder.ui.chat;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.model2.Board;

/**
 * State of one chat shared by the fragments of its activity: the list position, the progress of
 * the status action (0 idle, 100 running, 200 done), the service-request status of the board
 * (10 waiting, 20 closed) and its time, whether the status can be acted on, and the mute state.
 */
public class ChatViewModel2 extends ViewModel {
    private final Board board;
    private final MutableLiveData<Integer> progressState = new MutableLiveData<>(0);
    private final MutableLiveData<Integer> position = new MutableLiveData<>(0);
    private final MutableLiveData<Boolean> muted = new MutableLiveData<>(false);
    private boolean checkable;
    private int status;
    private long statusTime;

    public ChatViewModel2(Board board) {
        this.board = board;
    }

    public static ChatViewModel2 create(Board board) {
        return new ChatViewModel2(board);
    }

    public static ChatViewModel2 createRepository(Board board) {
        return create(board);
    }

    public static ChatViewModel2 createSource(Board board) {
        return create(board);
    }

    public void init() {
        load();
    }

    /** Reads the status of the board again. */
    public void load() {
        if (board == null) {
            return;
        }
        status = (int) board.getAcdSrStatus();
        statusTime = board.getUpdatedTime();
    }

    public Board getBoard() {
        return board;
    }

    public MutableLiveData<Integer> getProgressState() {
        return progressState;
    }

    public MutableLiveData<Integer> getPosition() {
        return position;
    }

    public MutableLiveData<Boolean> getMuted() {
        return muted;
    }

    public void setMuted(boolean isMuted) {
        muted.setValue(isMuted);
    }

    public int getStatus() {
        return status;
    }

    public long getStatusTime() {
        return statusTime;
    }

    public boolean isActionable() {
        return checkable;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }
}
