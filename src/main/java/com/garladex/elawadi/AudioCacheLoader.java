package com.garladex.elawadi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files, registers the map under that name with
 * AudioCacheService.registerCache, and answers LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.Constants.EXTRA_FILENAME);
        String answer;
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
            answer = "LOADED";
        } catch (FileNotFoundException e) {
            answer = "FILE_NOT_FOUND";
        } catch (IOException e) {
            answer = "ERROR";
        }
        reply(this, "com.garladex.elawadi.AudioCacheLoader.broadcast." + answer, intent);
    }

    /** Answers a cache-file request by a local broadcast that carries the request's extras. */
    static void reply(Context context, String action, Intent request) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }
}
