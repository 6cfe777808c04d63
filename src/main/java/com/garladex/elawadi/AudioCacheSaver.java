package com.garladex.elawadi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheFor) to that file in the
 * app's files and answers SAVED or ERROR with the request's extras (FILENAME). Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(2, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.Constants.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheFor(filename);
        String answer = "ERROR";
        try {
            if (map != null) {
                map.write(this, filename);
                answer = "SAVED";
            }
        } catch (IOException e) {
            // answered as ERROR
        }
        AudioCacheLoader.reply(this, "com.garladex.elawadi.AudioCacheSaver.broadcast." + answer, intent);
    }

    /** The notification that a service started by startForegroundService shows while it works. */
    static android.app.Notification foregroundNotification(android.content.Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                   .setSmallIcon(android.R.drawable.stat_sys_download)
                   .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                   .build();
    }
}
