package nic.hp.mdm.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Creates the SyncAdapter and hands the sync framework its binder.
 */
public class SyncService extends Service {
    private SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        syncAdapter = new SyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
