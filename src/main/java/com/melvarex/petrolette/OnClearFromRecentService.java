package com.melvarex.petrolette;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Tied to the activity's task; it is used to learn when the user swipes the app away from recents.
 */
public class OnClearFromRecentService extends Service
{
    private IBinder binder;

    public class LocalBinder extends Binder {
        public OnClearFromRecentService getService() {
            return OnClearFromRecentService.this;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The binder is created once per service instance and returned for every bind.
        binder = new LocalBinder();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        //Lorsque l'utilisateur ferme l'application depuis les "récents" d'Android, on se base sur la méthode onTaskRemoved pour faire un nettoyage des ressources
        //pour cela, on appelle cleanupResources de GenericMagDataHolder :
        GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
        // The shared holder is checked for null before cleanup runs.
        if (dataHolder != null)
            dataHolder.cleanupResources();

        // Stops the started service after cleanup.
        stopSelf();

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // After being killed, the service is not recreated until the activity binds again.
        return START_NOT_STICKY;
    }
}
