package com.belrazo.binder.ui.meet;

import app.interactor.Callback;

/**
 * Bridges the property update started in ScheduledMeetListener to the audio meet start. The binder
 * repository is released on both outcomes.
 */
class StartAudioCallCallback implements Callback<Void> {
        final ScheduledMeetListener listener;

        StartAudioCallCallback(ScheduledMeetListener listener) {
            this.listener = listener;
        }

        // failure case
        @Override
        public void onError(int errorCode, String message)
        {
            // On error no meet is started; the repository is released and the caller's start
            // callback is told of the error.
            if (listener.binderRepository != null)
            {
                listener.binderRepository.release();
            }
            if (listener.callback != null)
            {
                listener.callback.onError(errorCode, message);
            }
        }
        
        // start success case
        @Override
        public void onSuccess(Void v) {
            // The meet starts before the repository is released, using the start params already
            // filled in by ScheduledMeetListener.
            listener.meetManager.startMeetWithAudio(listener.startParams, null, false, listener.callback);
            if (listener.binderRepository != null) {
                listener.binderRepository.release();
            }
        }
    }
