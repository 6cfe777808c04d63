package com.garladex.elawadi;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file itself) and saves that file. Answers SAVED or ERROR
 * with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(3, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.garladex.elawadi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.garladex.elawadi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garladex.elawadi.extra.KEY");
        String path = intent.getStringExtra("com.garladex.elawadi.extra.PATH");
        String answer = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheFor(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
                }
            }
            map.setFileName(key, AudioCacheService.baseName(path));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            answer = "ERROR";
        }
        AudioCacheLoader.reply(this, "com.garladex.elawadi.AudioCacheUpdater.broadcast." + answer, intent);
    }
}
