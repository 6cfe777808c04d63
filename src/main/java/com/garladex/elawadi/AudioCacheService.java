/*
 * Runs an Android service that keeps one in-memory audio cache map selected under currentName,
 * downloads audio files into it and persists it through helper services. Downloads, loads, saves
 * and per-file updates are handed to FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater by start intents. Their results come back as local broadcasts to the four
 * inner receivers registered in onCreate. Those receivers update the map, the pending-URL set and
 * the active-download counter, then rebroadcast results under the AudioCache broadcast actions. A
 * static registry maps cache filenames to maps, so a map can be found by name across selection
 * changes. The service stays in the foreground while downloads are counted, and when the count
 * returns to zero it saves the map if it changed since the last save.
 */
package com.garladex.elawadi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheCallbacks by delegating to the current map. While cache is null, as it is
 * after onDestroy, those calls return false, an empty string or CacheItem.empty() instead.
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks {

        /**
         * Static, so it outlives any one service instance. registerCache creates it lazily, and it
         * is keyed by cache filename; null or empty names are never stored.
         */
        private static Map<String, AudioCacheMap> cacheMaps = null;

        /**
         * Handles replies from AudioCacheSaver. Only a reply whose filename matches saverFilename,
         * the save in flight, is acted on; replies for other names are ignored. A matching reply
         * clears saverFilename, so startSaving no longer refuses that name, and then starts any
         * non-empty queuedName.
         */
        public class AudioCacheSaverReceiver extends BroadcastReceiver {
                @Override
                public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if ("com.garladex.elawadi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                                String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
			        if (filename != null && filename.equals(saverFilename)) {
					// Recording the save time makes hasChanged false until a later change bumps
					// changeTime. For example, changeTime 1000 and saveTime 1200 leave nothing to
					// save.
					saveTime = System.currentTimeMillis();
					broadcastSaved(filename);
				        saverFilename = "";
					// A queued load is started only once the save has ended. startLoading clears
					// queuedName itself. Clearing it again here also covers the case where
					// startLoading returned early because that name was already loading.
					if (queuedName != null && queuedName.length() > 0) {
					        startLoading(queuedName);
						queuedName = "";
					}
				}
				return;
			}
			// A cancelled save is reported much like a finished one, but saveTime is left alone,
			// so hasChanged still reports the unsaved changes.
			if ("com.garladex.elawadi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                                String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
			        if (filename != null && filename.equals(saverFilename)) {
				        broadcastCancelled(filename);
				        saverFilename = "";
					if (queuedName != null && queuedName.length() > 0) {
					        startLoading(queuedName);
						queuedName = "";
					}
				}

				return;
			}
			if ("com.garladex.elawadi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                                String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
			        if (filename != null && filename.equals(saverFilename)) {
				        // A save error is broadcast without naming the file, since broadcastError
				        // sends an empty EXTRA_FILE.
				        broadcastError();
				        saverFilename = "";
					if (queuedName != null && queuedName.length() > 0) {
					        startLoading(queuedName);
						queuedName = "";
					}
				}
                        }
                }
        }

        /**
         * For a LOADED reply with MERGE_AND_DELETE, the loaded map takes in the current entries
         * and becomes the cache under currentName. The loaded file is then deleted and forgotten.
         * A plain LOADED reply for currentName, or for the load in flight while no cache is
         * selected, just selects it.
         */
        public class AudioCacheLoaderReceiver extends BroadcastReceiver {

                @Override
                public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        // The loaded filename must be non-empty. A LOADED reply that matches
                        // neither branch below is dropped, for example one for a name other than
                        // currentName while a cache is selected.
                        if ("com.garladex.elawadi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                                String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.garladex.elawadi.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
					        // A MERGE_AND_DELETE reply for the current name does nothing, because
					        // the current file would be merged into itself.
					        if (!filename.equals(currentName)) {
						        // The map to merge is taken from the static registry. When no map
						        // is registered under filename, the reply is dropped.
						        AudioCacheMap loadedMap = getCacheFor(filename);
						        if (loadedMap != null) {
								if (loadedMap != null) {
								        loadedMap.deleteListener = deleteListener;
								        loadedMap.statusListener = statusListener;
								        if (loadedMap != cache && cache != null) {
									        loadedMap.merge(cache);
									}
									cache = loadedMap;
									// Registering again under currentName makes
									// getCacheFor(currentName) return the merged map instead of
									// the old one.
									registerCache(currentName, cache);
								}

								// the merged cache file is no longer needed
								File file = getFileStreamPath(filename);
								// The path is copied into a final local for the deletion task. The
								// task's success flag is ignored.
								final String loadedPath = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onFinished(boolean success) {
										}
									}).execute( new String[] { loadedPath } );
								}
								// After marking, wasNotFound(filename) returns true. Removing the
								// entry from the registry stops getCacheFor from handing out the
								// merged map under its old name.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}

								// Bumping changeTime makes the next saveIfChanged write the merged
								// map under currentName.
								changeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
								return;
							}
						}
	                                } else if (filename.equals(currentName) ||
					           (currentName.length() == 0 && filename.equals(loaderFilename))) {
					        // With no cache selected yet, the load in flight becomes the current
					        // cache. save=true merges the in-memory entries into the loaded map when
					        // the two differ. loaderFilename is cleared only on this path.
					        selectCache(filename, true);
					        // A load queued for this same name is dropped, since that file has
					        // just arrived.
					        if (filename.equals(queuedName)) {
							queuedName = "";
					        }
					        changeTime = System.currentTimeMillis();
					        broadcastLoaded(filename);
						loaderFilename = "";
					}
				}
				return;
			}
			if ("com.garladex.elawadi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                                String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
			        // Only the load in flight is reported. Clearing loaderFilename lets
			        // startLoading accept the same name again.
			        if (filename != null && filename.equals(loaderFilename)) {
				        broadcastCancelled(filename);
				        loaderFilename = "";
				}

				return;
			}
			if ("com.garladex.elawadi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                                String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.garladex.elawadi.extra.MERGE_AND_DELETE", false);
				// A merge source that no longer exists is only marked not found. No error is
				// shown, and loaderFilename is left untouched.
				if (mergeAndDelete) {
				        markNotFound(AudioCacheService.this, filename);
					return;
				}
			        if (filename != null && filename.equals(loaderFilename)) {
				        broadcastError();
					loaderFilename = "";
				}

				return;
			}
			if ("com.garladex.elawadi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                                String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.garladex.elawadi.extra.MERGE_AND_DELETE", false);
				// Errors for merge sources are silent; only the load in flight produces an error
				// broadcast.
				if (!mergeAndDelete && filename != null && filename.equals(loaderFilename)) {
				        broadcastError();
					loaderFilename = "";
				}
			}
		}
        }

        /**
         * Handles AudioCacheUpdater replies. On SAVED, a key not in pendingUrls still gets a
         * DOWNLOADED broadcast but leaves activeDownloads alone. CANCELLED and ERROR act only on
         * pending keys.
         */
        public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
                @Override
                public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if ("com.garladex.elawadi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                                String key = intent.getStringExtra("com.garladex.elawadi.extra.KEY");
				if (key != null && key.length() > 0) {
				        String path = intent.getStringExtra("com.garladex.elawadi.extra.PATH");
				        boolean autoplay = intent.getBooleanExtra(Constants.EXTRA_AUTOPLAY, false);
					if (autoplay) {
						// The play intent is sent before any bookkeeping. If its creator cancelled
						// it, CanceledException is swallowed and processing goes on.
						PendingIntent playPendingIntent = (PendingIntent) intent.getParcelableExtra(Constants.EXTRA_AUTOPLAY_INTENT);
						if (playPendingIntent != null) {
							try {
								playPendingIntent.send();
							} catch (android.app.PendingIntent.CanceledException e) {
							}
						}
					}
					if (isPending(key)) {
					        if (pendingUrls != null) {
					                pendingUrls.remove(key);
								// pendingUrls is reset to null once empty, and isPending and
								// addPending treat null as the empty set.
								if (pendingUrls.isEmpty()) {
						                pendingUrls = null;
								}
					        }
						broadcastDownloaded(key, path);
						// Each ended pending download releases one slot taken by showForeground.
						// For example, with two downloads running, the first reply takes the count
						// from 2 to 1 and the service stays in the foreground. The second reply
						// takes it to 0: the count is clamped so extra replies cannot drive it
						// negative, unsaved changes are written and the notification is removed.
						activeDownloads--;
						if (activeDownloads <= 0) {
						        activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
					        broadcastDownloaded(key, path);
					}
                                }
				return;
			}
			if ("com.garladex.elawadi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                                String key = intent.getStringExtra("com.garladex.elawadi.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
				        if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
				        }
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}

                        }
			if ("com.garladex.elawadi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                                String key = intent.getStringExtra("com.garladex.elawadi.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
				        if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
				        }
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}

                        }
                }
        }

        /**
         * Handles FileDownloader broadcasts. orig is the cache filename that download() sent with
         * the request. A result is applied to the in-memory map when orig is still current or when
         * the map already holds the URL. When orig is current, the URL counts as pending even if
         * pendingUrls no longer has it, so its foreground slot is still released.
         */
        public class FileDownloaderReceiver extends BroadcastReceiver {
                @Override
                public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
			String orig = intent.getStringExtra("com.garladex.elawadi.extra.AUDIO_CACHE_FILENAME");
			// Computed once for every action; a null orig never counts as current.
			boolean origIsCurrent = orig != null && orig.equals(currentName);
			if ("com.garladex.elawadi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                                String fromUrl = intent.getStringExtra(Constants.EXTRA_FROM_URI);
				if (fromUrl != null && fromUrl.length() > 0) {
					if (origIsCurrent || cache.contains(fromUrl)) {
						String toPath = intent.getStringExtra(Constants.EXTRA_TO_PATH);
						cache.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
                                		// Adding the URL here makes the later DOWNLOADED,
                                		// CANCELLED and ERROR replies for it treat it as pending.
                                		addPending(fromUrl);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction(Constants.BROADCAST_DOWNLOADING);
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra(Constants.EXTRA_FROM_URI, fromUrl);
						downloadingIntent.putExtra(Constants.EXTRA_TO_PATH, toPath);
						localBroadcastManager.sendBroadcast(downloadingIntent);
					}
				}
                        }
			if ("com.garladex.elawadi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                                String fromUrl = intent.getStringExtra(Constants.EXTRA_FROM_URI);
				if (fromUrl != null && fromUrl.length() > 0) {
					if (origIsCurrent || cache.contains(fromUrl)) {
						String toPath = intent.getStringExtra(Constants.EXTRA_TO_PATH);
						cache.setDownloaded(fromUrl, true);
						cache.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(Constants.EXTRA_AUTOPLAY, false);
						if (autoplay) {
							PendingIntent playPendingIntent = (PendingIntent) intent.getParcelableExtra(Constants.EXTRA_AUTOPLAY_INTENT);
							if (playPendingIntent != null) {
								try {
									playPendingIntent.send();
								} catch (android.app.PendingIntent.CanceledException e) {
								}
							}
						}
						// pending is read before the URL is removed from pendingUrls just below.
						// With the two steps swapped, isPending would always return false here.
						boolean pending = origIsCurrent || isPending(fromUrl);
						if (pendingUrls != null) {
							pendingUrls.remove(fromUrl);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(fromUrl, toPath);
						if (pending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					if (origIsCurrent) {
						return;
					}
					// the download belongs to another cache file, so update that file instead
					String toPath = intent.getStringExtra(Constants.EXTRA_TO_PATH);
					// Forwarding needs a non-empty orig, URL and path; if any is missing, the
					// other file is left unchanged.
					if (orig != null && !orig.isEmpty() &&
						fromUrl != null && !fromUrl.isEmpty() &&
						toPath != null && !toPath.isEmpty()) {
					        Intent updaterIntent = new Intent("com.garladex.elawadi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
						        // The downloader's extras are copied first so that autoplay and
						        // its PendingIntent go on to the updater. The extras put
						        // afterwards replace any copied values with the same keys.
						        updaterIntent.putExtras(intent.getExtras());
						}
						updaterIntent.putExtra("com.garladex.elawadi.extra.AUDIO_CACHE_FILENAME", orig); 
						updaterIntent.putExtra("com.garladex.elawadi.extra.KEY", fromUrl);
						updaterIntent.putExtra("com.garladex.elawadi.extra.PATH", toPath);
						// startForegroundService is used, so on Android O and later the updater
						// must call startForeground shortly after it starts.
						android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
				return;
			}
			if ("com.garladex.elawadi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                                String fromUrl = intent.getStringExtra(Constants.EXTRA_FROM_URI);
				if (fromUrl != null && fromUrl.length() > 0) {
					if (origIsCurrent || cache.contains(fromUrl)) {
						// The bar is drawn as progress over total. For example, totalBytes
						// 4,000,000 and progressBytes 1,000,000 draw it a quarter full.
						long progressBytes = intent.getLongExtra("com.garladex.elawadi.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.garladex.elawadi.extra.TOTAL_BYTES", 0L);
						String toPath = intent.getStringExtra(Constants.EXTRA_TO_PATH);
						// Only the base name is shown, so "/x/audio_cache/track.mp3" appears as
						// "track.mp3".
						String progressMessage = toPath != null ? baseName(toPath) : "";
						Notification notification = getNotificationBuilder()
								.setContentText(progressMessage)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						// Using the same id as startForeground updates the foreground notification
						// in place rather than posting a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}
			if ("com.garladex.elawadi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                                String fromUrl = intent.getStringExtra(Constants.EXTRA_FROM_URI);
				if (fromUrl != null && fromUrl.length() > 0) {
					if (origIsCurrent || cache.contains(fromUrl)) {
						cache.setStatus(fromUrl, CacheItem.Status.CANCELLED);
						boolean pending = origIsCurrent || isPending(fromUrl);
						if (pending) {
							if (pendingUrls != null) {
								pendingUrls.remove(fromUrl);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
			if ("com.garladex.elawadi.FileDownloader.broadcast.ERROR".equals(action)) {
                                String fromUrl = intent.getStringExtra(Constants.EXTRA_FROM_URI);
				if (fromUrl != null && fromUrl.length() > 0) {
					if (origIsCurrent || cache.contains(fromUrl)) {
						cache.setStatus(fromUrl, CacheItem.Status.ERROR);
						// A message from the downloader is sent in EXTRA_FILE, the slot that
						// broadcastError leaves empty. Without a message, the generic empty error
						// is sent instead.
						String errorMessage = intent.getStringExtra(Constants.EXTRA_ERROR_MESSAGE);
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(Constants.BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(Constants.EXTRA_FILE, errorMessage);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						boolean pending = origIsCurrent || isPending(fromUrl);
						if (pending) {
							if (pendingUrls != null) {
								pendingUrls.remove(fromUrl);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
                        }
                }
        }

        private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in flight, or empty. startSaving refuses a second save of this name while
	 * it is set.
	 */
	private String saverFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the load in flight, or empty. startLoading refuses this name again, and loader
	 * CANCELLED, ERROR and plain FILE_NOT_FOUND replies for other names are ignored.
	 */
	String loaderFilename;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * URLs with a download in progress. It is null rather than empty whenever nothing is pending.
	 */
	private Set<String> pendingUrls;
	/**
	 * Wall-clock time of the last completed save, which hasChanged compares with changeTime.
	 */
	private long saveTime;
	/**
	 * Wall-clock time of the last status change, merge or load. A value greater than saveTime
	 * means there are unsaved changes.
	 */
	private long changeTime;
	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and shared by all the notifications this service posts,
	 * so each caller sets its own content text.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Downloads holding the foreground. showForeground raises it, and each ended, cancelled or
	 * failed pending download lowers it; it is never left below zero.
	 */
	private int activeDownloads;

	android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Name of the cache file the current map belongs to, empty until one is selected. It is sent
	 * with each download request so that replies can be matched to the cache that asked.
	 */
	String currentName = "";

        /**
         * Name of a cache to load once the running save ends; empty when nothing is queued.
         */
        private String queuedName = "";

	/**
	 * Turns the map's deletion results into DELETED broadcasts, or into an error carrying the
	 * localized "unable to delete" text with the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
	        @Override
		public final void onDeleted(String fromUrl, String path, boolean success) {
		        if (success) {
			        broadcastDeleted(fromUrl, path);
			} else {
			        broadcastErrorFor(fromUrl, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

        /**
         * Starts as an unnamed map. onCreate attaches the status listener and replaces the map if
         * it is null or AudioCacheMap.EMPTY.
         */
        AudioCacheMap cache = new AudioCacheMap(Constants.MAX_SIZE, deleteListener);

	private AudioCacheCallbacks.StatusListener listener;
	/**
	 * Each status change of the current map bumps changeTime, so the next saveIfChanged writes it.
	 * It also rebroadcasts the status name with the URL and forwards the change to listener when
	 * one is set.
	 */
	private AudioCacheCallbacks.StatusListener statusListener = new AudioCacheCallbacks.StatusListener() {
	        @Override
		public final void onStatusChanged(String fromUrl, CacheItem.Status status) {
			changeTime = System.currentTimeMillis();
			Intent statusIntent = new Intent();
			statusIntent.setAction(Constants.BROADCAST_STATUS_CHANGE);
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra(Constants.EXTRA_STATUS, status.name());
			statusIntent.putExtra(Constants.EXTRA_FILE, fromUrl);
			localBroadcastManager.sendBroadcast(statusIntent);
			if (listener != null) {
			        listener.onStatusChanged(fromUrl, status);
			}
		}
        };

	/**
	 * Exposes the private MAX_SIZE of the nested Constants class, the capacity given to every map
	 * created here.
	 */
	static int getMaxSize() {
		return Constants.MAX_SIZE;
	}

        /**
         * Each call must be matched by one decrement in a receiver. Calling startForeground again
         * with the same id only updates the notification.
         */
        private void showForeground(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

        /**
         * Returns the part after the last '/', or after the last '\' only when there is no '/'.
         * For example, "/a/b/c.mp3" gives "c.mp3", "C:\x\y.mp3" gives "y.mp3", a name with neither
         * separator is returned as is, and null gives "".
         */
        static String baseName(String path) {
		if (path == null) {
			return "";
		}
		int pos = path.lastIndexOf('/');
		if (pos < 0) {
			pos = path.lastIndexOf('\\');
		}
		return pos >= 0 ? path.substring(pos + 1) : path;
	}

        /**
         * Null or empty names are ignored, and a null map removes the entry. For example,
         * registerCache("a", null) makes getCacheFor("a") return null.
         */
        public static void registerCache(String filename, AudioCacheMap cache) {
	        if (filename != null && filename.length() > 0) {
		        if (cacheMaps == null) {
			        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(filename, cache);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * filename must not be null, since length() is called on it. Reads the flag that markNotFound
	 * writes in the private preferences file "AudioCacheService"; an empty or never-marked name
	 * gives false.
	 */
	static boolean wasNotFound(Context context, String filename) {
		if (filename.length() > 0) {	
                        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                        if (preferences != null) {
                                return preferences.getBoolean("notfound_" + filename, false);
			}
		}
		return false;
	}

	/**
	 * apply() writes to disk in the background but updates the in-memory preferences at once, so
	 * wasNotFound reads true right after this call.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {	
                        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                        if (preferences != null) {
                                SharedPreferences.Editor editor = preferences.edit();
                                if (editor != null) {
                                        editor.putBoolean("notfound_" + filename, true);
                                        editor.apply();
                                }
			}
		}
	}

	private boolean hasChanged() {
		// For example, changeTime 2000 and saveTime 1500 give true, and equal times give false.
		return changeTime > saveTime;
	}
	
	/**
	 * Saves under currentName. With no cache selected the name is empty, so startSaving does
	 * nothing.
	 */
	private void saveIfChanged() {
	        if (hasChanged()) {
			startSaving(currentName, cache);
		}
	}

	/**
	 * Only one load per name runs at a time, so a name equal to loaderFilename is refused.
	 * loaderFilename becomes this name, and the loader receiver matches replies against it.
	 */
	private void startLoading(String filename) {
		if (filename == null || filename.length() <= 0 || filename.equals(loaderFilename)) {
		    return;
		}
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(Constants.EXTRA_FILENAME, filename);
                loaderFilename = filename;
	        startService(intent);
		if (filename.equals(queuedName)) {
		        queuedName = "";
		}
	}

	/**
	 * Refuses a second save of the name already being saved. Registering the map makes
	 * getCacheFor(filename) return it from now on. startForegroundService lets the saver start
	 * from the background on Android O and later, where it must then call startForeground.
	 */
	void startSaving(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0 || map == null || filename.equals(saverFilename)) {
		    return;
		}
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, map);
                intent.putExtra(Constants.EXTRA_FILENAME, filename);
                saverFilename = filename;
                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
	}

        private NotificationCompat.Builder getNotificationBuilder() {
                // The builder is created once and reused. Callers change its content text and
                // progress before building, so the last values set stay on it.
                if (notificationBuilder == null) {
                        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                                .setContentTitle(getString(R.string.status_downloading))
                                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .setTicker("")
                                .setOnlyAlertOnce(true)
                                .setOngoing(true)
                                .setShowWhen(false);
                }
                return notificationBuilder;
        }

	private void addPending(String url) {
		if (pendingUrls == null) {
		        pendingUrls = new android.support.v4.util.ArraySet<String>();
		}
		pendingUrls.add(url);
	}

	final boolean isPending(String url) {
		// Returns false for a null url or when nothing is pending.
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

	public static AudioCacheMap getCacheFor(String filename) {
	        // Returns null for a null or empty name, before any map has been registered, or for an
	        // unknown name.
	        return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder holding this service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		File filesDir = getExternalFilesDir(null);
		// Cache files go under "audio_cache" in the app's external files directory, or in internal
		// storage when that is unavailable. The path is stored in a static field of AudioCacheMap.
		AudioCacheMap.directory = new File(filesDir != null ? filesDir : getFilesDir(), "audio_cache").getPath();
		// download and deleteCached both check ConnectivityChecker.isConnected, and it is given
		// the application context here.
		ConnectivityChecker.context = getApplicationContext();
	        notificationManager = (NotificationManager) getSystemService(
            		Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. Low importance and no lights,
		// vibration, badge or lockscreen content keep the progress notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel =
				new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
            		notificationChannel.enableLights(false);
            		notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
                // A map left null by an earlier onDestroy, or the shared EMPTY map, is replaced by
                // a fresh map of MAX_SIZE.
                if (cache == null || cache == AudioCacheMap.EMPTY) {
                        cache = new AudioCacheMap(Constants.MAX_SIZE, deleteListener);
                }
                cache.statusListener = statusListener;
                // Each receiver is registered only if it is not already present. The saver and
                // loader in-flight names are reset along with their receivers.
                if (downloaderReceiver == null) {
                        IntentFilter intentFilter = new IntentFilter("com.garladex.elawadi.FileDownloader.broadcast.DOWNLOADED");
                        intentFilter.addAction("com.garladex.elawadi.FileDownloader.broadcast.DOWNLOADING");
                        intentFilter.addAction("com.garladex.elawadi.FileDownloader.broadcast.PROGRESS");
                        intentFilter.addAction("com.garladex.elawadi.FileDownloader.broadcast.CANCELLED");
                        intentFilter.addAction("com.garladex.elawadi.FileDownloader.broadcast.ERROR");
                        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                        downloaderReceiver = new FileDownloaderReceiver();
                        if (downloaderReceiver != null) {
                                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
                        }
                }
		if (saverReceiver == null) {
                        IntentFilter intentFilter = new IntentFilter("com.garladex.elawadi.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.garladex.elawadi.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.garladex.elawadi.AudioCacheSaver.broadcast.ERROR");
                        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                        saverReceiver = new AudioCacheSaverReceiver();
                        if (saverReceiver != null) {
                                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				saverFilename = "";
			}
		}
		if (loaderReceiver == null) {
                        IntentFilter intentFilter = new IntentFilter("com.garladex.elawadi.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.garladex.elawadi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.garladex.elawadi.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.garladex.elawadi.AudioCacheLoader.broadcast.ERROR");
                        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                        loaderReceiver = new AudioCacheLoaderReceiver();
                        if (loaderReceiver != null) {
                                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loaderFilename = "";
			}
		}
		if (updaterReceiver == null) {
                        IntentFilter intentFilter = new IntentFilter("com.garladex.elawadi.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.garladex.elawadi.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.garladex.elawadi.AudioCacheUpdater.broadcast.ERROR");
                        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                        updaterReceiver = new AudioCacheUpdaterReceiver();
                        if (updaterReceiver != null) {
                                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
                if (downloaderReceiver != null) {
		        localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
                if (saverReceiver != null) {
		        localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saverFilename = "";
		}
                if (loaderReceiver != null) {
		        localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loaderFilename = "";
		}
		if (updaterReceiver != null) {
		        localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Receivers are removed first, then pending changes are saved while cache still holds the
		// map. startSaving registers the map in the static registry, so it stays reachable by name
		// after cache is cleared.
		saveIfChanged();
		if (cache != null) {
		        // Listeners are detached so that the map, which may live on in the registry, no
		        // longer calls into this service.
		        cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all of them
		// had unbound.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

                // The intent and its action must be non-null, since equals is called on the
                // action.
                String action = intent.getAction();

		// START only brings the service up, and SET_ITEM likewise does nothing further.
		if (action.equals(Constants.ACTION_START)) {
	        } else if (action.equals(Constants.ACTION_SAVE_CACHE)) {
                        String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
			// Without a filename, the current cache's name is used. If that is empty too,
			// startSaving finds no name and does nothing.
			if ((filename == null || filename.length() == 0) && currentName != null && currentName.length() > 0) {
			        filename = currentName;
                        }
			// With ONLY_IF_CHANGED set, the save runs only when changeTime is later than saveTime;
			// otherwise it always runs.
			if (intent.getBooleanExtra(Constants.EXTRA_ONLY_IF_CHANGED, false) == false || hasChanged()) {
			        saveCache(filename);
			}
		} else if (action.equals(Constants.ACTION_LOAD_CACHE)) {
                        String filename = intent.getStringExtra(Constants.EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentName != null && currentName.length() > 0) {
			        filename = currentName;
                        }
			// startLoading ignores an empty name and a name that is already loading.
			startLoading(filename);
		} else if (action.equals(Constants.ACTION_SET_ITEM)) {

		} else if (action.equals(Constants.ACTION_DOWNLOAD)) {
			String url = intent.getStringExtra(Constants.EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(Constants.EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(Constants.EXTRA_AUTOPLAY, false);
			PendingIntent playPendingIntent = (PendingIntent) intent.getParcelableExtra(Constants.EXTRA_AUTOPLAY_INTENT);
			download(url, overwrite, autoplay, playPendingIntent);
		} else if (action.equals(Constants.ACTION_DELETE)) {
			String url = intent.getStringExtra(Constants.EXTRA_FROM_URI);
			// The result of deleteCached is dropped here. The outcome arrives later as DELETED or
			// ERROR broadcasts, or as a status change.
			deleteCached(url);
		}
		
		// With START_NOT_STICKY, the system does not restart the service after killing it unless
		// start intents are still waiting to be delivered.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Each broadcast method here sends in-process only, through LocalBroadcastManager, and adds
	 * CATEGORY_DEFAULT.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(Constants.BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Constants.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Constants.BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Constants.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String url, String path) {
		Intent intent = new Intent();
		intent.setAction(Constants.BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Constants.EXTRA_FROM_URI, url);
		intent.putExtra(Constants.EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent instead of DOWNLOADED when download finds the file already on disk and starts nothing.
	 */
	private void broadcastAlreadyInCache(String url, String path) {
		Intent intent = new Intent();
		intent.setAction(Constants.BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Constants.EXTRA_FROM_URI, url);
		intent.putExtra(Constants.EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(Constants.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_FILE is empty here, unlike broadcastErrorFor, which names the URL and adds a
		// message.
		intent.putExtra(Constants.EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorFor(String url, String message) {
		Intent intent = new Intent();
		intent.setAction(Constants.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Constants.EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(Constants.EXTRA_FILE, url);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(Constants.BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Constants.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String url, String path) {
		Intent intent = new Intent();
		intent.setAction(Constants.BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Constants.EXTRA_FROM_URI, url);
		intent.putExtra(Constants.EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	// Interface implementation
	// ------------------------

	@Override
	public final boolean isLoaded(String key){
		return cache != null ? cache.contains(key) : false;
	}

	@Override
	public final boolean isCached(String key){
		return cache != null ? cache.isCached(key) : false;
	}

	@Override
	public final String getFilePath(String key){
		return cache != null ? cache.getFilePath(key) : "";
	}

	@Override
	public final String getFileName(String key){
		return cache != null ? cache.getFileName(key) : "";
	}

	@Override
	public final CacheItem getItem(String key){
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}

	@Override
	public final boolean deleteCached(final String key) {
		// Returns false and changes nothing when there is no map, the key is empty, the device is
		// offline or the map does not hold the file.
		if (cache == null || key == null || key.length() <= 0 || ConnectivityChecker.isConnected() == false) {
			return false;
		}

		if (!cache.isCached(key)) {
			return false;
	        }

		final String path = cache.getFilePath(key);
		if (path != null && path.length() > 0) {
		        File file = new File(path);
			// A file already gone from disk is only marked not downloaded and READY, with no
			// DELETED broadcast. An empty path changes nothing. Both cases still return true.
			if (file.exists() == false) {
			        cache.setDownloaded(key, false);
				cache.setStatus(key, CacheItem.Status.READY);
			} else {
				// The map is held here, since onDestroy may clear cache before the task ends.
				final AudioCacheMap map = cache;
				FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onFinished(boolean success) {
						        if (success) {
							        map.setDownloaded(key, false);
								map.setStatus(key, CacheItem.Status.READY);
								broadcastDeleted(key, path);
							} else {
								broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
					                }

						}
				});
				// The deletion runs asynchronously, so true means it was started, not that it
				// succeeded.
				fileDeleteTask.execute(path);
			}
		}
		return true;
	}

	@Override
	public final boolean enqueueDownload(String key){
	        return download(key, false, false, null);
	}

	/**
	 * A key already pending returns true and takes no new slot. A download that starts counts one
	 * active download. A file already in the cache is played at once when autoplay is asked.
	 */
	@Override
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent){
		// Checked before the null checks; isPending itself returns false for a null key.
		if (isPending(key)) {
			return true;
		}
                if (cache == null || key == null || key.length() <= 0) {
                        return false;
                }

                // A cached entry whose file has vanished from disk falls through and is downloaded
                // again.
                if (!overwrite && cache.isCached(key)) {
			String path = cache.getFilePath(key);
			File file = new File(path);
			if (file.exists() == true) {
			        cache.setStatus(key, CacheItem.Status.READY);
				broadcastAlreadyInCache(key, path);
				if (autoplay && autoplayIntent != null) {
					try {
						autoplayIntent.send();
					} catch (PendingIntent.CanceledException e) {
					}
				}
				return true;
			}
		}

                // Connectivity is checked only after the cache check, so a file already on disk is
                // still served offline.
                if (ConnectivityChecker.isConnected() == false) {
                        return false;
                }

		// QUEUED goes out through statusListener before the downloader starts, and the DOWNLOADING
		// broadcast later moves the entry on.
		cache.setStatus(key, CacheItem.Status.QUEUED);
		(new File(cache.getDirectory())).mkdirs();
		// The new file name is stored in the map first, and the target path is then read back from
		// the map.
		String filename = cache.createFileName(key);
		cache.setFileName(key, filename);
		String path = cache.getFilePath(key);
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra(Constants.EXTRA_FROM_URI, key);
		downloadIntent.putExtra(Constants.EXTRA_TO_PATH, path);
                downloadIntent.putExtra("com.garladex.elawadi.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra(Constants.EXTRA_AUTOPLAY, autoplay);
		// FileDownloaderReceiver reads the same extra from the downloader's broadcasts to decide
		// which cache a result belongs to.
		downloadIntent.putExtra("com.garladex.elawadi.extra.AUDIO_CACHE_FILENAME", currentName);
		downloadIntent.putExtra("com.garladex.elawadi.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			downloadIntent.putExtra(Constants.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		}
		// The overwrite argument only decides whether the cache check above is skipped; the
		// downloader itself is always given false.
		downloadIntent.putExtra(Constants.EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.garladex.elawadi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The foreground slot is taken before the downloader starts. A receiver releases
                // it when the download ends, fails or is cancelled.
                showForeground(getNotificationBuilder()
			.setContentText("")
			.build());
                startService(downloadIntent);
                addPending(key);
                return true;
        }

	@Override
	public final String getCachePath() {
	        return cache != null ? cache.getDirectory() : "";
	}

	@Override
	public final void setStatus(String key, CacheItem.Status status) {
	        if (cache != null) {
		        cache.setStatus(key, status);
		}
	}

	@Override
	public final void setStatusAt(String key, int pos, CacheItem.Status status) {
	        if (cache != null) {
		        cache.setStatus(key, pos, status);
		}
	}

	@Override
	public final void setPinned(String key, boolean pinned) {
	        if (cache != null) {
		        // Pinning is stored through the map's downloaded flag.
		        cache.setDownloaded(key, pinned);
		}
	}

	@Override
	public final void setSize(String key, int size) {
	        if (cache != null) {
		        cache.setSize(key, size);
		}
	}

	/**
	 * With no map registered under name, a fresh empty map becomes current at once and a load of
	 * that file is started; save has no effect on this path. With a registered map, the listeners
	 * are moved onto it, and when save is true and it differs from cache, the old map is merged
	 * into it. In both cases currentName is updated, even while a load is still running.
	 */
	final void selectCache(String name, boolean save) {
	        AudioCacheMap registeredMap = getCacheFor(name);
		if (registeredMap == null) {
			cache = new AudioCacheMap(Constants.MAX_SIZE, deleteListener);
			cache.statusListener = statusListener;
			registerCache(name, cache);
			startLoading(name);
		} else {
			registeredMap.deleteListener = deleteListener;
			registeredMap.statusListener = statusListener;
			if (save && cache != null && registeredMap != cache) {
				registeredMap.merge(cache);
			}
			cache = registeredMap;
		}
		currentName = name;
	}

	final void saveCache(String name) {
		// name need not equal currentName, and startSaving also registers the current map under
		// that name.
		startSaving(name, cache);
	}

        /**
         * Action, extra and broadcast names used by this service's intents. MAX_SIZE is private
         * and is read through getMaxSize.
         */
        public class Constants {
		public static final String BROADCAST_LOADED = "com.garladex.elawadi.AudioCache.broadcast.LOADED";
		public static final String BROADCAST_DOWNLOADING = "com.garladex.elawadi.AudioCache.broadcast.DOWNLOADING";
		public static final String BROADCAST_DOWNLOADED = "com.garladex.elawadi.AudioCache.broadcast.DOWNLOADED";
		public static final String BROADCAST_ALREADY_IN_CACHE = "com.garladex.elawadi.AudioCache.broadcast.ALREADY_IN_CACHE";
		public static final String BROADCAST_DELETED = "com.garladex.elawadi.AudioCache.broadcast.DELETED";
		public static final String BROADCAST_STATUS_CHANGE = "com.garladex.elawadi.AudioCache.broadcast.STATUS_CHANGE";
		public static final String BROADCAST_SAVED = "com.garladex.elawadi.AudioCache.broadcast.SAVED";
		public static final String BROADCAST_CANCELLED = "com.garladex.elawadi.AudioCache.broadcast.CANCELLED";
		public static final String BROADCAST_ERROR = "com.garladex.elawadi.AudioCache.broadcast.ERROR";

                public static final String EXTRA_FILENAME = "com.garladex.elawadi.extra.FILENAME";
                public static final String EXTRA_ONLY_IF_CHANGED = "com.garladex.elawadi.extra.ONLY_IF_CHANGED";
                public static final String EXTRA_STATUS = "com.garladex.elawadi.extra.STATUS";
                public static final String EXTRA_FILE = "com.garladex.elawadi.extra.FILE";
                public static final String EXTRA_ERROR_MESSAGE = "com.garladex.elawadi.extra.ERROR_MESSAGE";
                public static final String EXTRA_FROM_URI = "com.garladex.elawadi.extra.FROM_URI";
                public static final String EXTRA_TO_PATH = "com.garladex.elawadi.extra.TO_PATH";
                public static final String EXTRA_OVERWRITE = "com.garladex.elawadi.extra.OVERWRITE";
                public static final String EXTRA_AUTOPLAY = "com.garladex.elawadi.extra.AUTOPLAY";
                public static final String EXTRA_AUTOPLAY_INTENT = "com.garladex.elawadi.extra.AUTOPLAY_INTENT";

		public static final String ACTION_START = "com.garladex.elawadi.AudioCache.action.START";
                public static final String ACTION_LOAD_CACHE = "com.garladex.elawadi.AudioCache.action.LOAD_CACHE";
		public static final String ACTION_SAVE_CACHE = "com.garladex.elawadi.AudioCache.action.SAVE_CACHE";
		public static final String ACTION_SET_ITEM = "com.garladex.elawadi.AudioCache.action.SET_ITEM";
		public static final String ACTION_DOWNLOAD = "com.garladex.elawadi.AudioCache.action.DOWNLOAD";
		public static final String ACTION_DELETE = "com.garladex.elawadi.AudioCache.action.DELETE";

		private static final int MAX_SIZE = 1024;

        }

	/**
	 * Id of the notification channel created in onCreate and used by the shared notification
	 * builder.
	 */
	private static final String NOTIFICATION_CHANNEL = "audio_cache";

}
