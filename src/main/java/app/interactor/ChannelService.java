/*
 * Declares reading and subscribing to live-chat channels plus attaching a listener. Each default
 * method only forwards to an abstract counterpart, so implementers supply four methods and callers
 * may use either name.
 */
package app.interactor;

import java.util.List;

import app.model2.TemplateEntity;

/**
 * The org's live-chat (routing) channels: read once or subscribed, with changes reported to the
 * attached listener.
 */
public interface ChannelService {

    void release();

    void attach(String groupId, ChannelListener listener);

    void retrieveChannels2(ResultCallback<List<TemplateEntity>> callback);

    void subscribe4(ResultCallback<List<TemplateEntity>> callback);

    default void retrieveChannels(ResultCallback<List<TemplateEntity>> callback) {
        retrieveChannels2(callback);
    }

    default void subscribe(ResultCallback<List<TemplateEntity>> callback) {
        subscribe4(callback);
    }

    /**
     * OnChangedListener is a ChannelListener, so it goes to attach unchanged.
     */
    default void init(String groupId, OnChangedListener listener) {
        attach(groupId, listener);
    }

    default void cleanup() {
        release();
    }

    /**
     * Each callback gets the channels of one kind of change.
     */
    interface ChannelListener {
        void onACDChannelCreated(List<TemplateEntity> channels);

        void onACDChannelUpdated(List<TemplateEntity> channels);

        void onACDChannelDeleted(List<TemplateEntity> channels);
    }

    /**
     * Lets a listener implement only the short names; the ACD-named callbacks forward to them.
     */
    interface OnChangedListener extends ChannelListener {
        void onCreated(List<TemplateEntity> channels);

        void onUpdated(List<TemplateEntity> channels);

        void onDeleted(List<TemplateEntity> channels);

        @Override
        default void onACDChannelCreated(List<TemplateEntity> channels) {
            onCreated(channels);
        }

        @Override
        default void onACDChannelUpdated(List<TemplateEntity> channels) {
            onUpdated(channels);
        }

        @Override
        default void onACDChannelDeleted(List<TemplateEntity> channels) {
            onDeleted(channels);
        }
    }
}
