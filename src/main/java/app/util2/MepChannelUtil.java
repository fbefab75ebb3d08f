/*
 * Looks up a channel template synchronously. It starts an asynchronous channel query for the
 * current org and blocks up to 500 ms on a latch for the callback. It then scans the list for a
 * sequence equal to the given id.
 */
package app.util2;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.interactor.ACDChannelListInteractor;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.TemplateEntity;

public class MepChannelUtil {

    public static TemplateEntity findChannelById(long channelId) {
        ACDChannelListInteractor channelInteractor = new ACDChannelListInteractor();
        channelInteractor.attach(MyProfileInteractorImpl.getInstance().getOrgId(), null);
        // The latch and AtomicReference hand the list from the callback back to this thread,
        // whichever thread the callback runs on.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<List<TemplateEntity>> channelsRef = new AtomicReference<>();
        channelInteractor.retrieveChannels2(new ResultCallback<List<TemplateEntity>>() {
            @Override
            public void onSuccess(List<TemplateEntity> list) {
                channelsRef.set(list);
                latch.countDown();
            }

            @Override
            public void onError(int code, String error) {
                // An error stores an empty list, so the scan finds nothing and the method returns
                // null.
                channelsRef.set(new ArrayList<>());
                latch.countDown();
            }
        });
        try {
            // A timeout is not treated as an error: the reference is then still null and the
            // method returns null.
            latch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e("MEPChannelUtil","Interrupted!");
            // Restores the interrupt flag that the exception cleared, so callers can still see it.
            Thread.currentThread().interrupt();
        }
        List<TemplateEntity> channels = channelsRef.get();
        if (channels != null) {
            for (TemplateEntity channel: channels) {
                if (channel.getSequence() == channelId) {
                    return channel;
                }
            }
        }
        return null;
    }
}
