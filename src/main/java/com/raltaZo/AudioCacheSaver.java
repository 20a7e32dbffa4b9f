package com.raltaZo;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app file of that name, then
 * broadcasts SAVED or ERROR. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    // Not the download notification's id, so that leaving the foreground here leaves that one shown.
    static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A service started with startForegroundService must enter the foreground at once. */
    static void startForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.raltaZo.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "ERROR";
        try {
            if (map != null) {
                writeMap(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.raltaZo.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.raltaZo.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(map);
        }
    }
}
