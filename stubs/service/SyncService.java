package service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stands in for the client SDK's background sync service (outside code). The in-memory server
 * stand-in syncs in process, so this service is never started; AndroidUtils.isServiceRunning
 * looks for it by name.
 */
public class SyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
