/*
 * Runs an Android service that keeps the current cache file's map of audio items, hands downloads,
 * saves and loads to separate worker services, and reports the results on the local broadcast
 * manager. Requests come in through onStartCommand actions or direct calls on the bound instance.
 * download() starts FileDownloader, startSave() starts AudioCacheSaver, loadFile() and queueLoad()
 * start AudioCacheLoader, and updateDownloaded() starts AudioCacheUpdater for downloads tagged
 * with another cache file. Four inner receivers turn those services' broadcasts back into map
 * updates and this service's own BROADCAST_ actions. The current map sits in the cache field under
 * currentFileName and in a static registry keyed by file name, which callers read through
 * getCache. A count of active downloads and a set of pending URIs drive the foreground
 * notification and a save after the last download ends, and change and save timestamps decide
 * whether a save is needed.
 */
package com.mivorio.dev686881.app884088;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev686881.app884088.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener
{
	/**
	 * Actions handled by onStartCommand. SET_ITEM has no branch there, so such an intent only
	 * starts the service and returns START_NOT_STICKY.
	 */
	public static final String ACTION_SET_ITEM = "com.mivorio.dev686881.app884088.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev686881.app884088.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev686881.app884088.AudioCache.action.DELETE";

	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev686881.app884088.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev686881.app884088.AudioCache.action.LOAD_CACHE";

	public static final String ACTION_START = "com.mivorio.dev686881.app884088.AudioCache.action.START";

	/**
	 * Actions this service sends through LocalBroadcastManager, each with CATEGORY_DEFAULT.
	 * Listeners read the URI, path, file name or message from the EXTRA_ keys below.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev686881.app884088.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev686881.app884088.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev686881.app884088.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_DELETED = "com.mivorio.dev686881.app884088.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev686881.app884088.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev686881.app884088.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_SAVED = "com.mivorio.dev686881.app884088.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.mivorio.dev686881.app884088.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev686881.app884088.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Public extra keys, used both on outgoing requests to the worker services and when reading
	 * their broadcasts and this service's own.
	 */
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev686881.app884088.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev686881.app884088.extra.AUTOPLAY";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev686881.app884088.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev686881.app884088.extra.TO_PATH";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev686881.app884088.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev686881.app884088.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev686881.app884088.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILE = "com.mivorio.dev686881.app884088.extra.FILE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev686881.app884088.extra.FILENAME";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev686881.app884088.extra.ONLY_IF_CHANGED";

    /**
     * Keys used only inside this class. They are sent to FileDownloader, AudioCacheUpdater or
     * AudioCacheLoader and read back from their broadcasts; EXTRA_STATUS goes out on
     * STATUS_CHANGE.
     */
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev686881.app884088.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATUS = "com.mivorio.dev686881.app884088.extra.STATUS";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev686881.app884088.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev686881.app884088.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev686881.app884088.extra.PATH";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev686881.app884088.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev686881.app884088.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev686881.app884088.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev686881.app884088.extra.MERGE_AND_DELETE";

	/**
	 * Static registry of maps by cache file name, shared by all instances and by callers of
	 * registerCache and getCache. It stays null until the first registration with a non-empty
	 * name.
	 */
	private static Map<String,AudioCacheMap> caches;
	/**
	 * Name of the cache file the cache field belongs to. It is empty until setCurrentCacheFile
	 * picks one, and each download carries it so later events can be matched back.
	 */
	private String currentFileName = "";
	/**
	 * Name of a load to run once the save in flight ends. The saver receiver starts it on SAVED,
	 * CANCELLED or ERROR, and loadFile or the LOADED handler clear it when they reach that name.
	 */
	private String pendingLoadFileName = "";
	/**
	 * Wall-clock millis of the last map change, compared against lastSaveTime by hasChanged.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Taken when startSave launches the saver, and copied into lastSaveTime only when that save is
	 * confirmed.
	 */
	private long saveStartTime;
	/**
	 * File name of the save in flight, or empty. startSave refuses a second save of the same name,
	 * and saver broadcasts for any other name are ignored.
	 */
	private String savingFileName;
	/**
	 * File name of the plain load in flight, or empty. loadFile skips a repeat request, and loader
	 * CANCELLED, FILE_NOT_FOUND and ERROR events only count when they name it.
	 */
	private String loadingFileName;
	/**
	 * Built once and reused, so each progress event only changes the text and the progress bar
	 * before it rebuilds.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Receivers for the four worker services. onCreate registers each one while it is still null,
	 * and onDestroy unregisters and clears them.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles results from AudioCacheUpdater, which updateDownloaded starts for a download that
     * belongs to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev686881.app884088.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if((key!=null)&&(key.length()>0))
                {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // The autoplay request rides on the updater broadcast. A cancelled
                    // PendingIntent is skipped without a report.
                    if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false) == true)
                    {
                        PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if(pi!=null)
                        {
                            try
                            {
                                pi.send();
                            }
                            catch(PendingIntent.CanceledException x)
                            {
                            }
                        }
                    }

                    // finishDownload runs only while the key is still pending, so the active count
                    // drops once per download. A key already finished by FileDownloaderReceiver
                    // only gets the DOWNLOADED broadcast a second time.
                    if(isPending(key)==true)
                    {
                        removePending(key);
                        sendDownloaded(key, path);
                        finishDownload();
                    }
                    else
                    {
                        sendDownloaded(key, path);
                    }
                }
            }
            else if("com.mivorio.dev686881.app884088.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // A cancelled or failed update sends no broadcast of its own. It only ends the
                // download bookkeeping if the key is still pending.
                String key = intent.getStringExtra(EXTRA_KEY);
                if((key!=null)&&(key.length()>0))
                {
                    if(isPending(key)==true)
                    {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
            else if("com.mivorio.dev686881.app884088.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if((key!=null)&&(key.length()>0))
                {
                    if(isPending(key)==true)
                    {
                        removePending(key);
                        finishDownload();
                    }
                }
            }
        }
    }

	/**
	 * Handles AudioCacheSaver results. Only the save named in savingFileName counts. Each outcome
	 * clears that name so the next startSave for the file can run, and then starts any deferred
	 * load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev686881.app884088.AudioCacheSaver.broadcast.SAVED".equals(action) == true)
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if(fileName!=null)
				{
					if(fileName.equals(savingFileName) == true)
					{
						// lastSaveTime is updated only on a confirmed save, to the time that save
						// started, so hasChanged stays true after a cancelled or failed save, or a
						// change made while the save ran, and the next saveIfChanged retries.
						markSaved();
						Intent toAll = new Intent();
						toAll.setAction(BROADCAST_SAVED);
						toAll.addCategory(Intent.CATEGORY_DEFAULT);
						toAll.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(toAll);
						savingFileName = "";

						// A load deferred while saving starts now. The field is cleared here even
						// when loadFile skipped the request because the same load was already
						// running.
						if((pendingLoadFileName!=null)&&(pendingLoadFileName.length()>0))
						{
							loadFile(pendingLoadFileName);
							pendingLoadFileName = "";
						}
					}
				}
			}
			else if("com.mivorio.dev686881.app884088.AudioCacheSaver.broadcast.CANCELLED".equals(action) == true)
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if(fileName!=null)
				{
					if(fileName.equals(savingFileName) == true)
					{
						// A cancelled save leaves lastSaveTime alone, so the map still counts as
						// changed.
						sendCancelled(fileName);
						savingFileName = "";

						if((pendingLoadFileName!=null)&&(pendingLoadFileName.length()>0))
						{
							loadFile(pendingLoadFileName);
							pendingLoadFileName = "";
						}
					}
				}
			}
			else if("com.mivorio.dev686881.app884088.AudioCacheSaver.broadcast.ERROR".equals(action) == true)
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if(fileName!=null)
				{
					if(fileName.equals(savingFileName) == true)
					{
						// The generic error carries an empty EXTRA_FILE, so listeners cannot tell
						// from it which file failed.
						sendError();
						savingFileName = "";

						if((pendingLoadFileName!=null)&&(pendingLoadFileName.length()>0))
						{
							loadFile(pendingLoadFileName);
							pendingLoadFileName = "";
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. Loads started by queueLoad carry EXTRA_MERGE_AND_DELETE
	 * and are folded into the current map. Plain loads from loadFile take effect only for the
	 * current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev686881.app884088.AudioCacheLoader.broadcast.LOADED".equals(action) == true)
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if((fileName!=null)&&(fileName.length()>0))
				{
					boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					if(mergeAndDelete == true)
					{
						// mergeAndDelete returns false for the current file or for a name with no
						// registered map, and then nothing is marked or broadcast.
						if(mergeAndDelete(fileName) == true)
						{
							// Merged entries make the map differ from what was last saved, so the
							// next saveIfChanged or ONLY_IF_CHANGED save writes it out.
							markChanged();
							sendLoaded(fileName);
						}
					}
					else
					{
						// A load that finishes after the service has moved to another file is
						// dropped here.
						if(fileName.equals(currentFileName) == true)
						{
							// setCurrentFile with the same name picks up whatever map is now
							// registered under that name. With mergeCurrent true, it folds the map
							// held so far into that map when the two are different objects.
							setCurrentFile(fileName, true);
							if(fileName.equals(pendingLoadFileName))
							{
								pendingLoadFileName = "";
							}

							markChanged();
							sendLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
			}
			else if("com.mivorio.dev686881.app884088.AudioCacheLoader.broadcast.CANCELLED".equals(action) == true)
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Cancellation matters only for the load named in loadingFileName. queueLoad does
				// not set that field, so merge loads are not tracked here.
				if((fileName!=null)&&(fileName.equals(loadingFileName) == true))
				{
					sendCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if("com.mivorio.dev686881.app884088.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) == true)
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// A merge load of a missing file is flagged in preferences, so queueLoad skips
				// that name from then on. Nothing is broadcast.
				if(mergeAndDelete == true)
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else if(fileName!=null)
				{
					if(fileName.equals(loadingFileName) == true)
					{
						sendError();
						loadingFileName = "";
					}
				}
			}
			else if("com.mivorio.dev686881.app884088.AudioCacheLoader.broadcast.ERROR".equals(action) == true)
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Errors from merge loads are dropped without a broadcast.
				if(false == mergeAndDelete)
				{
					if((fileName != null) && (fileName.equals(loadingFileName) == true))
					{
						sendError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * URIs whose downloads this service is waiting on. ArraySet ignores duplicates, so the
	 * DOWNLOADING event can re-add a URI that download() already added without effect. The set
	 * drops back to null once emptied.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of download() calls not yet balanced by finishDownload. The service stays in the
	 * foreground while it is above zero.
	 */
	private int activeDownloads;
	/**
	 * Set in onCreate. Every outgoing broadcast and every receiver registration goes through it.
	 */
	LocalBroadcastManager broadcastManager;

    /**
     * Called on every map status change and after a load is applied.
     */
    private void markChanged()
    {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Uses the save's start time rather than now, so changes made while the save ran still count
     * as unsaved.
     */
    private void markSaved()
    {
        lastSaveTime = saveStartTime;
    }

    /**
     * Hands a finished download that belongs to another cache file to AudioCacheUpdater. It does
     * nothing unless the file name, key and path are all non-empty.
     */
    private void updateDownloaded(String audioCacheFileName, String key, String path, Intent downloadedIntent)
    {
        if((audioCacheFileName!=null)&&(audioCacheFileName.isEmpty()==false))
        {
            if ((key != null) && (key.isEmpty() == false))
            {
                if ((path != null) && (path.isEmpty() == false))
                {
                    Intent updater = new Intent("com.mivorio.dev686881.app884088.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if(downloadedIntent!=null)
                    {
                        // Copying the downloader's extras first carries its autoplay flag and
                        // pending intent along. The puts that follow override any keys with the
                        // same names.
                        updater.putExtras(downloadedIntent.getExtras());
                    }
                    updater.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
                    updater.putExtra(EXTRA_KEY, key);
                    updater.putExtra(EXTRA_PATH, path);
                    // ContextCompat uses startForegroundService on API 26 and above and
                    // startService below.
                    ContextCompat.startForegroundService(this, updater);
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event is acted on when it names the current cache
     * file, or when the current map already holds the URI. Events for another cache file are not
     * dropped: DOWNLOADED is forwarded to AudioCacheUpdater so that the other file's map is
     * updated, and CANCELLED or ERROR still ends a download that this service counts as pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // True only when the event names the current cache file. With a null name or another
            // file's name, the current map is touched only if it holds the URI, and DOWNLOADED is
            // also passed to updateDownloaded.
            boolean forCurrentFile = (fileName!=null)&&(fileName.equals(currentFileName));
			if("com.mivorio.dev686881.app884088.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if((fromUri!=null)&&(fromUri.length()>0))
				{
                    // Re-adding a URI that download() already put in the set leaves the set
                    // unchanged.
                    if((forCurrentFile == true) || (cache.contains(fromUri) == true))
                    {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fromUri, CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);

                        Intent toAll = new Intent();
                        toAll.setAction(BROADCAST_DOWNLOADING);
                        toAll.addCategory(Intent.CATEGORY_DEFAULT);
                        toAll.putExtra(EXTRA_FROM_URI, fromUri);
                        toAll.putExtra(EXTRA_TO_PATH, path);

                        broadcastManager.sendBroadcast(toAll);
                    }
				}
			}

            if("com.mivorio.dev686881.app884088.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if((fromUri!=null)&&(fromUri.length()>0))
                {
                    if((forCurrentFile == true) || (cache.contains(fromUri) == true))
                    {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setDownloaded(fromUri, true);
                        // Both the downloaded flag and the status are recorded in the current map.
                        cache.setStatus(fromUri, CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false) == true)
                        {
                            PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pi != null)
                            {
                                try
                                {
                                    pi.send();
                                }
                                catch (PendingIntent.CanceledException x)
                                {
                                }
                            }
                        }

                        // Read before removePending, which would make isPending false. An event
                        // for the current file finishes a download even when its URI is not in the
                        // set.
                        boolean pending = (forCurrentFile == true) || (isPending(fromUri));
                        removePending(fromUri);
                        sendDownloaded(fromUri, path);
                        if (pending == true)
                        {
                            finishDownload();
                        }
                    }

                    // Runs whether or not the current map also held the URI. For example, if
                    // current file a holds the URI and the event names file b, the current map is
                    // updated above and AudioCacheUpdater updates b's map. The updater's later
                    // SAVED finds the URI no longer pending and only repeats DOWNLOADED.
                    if (forCurrentFile == false)
                    {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        updateDownloaded(fileName, fromUri, path, intent);
                    }
                }
            }

            if("com.mivorio.dev686881.app884088.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if((fromUri!=null)&&(fromUri.length()>0))
                {
                    if((forCurrentFile == true) || (cache.contains(fromUri) == true))
                    {
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        // Only the last path segment is shown in the notification.
                        String shortFileName = "";
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if(path!=null)
                        {
                            shortFileName = getFileName(path);
                        }

                        NotificationCompat.Builder builder = getNotificationBuilder();
                        builder.setContentText(shortFileName);
                        // The byte counts are passed as the bar's maximum and value. With total 0
                        // the bar has no range.
                        builder.setProgress((int)total, (int)progress, false);
                        Notification notification = builder.build();
                        // Uses the same id as the startForeground call in download, so progress
                        // updates replace the foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if("com.mivorio.dev686881.app884088.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if((fromUri!=null)&&(fromUri.length()>0))
                {
                    if((forCurrentFile == true) || (cache.contains(fromUri) == true))
                    {
                        // Status is set only when this map holds the URI, but the pending
                        // bookkeeping below ends either way.
                        cache.setStatus(fromUri, CacheState.CANCELLED);
                    }
                    if ((forCurrentFile == true) || (isPending(fromUri) == true))
                    {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }

            if("com.mivorio.dev686881.app884088.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if((fromUri!=null)&&(fromUri.length()>0))
                {
                    if((forCurrentFile == true) || (cache.contains(fromUri) == true))
                    {
                        cache.setStatus(fromUri, CacheState.ERROR);

                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A message is sent along with the URI. Without a message, only the
                        // generic error with an empty file goes out.
                        if((errorMessage!=null)&&(errorMessage.length()>0))
                        {
                            Intent toAll = new Intent();
                            toAll.setAction(BROADCAST_ERROR);
                            toAll.addCategory(Intent.CATEGORY_DEFAULT);
                            toAll.putExtra(EXTRA_FILE, fromUri);
                            toAll.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            broadcastManager.sendBroadcast(toAll);
                        }
                        else
                        {
                            sendError();
                        }
                    }
                    if ((forCurrentFile == true) || (isPending(fromUri) == true))
                    {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
	}

	/**
	 * Returns the text after the last '/', or after the last backslash only when there is no '/'.
	 * For example, "/music/a.mp3" gives "a.mp3", "C:\dir\b.mp3" gives "b.mp3", a bare name comes
	 * back unchanged, and null gives "".
	 */
	private static String getFileName(String path)
	{
		if(path==null)
		{
			return "";
		}

		int slashPos = path.lastIndexOf('/');
		if(slashPos<0)
		{
			slashPos = path.lastIndexOf('\\');
		}
		if(slashPos>=0)
		{
			path = path.substring(slashPos+1);
		}
		return path;
	}

	/**
	 * Channel id audio_cache matches the channel created in onCreate on API 26 and above. The
	 * builder is ongoing and alerts only once, so repeated progress updates stay quiet.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder==null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
			notificationBuilder.setContentTitle(getString(R.string.status_downloading));
			notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
			notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
			notificationBuilder.setTicker("");
			notificationBuilder.setOnlyAlertOnce(true);
			notificationBuilder.setOngoing(true);
			notificationBuilder.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void addPendingDownload(String fromUri)
	{
		// Created lazily because removePending drops the set to null once it is empty.
		if(pendingDownloads==null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	private void removePending(String fromUri)
	{
		if(pendingDownloads!=null)
		{
			pendingDownloads.remove(fromUri);
			if(pendingDownloads.isEmpty() == true)
			{
				pendingDownloads = null;
			}
		}
	}

	/**
	 * When the count reaches zero it is clamped there, so surplus calls cannot push it negative.
	 * The map is then saved if changed and the foreground notification removed. With two
	 * downloads, the first finish leaves 1 and does nothing more; the second leaves 0, saves and
	 * stops the foreground.
	 */
	private void finishDownload()
	{
		--activeDownloads;
		if(activeDownloads<=0)
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * False for a null URI or when nothing is pending and the set is null.
	 */
	final boolean isPending(String fromUri)
	{
		return ((pendingDownloads!=null)&&(fromUri!=null)&&(pendingDownloads.contains(fromUri)));
	}

	final void sendDownloaded(String fromUri, String path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendDeleted(String fromUri, String path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty EXTRA_FILE and no message, used where the failing item or the
	 * reason is not known.
	 */
	final void sendError()
	{
        Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error tied to a URI, with a readable message such as the unable-to-delete text.
	 */
	final void sendErrorFor(String fromUri, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A null map removes the entry for that name, and a null or empty name is ignored. The
	 * registry is created on first use.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache)
	{
		if((fileName!=null)&&(fileName.length()>0))
		{
			if(caches==null)
			{
				caches = new ConcurrentHashMap<>();
			}
			if(caches!=null)
			{
				if(cache!=null)
				{
					caches.put(fileName, cache);
				}
				else
				{
					caches.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, an unknown name, or before anything has been registered.
	 */
	public static AudioCacheMap getCache(String fileName)
	{
		if((fileName!=null)&&(fileName.length()>0)&&(caches!=null))
		{
			return caches.get(fileName);
		}
		return null;
	}

	/**
	 * Saves the current map under currentFileName. startSave drops the request when no file is
	 * current or the same save is already running.
	 */
	private void saveIfChanged()
	{
		if(hasChanged() == true)
		{
			startSave(currentFileName, cache);
		}
	}

	/**
	 * Records in private preferences that a cache file was found missing or merged away. queueLoad
	 * reads the same notfound_ key, and apply writes asynchronously.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if((fileName!=null)&&(fileName.length()>0))
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(preferences!=null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor!=null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Turns the map's own delete results into DELETED or into a per-URI error broadcast.
	 */
	private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleteResult(String key, String path, boolean deleted)
		{
			if(deleted == true)
			{
				sendDeleted(key, path);
			}
			else
			{
                sendErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Built at construction with only the delete listener, and onCreate adds mapStatusListener. It
	 * is replaced on file switches and set to null in onDestroy, after which the public accessors
	 * below return their defaults.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapDeleteListener);

	/**
	 * This setter and the two below do nothing once onDestroy has cleared the map.
	 */
	public final void setItemStatus(String id, CacheState status)
	{
		if(cache!=null)
		{
			cache.setStatus(id, status);
		}
	}

	public final void setItemDownloaded(String id, boolean downloaded)
	{
		if(cache!=null)
		{
			cache.setDownloaded(id, downloaded);
		}
	}

	public final void setDownloadProgress(String id, int progressPct)
	{
		if(cache!=null)
		{
			cache.setProgress(id, progressPct);
		}
	}

	/**
	 * Starts AudioCacheSaver for one file. The map is registered under that name first, since the
	 * saver intent carries only the file name. A second save for the same name is refused while
	 * the first is in flight. A save for another name replaces savingFileName, and results for the
	 * earlier save are then ignored.
	 */
	private void startSave(String fileName, AudioCacheMap cache)
	{
        if((fileName==null)||(fileName.length()==0))
        {
            return;
        }
        if(cache==null)
        {
            return;
        }
        if(fileName.equals(savingFileName)==true)
        {
            return;
        }

		Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		registerCache(fileName, cache);
		saver.putExtra(EXTRA_FILENAME, fileName);
		savingFileName = fileName;
		// Stamped before the saver starts; markSaved copies it when SAVED arrives.
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, saver);
	}

	/**
	 * Example: a change at 1000, a save starting at 1500, and a change at 1700. SAVED sets
	 * lastSaveTime to 1500, so 1700 > 1500 and the map still counts as changed. With no change
	 * after 1500, it would not.
	 */
	private boolean hasChanged()
	{
		return (lastChangeTime>lastSaveTime);
	}

	/**
	 * With no registered map, a fresh empty map is made current and registered, and a load is
	 * started. The LOADED handler then merges that fresh map's entries into the loaded one. With a
	 * registered map, it is rewired to this service's listeners and, only when
	 * mergeCurrent is set, absorbs the entries of the outgoing map.
	 */
	private void setCurrentFile(String fileName, boolean mergeCurrent)
	{
		// A registered map is reused as it is, so switching back to an earlier file does not
		// reload it.
		AudioCacheMap savedCache = getCache(fileName);
		if(savedCache == null)
		{
			cache = new AudioCacheMap(mapDeleteListener);
			cache.statusListener = mapStatusListener;
			registerCache(fileName, cache);

			// loadFile records loadingFileName. The LOADED event then calls back into
			// setCurrentFile for this name.
			loadFile(fileName);
		}
		else
		{
			savedCache.deleteListener = mapDeleteListener;
			savedCache.statusListener = mapStatusListener;
			// The identity check keeps a map from merging into itself when the registered map is
			// already current.
			if((mergeCurrent == true)&&(cache!=null)&&(savedCache!=cache))
			{
				savedCache.merge(cache);
			}
			cache = savedCache;
		}
		// Updated in both branches, after the map swap.
		currentFileName = fileName;
	}

	/**
	 * Folds a cache file loaded by queueLoad into the current one and retires that file. The
	 * loaded map absorbs the current entries and becomes the current map under currentFileName.
	 * The source file is then deleted from disk, flagged not found and dropped from the registry.
	 * Returns true only when the name is not the current file and a map is registered under it.
	 */
	private boolean mergeAndDelete(String audioCacheFileName)
	{
		if((audioCacheFileName != null) && (audioCacheFileName.length() > 0))
		{
			if(audioCacheFileName.equals(currentFileName) == false)
			{
				AudioCacheMap loadedCache = getCache(audioCacheFileName);
				if(loadedCache != null)
				{
					if(loadedCache!=null)
					{
						loadedCache.deleteListener = mapDeleteListener;
						loadedCache.statusListener = mapStatusListener;
						if((loadedCache != this.cache) && (this.cache != null))
						{
							loadedCache.merge(this.cache);
						}
						this.cache = loadedCache;

						// Registering the merged map under the current name means later saves and
						// lookups of that name use it.
						registerCache(currentFileName, this.cache);
					}

					// getFileStreamPath resolves the name inside the app's private files
					// directory.
					File file = getFileStreamPath(audioCacheFileName);
					String filePath = file.getAbsolutePath();
					if(file.exists() == true)
					{
						// Deletion runs in the background and its result is not used. The notfound
						// flag and the registry removal happen whatever it returns.
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{
							@Override
							public void onComplete(boolean success)
							{
							}
						});
						deleteTask.execute(new String[]{filePath});
					}
					markNotFound(AudioCacheService.this, audioCacheFileName);

					if((audioCacheFileName != null) && (audioCacheFileName.length() > 0))
					{
						if(caches != null)
						{
							caches.remove(audioCacheFileName);
						}
					}

					return true;
				}
			}
		}
		return false;
	}

	// Cache item methods

	public final void setCurrentCacheFile(String audioCacheFileName)
	{
		if(audioCacheFileName.length()>0)
		{
			if(cache!=null)
			{
				if(audioCacheFileName.equals(currentFileName) == true)
				{
					return;
				}
				if((currentFileName==null)||(currentFileName.length()<=0))
				{
					setCurrentFile(audioCacheFileName, true);
					return;
				}
				// Keeping the outgoing map in the registry lets a later switch back reuse it
				// without reloading.
				registerCache(currentFileName, cache);
				saveCache(currentFileName);
			}

			setCurrentFile(audioCacheFileName, false);
		}
	}

	/**
	 * Starts a merge load of another cache file into the current one. It skips the current file
	 * and any name flagged not found by an earlier merge. Results return to the loader receiver
	 * with EXTRA_MERGE_AND_DELETE set.
	 */
	public final void queueLoad(String audioCacheFileName)
	{
		if(audioCacheFileName.length()>0)
		{
			boolean fileNotFound = false;
			if(audioCacheFileName.length()>0)
			{
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if(preferences!=null)
				{
					fileNotFound = preferences.getBoolean("notfound_" + audioCacheFileName, false);
				}
			}
			if((fileNotFound == false) && (audioCacheFileName.equals(currentFileName) == false))
			{
				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, audioCacheFileName);
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				// Started with plain startService, while saves and updates are started as
				// foreground services.
				startService(intent);
			}
		}
	}

	/**
	 * Starts a plain load, which is applied to the current map when LOADED arrives. It is ignored
	 * for an empty name or when a load of the same name is already in flight.
	 */
	final void loadFile(String audioCacheFileName)
	{
		if((audioCacheFileName==null)||(audioCacheFileName.length()==0))
		{
			return;
		}
		if(audioCacheFileName.equals(loadingFileName) == true)
		{
			return;
		}

		Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		loader.putExtra(EXTRA_FILENAME, audioCacheFileName);
		// Set before the loader starts, so a quick repeat call is skipped.
		loadingFileName = audioCacheFileName;
		startService(loader);

		if(audioCacheFileName.equals(pendingLoadFileName)==true)
		{
			pendingLoadFileName = "";
		}
	}

	private void saveCache(String audioCacheFileName)
	{
		startSave(audioCacheFileName, cache);
	}

	/**
	 * Returns true when the URI is already pending, already on disk, or handed to FileDownloader.
	 * Returns false when there is no map, the URI is empty, or CacheSettings reports the cache
	 * unavailable. The foreground notification is started and activeDownloads incremented before
	 * those checks. The already-cached path and the false paths finish at once.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A URI that is already pending returns at once without counting, so the active count
		// stays at one per pending URI.
		if(isPending(fromUri) == true)
		{
			return true;
		}

		NotificationCompat.Builder builder = getNotificationBuilder();
		builder.setContentText("");
		Notification notification = builder.build();
		// Counted before any check. Each path below that starts no download calls finishDownload
		// to balance it.
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);

		if(cache!=null)
		{
			if((fromUri!=null)&&(fromUri.length()>0))
			{
				if(overwrite == false)
				{
					// Without overwrite, an entry that is cached and whose file still exists is
					// reported as already in cache. If its file is gone, the code falls through to
					// a new download.
					boolean isCached = cache.isCached(fromUri);
					if(isCached == true)
					{
						String path = cache.getPath(fromUri);
						File file = new File(path);
						if(file.exists() == true)
						{
							cache.setStatus(fromUri, CacheState.READY);

							Intent intent = new Intent();
							intent.setAction(BROADCAST_ALREADY_IN_CACHE);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(EXTRA_FROM_URI, fromUri);
							intent.putExtra(EXTRA_TO_PATH, path);
							broadcastManager.sendBroadcast(intent);
							finishDownload();
							return true;
						}
					}
				}
				// When CacheSettings reports the cache unavailable, control reaches the
				// finishDownload at the end and the method returns false.
				if(CacheSettings.isAvailable() == true)
				{
					cache.setStatus(fromUri, CacheState.QUEUED);

					File dir = new File(cache.getDirectory());
					dir.mkdirs();
					// The generated name is stored first so that getPath below returns the
					// download's target path.
					String baseName = cache.createFileName(fromUri);
					cache.setFileName(fromUri, baseName);

					Intent downloader = new Intent(AudioCacheService.this, FileDownloader.class);
					downloader.putExtra(EXTRA_FROM_URI, fromUri);
					downloader.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
					downloader.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
					downloader.putExtra(EXTRA_AUTOPLAY, autoplay);
					// The current file name lets FileDownloaderReceiver tell whether later events
					// belong to the current map or to another file.
					downloader.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    long timestamp = System.currentTimeMillis();
                    downloader.putExtra(EXTRA_TIMESTAMP, timestamp);

                    if (autoplayIntent != null)
					{
						downloader.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
					}
					downloader.putExtra(EXTRA_OVERWRITE, false);

					ArrayList<String> badTypes = new ArrayList<>();
					badTypes.add("text/html");
					downloader.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, badTypes);

					startService(downloader);
					// Added after the downloader starts. The matching finishDownload comes from
					// the receivers when a DOWNLOADED, CANCELLED or ERROR broadcast for the URI
					// arrives.
					addPendingDownload(fromUri);
					return true;
				}
			}
		}
		finishDownload();
		return false;
	}

	public final boolean startDownload(String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is cached in the current map, even if its path is empty or its
	 * file is gone. Returns false when there is no map, the URI is empty, the cache is unavailable
	 * or the URI is not cached.
	 */
	public final boolean deleteCached(String fromUri)
	{
		if(cache!=null)
		{
			if((fromUri!=null)&&(fromUri.length()>0))
			{
				if(CacheSettings.isAvailable() == true)
				{
					if(cache.isCached(fromUri) == true)
					{
						String path = cache.getPath(fromUri);
						if((path!=null)&&(path.length()>0))
						{
							File file = new File(path);
							if(file.exists() == true)
							{
								// The delete runs in the background. The map is updated and
								// DELETED sent only once it succeeds; a failure sends an error
								// naming the path.
								FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
								{
									@Override
									public void onComplete(boolean success)
									{
										if(success)
										{
											cache.setDownloaded(fromUri, false);
											cache.setStatus(fromUri, CacheState.READY);
											sendDeleted(fromUri, path);
										}
										else
										{
											sendErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
										}
									}
								});
								task.execute(new String[]{path});
								return true;
							}
							else
							{
								// A file that is already missing only clears the downloaded flag,
								// with no DELETED broadcast.
								cache.setDownloaded(fromUri, false);
								cache.setStatus(fromUri, CacheState.READY);
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Asks FileDownloader to cancel only a download that is queued or running. The pending count
	 * is settled when its CANCELLED broadcast reaches FileDownloaderReceiver.
	 */
	public final void cancelDownload(String fromUri)
	{
		if(cache!=null)
		{
			if((fromUri!=null)&&(fromUri.length()>0))
			{
				CacheState status = cache.getStatus(fromUri);
				if((status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING))
				{
					Intent intent = new Intent("com.mivorio.dev686881.app884088.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI, fromUri);
                    long timestamp = System.currentTimeMillis();
                    intent.putExtra(EXTRA_TIMESTAMP, timestamp);
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Returns CacheItem.empty() rather than null once the map is gone.
	 */
	public final CacheItem getCacheItem(String fromUri)
	{
		if(cache!=null)
		{
			return cache.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	public final boolean isCached(String fromUri)
	{
		if(cache!=null)
		{
			return cache.isCached(fromUri);
		}
		return false;
	}

	public final String getCachedPath(String fromUri)
	{
		if(cache!=null)
		{
			return cache.getPath(fromUri);
		}
		return "";
	}

	/**
	 * Answers through contains, the same membership test the receivers use, not through isCached.
	 */
	public final boolean isDownloaded(String fromUri)
	{
		if(cache!=null)
		{
			return cache.contains(fromUri);
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new LocalBinder wrapping this instance.
		return new LocalBinder<>(this);
	}

	// Methods from Service

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Low importance, hidden on the lock screen, with no badge, lights or vibration. The
			// id matches the one the notification builder uses.
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map or the EMPTY sentinel so that status changes land in a map this
		// service owns, then attaches mapStatusListener.
		if((cache == null)||(cache == AudioCacheMap.EMPTY))
		{
			cache = new AudioCacheMap(mapDeleteListener);
		}
		cache.statusListener = mapStatusListener;

		// The filters require CATEGORY_DEFAULT, so only broadcasts that carry that category reach
		// the receivers.
		if(downloaderReceiver==null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app884088.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev686881.app884088.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev686881.app884088.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev686881.app884088.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev686881.app884088.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver!=null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if(saverReceiver==null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app884088.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev686881.app884088.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev686881.app884088.AudioCacheSaver.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver!=null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Clears any stale save name so the first startSave is not refused.
				savingFileName = "";
			}
		}

		if(loaderReceiver==null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app884088.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev686881.app884088.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev686881.app884088.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev686881.app884088.AudioCacheLoader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver!=null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

        if(updaterReceiver==null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app884088.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev686881.app884088.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev686881.app884088.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver!=null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so no worker result reaches a service that is being
		// torn down.
		if(downloaderReceiver!=null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver!=null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if(loaderReceiver!=null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

        if(updaterReceiver!=null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFileName was cleared above, so this final save starts even if one for the same
        // file was in flight. Its result is no longer observed.
        saveIfChanged();
		if(cache!=null)
		{
			// Detaching the listeners stops the map, which may stay in the static registry, from
			// calling into this destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if(action.equals(ACTION_START) == true)
		{
			// Do nothing other than starting the service
		}
		else if(action.equals(ACTION_SAVE_CACHE) == true)
		{
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty name falls back to the current file. With neither, saveCache or loadFile
			// ignore the request.
			if(((fileName==null)||(fileName.length()==0)) && ((currentFileName != null) && (currentFileName.length() > 0)))
			{
				fileName = currentFileName;
			}
			// ONLY_IF_CHANGED skips the save when nothing has changed since the last confirmed
			// save.
			if(intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) == true)
			{
				if(hasChanged() == true)
				{
					saveCache(fileName);
				}
			}
			else
			{
				saveCache(fileName);
			}
		}
		else if(action.equals(ACTION_LOAD_CACHE) == true)
		{
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if(((fileName==null)||(fileName.length()==0)) && ((currentFileName != null) && (currentFileName.length() > 0)))
			{
				fileName = currentFileName;
			}
			loadFile(fileName);
		}

		// SET_ITEM has no action required
		else if(action.equals(ACTION_DOWNLOAD) == true)
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals(ACTION_DELETE) == true)
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCached(fromUri);
		}

		// The system will not recreate the service after killing it unless start requests are
		// still pending.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Attached to each map this service makes current. Each status change marks the map changed,
	 * broadcasts STATUS_CHANGE with the state's name and the key, and forwards the change to
	 * statusListener if one is set.
	 */
	private StatusListener mapStatusListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheState status)
		{
			markChanged();

			Intent toAll = new Intent();
			toAll.setAction(BROADCAST_STATUS_CHANGE);
			toAll.addCategory(Intent.CATEGORY_DEFAULT);
			toAll.putExtra(EXTRA_STATUS, status.name());
			toAll.putExtra(EXTRA_FILE, key);
			broadcastManager.sendBroadcast(toAll);

			if(statusListener!=null)
			{
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Optional extra receiver of status changes; while it is null, nothing is forwarded.
	 */
	private StatusListener statusListener;
}
