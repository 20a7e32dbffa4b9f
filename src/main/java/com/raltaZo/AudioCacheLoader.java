/*
 * Runs on the IntentService worker thread, one intent at a time. It deserializes the AudioCacheMap
 * in the app file named by the FILENAME extra and registers it with AudioCacheService under that
 * name. It then sends a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The
 * broadcast hands back the filename and the caller's MERGE_AND_DELETE flag unchanged, or false
 * when that flag is absent.
 */
package com.raltaZo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the app file FILENAME into an AudioCacheMap, registers it with AudioCacheService and
 * broadcasts LOADED; FILE_NOT_FOUND when there is no file, ERROR when it can't be read.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.raltaZo.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerMap(filename, readMap(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.raltaZo.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.raltaZo.extra.FILENAME", filename);
        broadcast.putExtra("com.raltaZo.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.raltaZo.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }
}
