package com.garladex.elawadi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheFor) to that file in the
 * app's files and answers SAVED or ERROR with FILENAME. Started as a foreground service.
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
            answer = "ERROR";
        }
        Intent reply = new Intent("com.garladex.elawadi.AudioCacheSaver.broadcast." + answer);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.Constants.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The notification that a service started by startForegroundService shows while it works. */
    static android.app.Notification foregroundNotification(android.content.Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                   .setSmallIcon(android.R.drawable.stat_sys_download)
                   .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                   .build();
    }
}
