package com.ralsaria.weihnachten_a;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound while the audio is unzipped, so that the unzip notification goes when the app's task is
 * removed.
 */
public class KillNotificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // The returned binder has no methods of its own.
        return new Binder();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // 777 must match the id under which the unzip notification is posted, or it stays after
        // the task is gone.
        manager.cancel(777);
        stopSelf();
    }
}
