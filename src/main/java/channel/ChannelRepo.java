/*
 * Wraps a lazily created channel service so callers can fetch the channel list synchronously and
 * route change events to a presenter. ensureService creates the service on first use, and close
 * cleans it up and clears the field so the next call creates a fresh one. getChannels turns the
 * service's asynchronous callback into a blocking call with a short timeout. setChangeListener
 * either registers a forwarding listener and subscribes, or cleans the service up when given null.
 */
package channel;

import presenter.BasePresenter;

import app.core.InteractorFactory;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.model2.TemplateEntity;

import app.interactor.ChannelService;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;

public class ChannelRepo {

    /**
     * Null until ensureService runs, and null again after close; every public method calls
     * ensureService before using it.
     */
    private ChannelService channelService;

    private void ensureService() {
        if (channelService == null) {
            channelService = InteractorFactory.getInstance().createChatInteractor();
        }
    }

    public void close() {
        if (channelService != null) {
            channelService.cleanup();
            channelService = null;
        }
    }

    public List<TemplateEntity> getChannels() {
        ensureService();

        // One count, released by whichever callback fires first; the AtomicReference carries the
        // list from the callback thread back to the waiting caller.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<List<TemplateEntity>> result = new AtomicReference<>();

        channelService.retrieveChannels(new ResultCallback<List<TemplateEntity>>() {

            @Override
            public void onCompleted(List<TemplateEntity> val) {
                result.set(val);
                latch.countDown();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // On error the caller gets an empty list rather than null.
                result.set(new ArrayList<>());
                latch.countDown();
            }
        });

        try {
            // Waits at most 500 ms; if neither callback has fired by then, await is false, result
            // is still unset and the method returns null.
            boolean await = latch.await(500, TimeUnit.MILLISECONDS);
            Log.d("MEPACDChannelRepo", "await={}", await);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so code higher up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }

        Log.i("MEPACDChannelRepo", "getList: {}", result.get());

        return result.get();
    }

    public void setChangeListener(BasePresenter<TemplateEntity> listener) {
        Log.i("MEPACDChannelRepo", "setOnChangedListener: {}", listener);
        ensureService();

        if (listener != null) {
            // The service is initialized with the current org id and the forwarding listener
            // before subscribe is called, so the listener is in place when events start arriving.
            channelService.init(MyProfileInteractorImpl.getInstance().getOrgId(), new ChannelService.OnChangedListener() {
                @Override
                public void onCreated(List<TemplateEntity> channels) {
                    if (listener != null) {
                        listener.onItemsCreated(channels);

                    }
                }

                @Override
                public void onUpdated(List<TemplateEntity> channels) {
                    if (listener != null) {
                        listener.onItemsUpdated(channels);
                    }
                }

                @Override
                public void onDeleted(List<TemplateEntity> channels) {
                    if (listener != null) {
                        listener.onItemsDeleted(channels);
                    }
                }

            });
            channelService.subscribe(null);
        } else {
            // A null listener only cleans the service up; the field keeps its reference, so a
            // later ensureService reuses this instance instead of creating a new one.
            channelService.cleanup();
        }
    }
}
