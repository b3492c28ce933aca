/*
 * Runs an Android service that keeps a map of downloaded audio files, carries out download,
 * delete, save-index and load-index requests, and republishes their results as local broadcasts.
 * Requests arrive through onStartCommand, or as direct calls on the ServiceBinder that onBind
 * builds on this service. Downloads, saves and loads are handed to separate services:
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Their outcomes come
 * back as local broadcasts to the four inner receivers registered in onCreate. Those receivers
 * update currentCache, the pending-download set and the activeDownloads counter, which keeps the
 * service in the foreground with a progress notification. A static registry maps index filenames
 * to AudioCacheMap instances, and lastActivityTime against lastSaveTime decides whether the
 * current index needs saving.
 */
package uk.dralarix.benny.hinn;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
  Manages downloaded audio by listening for intents and broadcasting the
  progress of the download.
 */

public class AudioCacheService extends Service implements CacheOperations {

  /*
    Actions handled by this service:

    <action android:name = "uk.dralarix.benny.hinn.AudioCache.action.DOWNLOAD" />
    Downloads a file. Extras:
    FROM_URI (string): URI from which the file is to be downloaded.
    OVERWRITE (boolean): download even if the file is already in the cache.
    AUTOPLAY (boolean): send AUTOPLAY_INTENT when the file has been downloaded.
    AUTOPLAY_INTENT (parcelable, optional): an intent to be triggered when the file has been downloaded.
    <action android:name = "uk.dralarix.benny.hinn.AudioCache.action.DELETE" />
    Deletes a cached file. Extras:
    FROM_URI (string): key of the file to be deleted from the cache.
    <action android:name = "uk.dralarix.benny.hinn.AudioCache.action.SAVE_CACHE" />
    Writes the cache map to disk. Extras:
    FILENAME (string, optional): name of index file. If not supplied, the current cache name is used.
    ONLY_IF_CHANGED (boolean, optional): only save if there are unsaved changes.
    <action android:name = "uk.dralarix.benny.hinn.AudioCache.action.LOAD_CACHE" />
    Loads a cache map from disk. Extras:
    FILENAME (string, optional): name of index file. If not supplied, the current cache name is used.
   */

  static final String PREFS_NAME = "AudioCacheService";
  /**
   * Action strings that onStartCommand compares with intent.getAction(). A START action is matched
   * further down by its literal string.
   */
  private static final String SAVE_CACHE_ACTION = "uk.dralarix.benny.hinn.AudioCache.action.SAVE_CACHE";
  private static final String LOAD_CACHE_ACTION = "uk.dralarix.benny.hinn.AudioCache.action.LOAD_CACHE";
  private static final String SET_ITEM_ACTION = "uk.dralarix.benny.hinn.AudioCache.action.SET_ITEM";
  private static final String DOWNLOAD_ACTION = "uk.dralarix.benny.hinn.AudioCache.action.DOWNLOAD";
  private static final String DELETE_ACTION = "uk.dralarix.benny.hinn.AudioCache.action.DELETE";
  private static final String ALREADY_IN_CACHE_ACTION = "uk.dralarix.benny.hinn.AudioCache.broadcast.ALREADY_IN_CACHE";

  /**
   * Static registry from index filename to map, shared by every instance of the service. It stays
   * null until registerCache first creates it, so every reader checks for null. Because it is
   * static, a registered map outlives the service that put it there.
   */
  private static Map<String, AudioCacheMap> caches;

  /**
   * Set in onCreate. Every outgoing broadcast and every receiver registration goes through it, so
   * this traffic stays inside the app's process.
   */
  LocalBroadcastManager localBroadcastManager;

  /**
   * Optional outside listener set by setStatusListener. cacheStatusListener forwards each status
   * change to it after broadcasting.
   */
  private CacheOperations.StatusListener statusListener;

  // filenames of the save and load requests in progress
  private String savingFilename;
  /**
   * Each receiver is created and registered in onCreate, then unregistered and nulled in
   * onDestroy. The null checks keep a receiver from being registered twice.
   */
  private AudioCacheSaverReceiver saverReceiver;
  private String loadingFilename;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Counts downloads holding the foreground notification. Example: two downloads started give 2;
   * the first DOWNLOADED gives 1 and the notification stays; the second gives 0 and stopForeground
   * runs. It is clamped at zero on every decrement.
   */
  private int activeDownloads;
  private long lastActivityTime; // if activity is later than saved time, there are unsaved changes
  /**
   * Set only by a matching SAVED broadcast, and to the save's start time rather than its finish.
   * So a change made during the save still counts: save starts at 1200, a status change at 1250,
   * SAVED sets 1200, and 1250 > 1200 keeps hasUnsavedChanges true.
   */
  private long lastSaveTime;
  private long saveStartTime; // when the save in progress began; SAVED moves lastSaveTime to it

  /**
   * URIs whose download is in flight. Every removal path sets it back to null once the last entry
   * goes, so readers must check for null first.
   */
  private Set<String> pendingDownloads;

  /**
   * Name of the index the current map belongs to; empty until a load or switch sets it. It is the
   * default FILENAME for save and load requests and the AUDIO_CACHE_FILENAME tag on new downloads.
   */
  String currentCacheName = "";

  /**
   * A load name held back until the running save ends. The saver receiver starts it after SAVED,
   * CANCELLED or ERROR; startLoad and the LOADED handler clear it once that name is loading or
   * loaded.
   */
  private String pendingLoadName = "";

  /**
   * Turns deletion results from a map into either a DELETED broadcast, or an ERROR broadcast with
   * a localized message naming the path. It is attached to every map this service creates or
   * adopts.
   */
  private AudioCacheMap.DeleteCallback cacheListener = new AudioCacheMap.DeleteCallback() {
      @Override
      public void onDeleted(String key, String path, boolean success) {
        if (success) {
          broadcastDeleted(key, path);
        } else {
          broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
      }
    };

  /**
   * Built with the instance and given only the delete callback. onCreate attaches the status
   * listener, and replaces this map only if it is null or the EMPTY map.
   */
  AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), cacheListener);

  /**
   * Every status change stamps lastActivityTime, which is what makes hasUnsavedChanges true. It
   * then sends STATUS_CHANGE with the status name and key, and only then forwards to the outside
   * listener.
   */
  private CacheOperations.StatusListener cacheStatusListener
      = new CacheOperations.StatusListener() {
    @Override
    public void onStatusChanged(String key, CacheItem.Status status) {
      lastActivityTime = System.currentTimeMillis();
      Intent broadcast = new Intent();
      broadcast.setAction("uk.dralarix.benny.hinn.AudioCache.broadcast.STATUS_CHANGE");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("uk.dralarix.benny.hinn.extra.STATUS", status.name());
      broadcast.putExtra("uk.dralarix.benny.hinn.extra.FILE", key);
      localBroadcastManager.sendBroadcast(broadcast);
      if (statusListener != null) {
        statusListener.onStatusChanged(key, status);
      }
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new ServiceBinder built on this service.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    // NotificationChannel exists only from API 26. Its id audio_cache must match the one
    // getNotificationBuilder passes. Low importance, with lights, vibration and badge off, keeps
    // progress quiet; VISIBILITY_SECRET keeps it off the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel(
          "audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW
      );
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    // A null or EMPTY map is replaced so the receivers below always have a real map to update. The
    // status listener is attached here because the field initializer passes only the delete
    // callback.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
      currentCache = new AudioCacheMap(defaultCacheSize(), cacheListener);
    }
    currentCache.statusListener = cacheStatusListener;

    if (downloaderReceiver == null) {
      // Hears all five FileDownloader outcomes. DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and
      // ERROR are told apart in FileDownloaderReceiver.
      IntentFilter filter = new IntentFilter("uk.dralarix.benny.hinn.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("uk.dralarix.benny.hinn.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("uk.dralarix.benny.hinn.FileDownloader.broadcast.PROGRESS");
      filter.addAction("uk.dralarix.benny.hinn.FileDownloader.broadcast.CANCELLED");
      filter.addAction("uk.dralarix.benny.hinn.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      this.localBroadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    if (saverReceiver == null) {
      // savingFilename starts empty, so the first startSaver call is never taken for a save
      // already in progress.
      IntentFilter filter = new IntentFilter("uk.dralarix.benny.hinn.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("uk.dralarix.benny.hinn.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("uk.dralarix.benny.hinn.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      this.localBroadcastManager.registerReceiver(saverReceiver, filter);
      // reset the internal save filename state
      this.savingFilename = "";
    }

    if (loaderReceiver == null) {
      // loadingFilename starts empty for the same reason: startLoad skips only a name equal to it.
      IntentFilter filter = new IntentFilter("uk.dralarix.benny.hinn.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("uk.dralarix.benny.hinn.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("uk.dralarix.benny.hinn.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("uk.dralarix.benny.hinn.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      this.localBroadcastManager.registerReceiver(loaderReceiver, filter);
      // reset the internal load filename
      this.loadingFilename = "";
    }

    if (updaterReceiver == null) {
      // Downloads forwarded to AudioCacheUpdater for another index report back here.
      IntentFilter filter = new IntentFilter("uk.dralarix.benny.hinn.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("uk.dralarix.benny.hinn.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("uk.dralarix.benny.hinn.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      this.localBroadcastManager.registerReceiver(updaterReceiver, filter);
    }

  }

  @Override
  public void onDestroy() {
    // savingFilename is emptied before saveIfChanged runs. startSaver therefore does not skip this
    // final save because an earlier save of the same name was still recorded.
    if (downloaderReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      this.savingFilename = "";
    }
    if (loaderReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      this.loadingFilename = "";
    }
    if (updaterReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    saveIfChanged();

    // remove listeners
    if (currentCache != null) {
      // Registered maps live on in the static registry after the service is gone. Their callbacks
      // into this service are therefore detached before the reference is dropped.
      currentCache.statusListener = null;
      currentCache.deleteCallback = null;
    }

    currentCache = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind, not onBind, when clients bind again after
    // all have unbound.
    return true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // The action is dereferenced without a null check, so every start intent must carry one of the
    // actions below.
    String action = intent.getAction();
    String filename;

    if (action.equals(SAVE_CACHE_ACTION)) {

      boolean save;
      // An absent or empty FILENAME falls back to currentCacheName. When that is empty too,
      // filename stays null or empty and startSaver ignores the request.
      filename = intent.getStringExtra("uk.dralarix.benny.hinn.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        if (currentCacheName != null && currentCacheName.length() > 0) {
          filename = currentCacheName;
        }
      }

      save = true;
      // With ONLY_IF_CHANGED, the save runs only if some status change came after the start of the
      // last completed save.
      if (intent.getBooleanExtra("uk.dralarix.benny.hinn.extra.ONLY_IF_CHANGED", false)) {
        save = hasUnsavedChanges();
      }
      if (save) saveCache(filename);
    } else if (action.equals(LOAD_CACHE_ACTION)) {
      // Same fallback as for saving: the extra first, then currentCacheName.
      filename = intent.getStringExtra("uk.dralarix.benny.hinn.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        if (currentCacheName != null && currentCacheName.length() > 0) {
          filename = currentCacheName;
        }
      }
      // Another index is made current first; its LOADED result is then applied to it.
      if (filename != null && !filename.equals(currentCacheName)) switchToCache(filename, false);
      // Example: FILENAME b.idx while a.idx is current. If b.idx is not registered, switchToCache
      // creates an empty map and starts the load itself, so this startLoad sees the same
      // loadingFilename and returns. If it is registered, the switch starts nothing, and this call
      // starts the load.
      startLoad(filename);
    } else if (action.equals(SET_ITEM_ACTION)) {
      // nothing to do
    } else if (action.equals(DOWNLOAD_ACTION)) {
     String uri;
     boolean overwrite;
     boolean autoPlay;
     PendingIntent autoPlayIntent;
      // Missing boolean extras default to false; AUTOPLAY_INTENT may be null, and download passes
      // it on only when present.
      uri = intent.getStringExtra("uk.dralarix.benny.hinn.extra.FROM_URI");
      overwrite = intent.getBooleanExtra("uk.dralarix.benny.hinn.extra.OVERWRITE", false);
      autoPlay = intent.getBooleanExtra("uk.dralarix.benny.hinn.extra.AUTOPLAY", false);
      autoPlayIntent = intent.getParcelableExtra("uk.dralarix.benny.hinn.extra.AUTOPLAY_INTENT");
      download(uri, overwrite, autoPlay, autoPlayIntent);
    } else if (action.equals(DELETE_ACTION)) {
      String uri;
      // A missing FROM_URI reaches deleteCached as null, which returns false and does nothing.
      uri = intent.getStringExtra("uk.dralarix.benny.hinn.extra.FROM_URI");
      deleteCached(uri);
    } else if (action.equals("uk.dralarix.benny.hinn.AudioCache.action.START")) {
      // starting the service is all that is needed
    }

    // START_NOT_STICKY means the system does not restart a killed service with a null intent. It
    // restarts it only to deliver start intents still pending.
    return Service.START_NOT_STICKY;

  }

  private boolean hasUnsavedChanges() {
    // Both times start at 0, so nothing counts as unsaved until the first status change stamps
    // lastActivityTime.
    if (lastActivityTime > lastSaveTime) {
      return true;
    } else {
      return false;
    }
  }

  final boolean isPending(String uri) {
    // False for a null uri, and when no download is tracked because the set is null.
    if (pendingDownloads != null
        && uri != null
        && pendingDownloads.contains(uri)) {
      return true;
    } else {
      return false;
    }
  }

  /*
  Adds the uri to the set of currently downloading items.
   */
  private void markPending(String uri) {
    // The set is created on first use; adding a URI already present keeps a single entry.
    if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
    pendingDownloads.add(uri);
  }

  private static void markNotFound(Context context, String filename) {
    // Example: name a.idx is stored as notfound_a.idx = true in the private PREFS_NAME
    // preferences; apply writes to disk asynchronously. An empty name writes nothing.
    if (filename == null || filename.length() == 0) return;
    String key = "notfound_" + filename;
    SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences == null) return;
    SharedPreferences.Editor editor = preferences.edit();
    if (editor == null) return;
    editor.putBoolean(key, true);
    editor.apply();
  }

  static int defaultCacheSize() {
    // The size argument given to every AudioCacheMap this class constructs.
    return 1024;
  }

  final void switchToCache(String filename, boolean mergeOld) {

    // If no map is registered under the name, an empty one is created, registered and loaded.
    // Otherwise the registered map takes this service's callbacks. With mergeOld, mergeFrom is
    // called on it with the old current map, unless they are the same object. currentCacheName
    // changes last either way.
    AudioCacheMap registeredMap = getCache(filename);
    if (registeredMap == null) {
      currentCache = new AudioCacheMap(defaultCacheSize(), cacheListener);
      currentCache.statusListener = cacheStatusListener;
      registerCache(filename, currentCache);
      // Returns at once if this name is already loading, which is the case when the LOADED handler
      // calls switchToCache.
      startLoad(filename);
    } else {

      registeredMap.deleteCallback = cacheListener;
      registeredMap.statusListener = cacheStatusListener;

      if (mergeOld && currentCache != null && registeredMap != currentCache) {
        registeredMap.mergeFrom(currentCache);
      }
      currentCache = registeredMap;
    }

    currentCacheName = filename;

  }

  public final void setStatusListener(CacheOperations.StatusListener listener) {
    statusListener = listener;
  }

  /*
  Downloads the file unless it is already cached.
   */
  public final boolean downloadIfAbsent(String uri) {
    // No overwrite and no autoplay, so a cached entry whose file is on disk is only reported as
    // ALREADY_IN_CACHE.
    return download(uri, false, false, null);
  }

  public final boolean download(String uri, boolean overwrite,
                          boolean autoPlay,
                          PendingIntent autoPlayIntent) {

    // A URI already in flight returns true without touching the counter or the notification.
    if (isPending(uri)) return true;

    // Every call that passes the pending check raises activeDownloads by one and enters the
    // foreground, before the cache and storage checks. A call that starts no download lowers it
    // again.
    Notification notification = getNotificationBuilder()
        .setContentText("")
        .build();
    // setContentText("") clears the file name that an earlier progress update left on the shared
    // builder.
    showForegroundNotification(notification);

    if (currentCache != null && uri != null && uri.length() > 0) {
      // A cached entry is reused only while its file exists. One whose file is gone falls through
      // and is downloaded again; overwrite skips this check entirely.
      if (!overwrite && currentCache.isCached(uri)) {
        String path = currentCache.getPath(uri);
        File file = new File(path);
        if (file.exists()) {
          currentCache.setStatus(uri, CacheItem.Status.READY);
          broadcastAlreadyInCache(uri, path);
          hideForegroundNotification();
          return true;
        }
      }

      if (StorageChecker.isAvailable()) {
        // The map holds QUEUED status and the destination path before FileDownloader starts. The
        // path comes from createFilename and is read back from the map for TO_PATH.
        currentCache.setStatus(uri, CacheItem.Status.QUEUED);
        File destinationDir = new File(currentCache.getDirectory());
        destinationDir.mkdirs();
        String path = currentCache.createFilename(uri);
        currentCache.setPath(uri, path);

        // start downloads

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("uk.dralarix.benny.hinn.extra.FROM_URI", uri);
        intent.putExtra("uk.dralarix.benny.hinn.extra.TO_PATH", currentCache.getPath(uri));
        intent.putExtra("uk.dralarix.benny.hinn.extra.ACCEPT_HEADER", "audio/*");

        intent.putExtra("uk.dralarix.benny.hinn.extra.AUTOPLAY", autoPlay);
        // Tags the download with the index current now. FileDownloaderReceiver compares the tag
        // with currentCacheName when results arrive, since the index may have changed in the
        // meantime.
        intent.putExtra("uk.dralarix.benny.hinn.extra.AUDIO_CACHE_FILENAME", currentCacheName);
        intent.putExtra("uk.dralarix.benny.hinn.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null)
          intent.putExtra("uk.dralarix.benny.hinn.extra.AUTOPLAY_INTENT", autoPlayIntent);

        intent.putExtra("uk.dralarix.benny.hinn.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("uk.dralarix.benny.hinn.extra.UNACCEPTABLE_MIME_TYPES",
            unacceptableMimeTypes);
        startService(intent);
        // Marked pending only after startService. Repeat calls for this URI then return early, and
        // the counter stays raised until the downloader reports an outcome.
        markPending(uri);
        return true;
      } else {
        hideForegroundNotification();
        return false;
      }
    } else {
      hideForegroundNotification();
      return false;
    }
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    if (this.notificationBuilder == null) {
      // Built once and reused, so each progress update changes only the text and the bar.
      // setOnlyAlertOnce stops updates from alerting again; setOngoing keeps the user from
      // dismissing it.
      this.notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  private void showForegroundNotification(Notification notification) {
    this.activeDownloads += 1;
    // Every call posts under the same id, replacing the visible notification rather than adding
    // another.
    startForeground(R.id.audio_download_notification, notification);
  }

  private void hideForegroundNotification() {
    // Undoes one showForegroundNotification. Below-zero results are clamped, and zero removes the
    // notification with the foreground state.
    this.activeDownloads -= 1;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      stopForeground(true);
    }
  }

  private void startSaver(String filename, AudioCacheMap map) {

    // Ignores an empty name, a null map, or a save of the same name already running. Otherwise it
    // publishes the map in the static registry under the name and records the start time that
    // SAVED later copies into lastSaveTime. It then starts AudioCacheSaver, through
    // startForegroundService on API 26 and later and startService before that.
    if (filename != null && filename.length() > 0 && map != null) {
      if (filename.equals(this.savingFilename)) {
        return;
      }
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCache(filename, map);
      intent.putExtra("uk.dralarix.benny.hinn.extra.FILENAME", filename);
      this.savingFilename = filename;
      this.saveStartTime = System.currentTimeMillis();

      ContextCompat.startForegroundService(this, intent);

    }
  }

  /**
   * Starts AudioCacheLoader unless the name is null or empty or the same load is already running.
   * loadingFilename is cleared when the loader reports LOADED (a merge aside), CANCELLED, or an
   * error. A matching pendingLoadName is cleared because that load is now started.
   */
  final void startLoad(String filename) {

      if (filename != null && filename.length() > 0){
        if (filename.equals(this.loadingFilename)) {
          return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("uk.dralarix.benny.hinn.extra.FILENAME", filename);
        this.loadingFilename = filename;
        // loadingFilename is set before the service starts, so a second request for the same name
        // made before the result arrives returns early.
        startService(intent);
        if (filename.equals(this.pendingLoadName)) {
          pendingLoadName = "";
        }
      }
  }

  private void saveIfChanged() {
    // Saves under currentCacheName. When that is empty, startSaver does nothing and the changes
    // stay unsaved.
    if (hasUnsavedChanges()) {
      startSaver(currentCacheName, currentCache);
    }
  }

  final void saveCache(String filename) {
    // Always saves the current map under whatever name is given, and registers it under that name
    // as well.
    startSaver(filename, currentCache);
  }

  public final boolean deleteCached(final String key) {
    // Returns false when there is no map, the key is empty, storage is unavailable, or the key is
    // not cached. Otherwise it returns true, even while deletion is still running. A missing file
    // only clears the flag and sets READY, with no DELETED broadcast; an empty path changes
    // nothing.
    if (currentCache != null
        && key != null && key.length() > 0) {
      if (!StorageChecker.isAvailable()) return false;
      if (currentCache.isCached(key)) {
        final String path = currentCache.getPath(key);
        if (path != null && path.length() > 0) {
          File file = new File(path);
          if (file.exists()) {
            (new FileDeleter(new FileDeleter.DeleteResultListener() {
              @Override
              public void onResult(boolean success) {
                // Only a successful deletion clears the flag, resets the status and reports
                // DELETED; a failure leaves the entry as it was.
                if (success) {
                  currentCache.setFlag(key, false);
                  currentCache.setStatus(key, CacheItem.Status.READY);
                  broadcastDeleted(key, path);
                } else {
                  broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
              }
            })).execute(path);
          } else {
            currentCache.setFlag(key, false);
            currentCache.setStatus(key, CacheItem.Status.READY);
          }
        }
        return true;
      }
    }
    return false;
  }

  public final void setItemFlag(String key, boolean flag) {
    // These setters act on whichever map is current at call time, and do nothing while there is
    // none.
    if (currentCache != null) {
      currentCache.setFlag(key, flag);
    }
  }

  public final void setItemStatus(String key, CacheItem.Status status) {
    if (currentCache != null) {
      currentCache.setStatus(key, status);
    }
  }

  public final void setItemStatusAt(String key, int endPos, CacheItem.Status status) {
    if (currentCache != null) {
      currentCache.setStatusAt(key, endPos, status);
    }
  }

  public static void registerCache(String filename, AudioCacheMap map) {
    // A null map removes the name's entry, and an empty name is ignored. ConcurrentHashMap accepts
    // neither null keys nor null values, and these checks keep both out.
    if (filename != null && filename.length() > 0) {
      if (caches == null) {
        caches = new ConcurrentHashMap<>();
      }
      if (map != null) {
        caches.put(filename, map);
      } else {
        caches.remove(filename);
      }
    }
  }

  public static AudioCacheMap getCache(String filename) {
    AudioCacheMap map = null;
    // Null for an empty name, before any registration, or when the name is not registered.
    if (filename != null && filename.length() > 0 && caches != null) {
      map = caches.get(filename);
    }
    return map;
  }

  public final CacheItem getItem(String key) {
    // These getters read the current map. With none, they return an empty item, false or an empty
    // string instead of null.
    if (currentCache != null) {
      return currentCache.getItem(key);
    } else {
      return CacheItem.empty();
    }
  }

  public final boolean isItemDownloaded(String key) {
    if (currentCache != null) {
      return currentCache.isDownloaded(key);
    } else {
      return false;
    }
  }

  public final void setItemSize(String key, int size) {
    if (currentCache != null) {
      currentCache.setSize(key, size);
    }
  }

  public final boolean isCached(String key) {
    if (currentCache != null) {
      return currentCache.isCached(key);
    } else {
      return false;
    }
  }

  public final String getItemPath(String key) {
    if (currentCache != null) {
      return currentCache.getPath(key);
    } else {
      return "";
    }
  }

  public final String getItemKey(String key) {
    if (currentCache != null) {
      return currentCache.getKey(key);
    } else {
      return "";
    }
  }

  public final String getCacheDirectory() {
    if (currentCache != null) {
      return currentCache.getDirectory();
    } else {
      return "";
    }
  }

  /*
  Download/save broadcasts
  */

  final void broadcastDownloaded(String uri, String path) {
    // DOWNLOADED, DELETED and ALREADY_IN_CACHE carry FROM_URI and TO_PATH. SAVED, LOADED and
    // CANCELLED carry FILENAME, and the error broadcasts carry FILE.
    Intent downloaded = new Intent();
    downloaded.setAction("uk.dralarix.benny.hinn.AudioCache.broadcast.DOWNLOADED");
    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
    downloaded.putExtra("uk.dralarix.benny.hinn.extra.FROM_URI", uri);
    downloaded.putExtra("uk.dralarix.benny.hinn.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(downloaded);
  }

  final void broadcastSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction("uk.dralarix.benny.hinn.AudioCache.broadcast.SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("uk.dralarix.benny.hinn.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastLoaded(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction("uk.dralarix.benny.hinn.AudioCache.broadcast.LOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("uk.dralarix.benny.hinn.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastDeleted(String key, String path) {
    Intent broadcast = new Intent();
    broadcast.setAction("uk.dralarix.benny.hinn.AudioCache.broadcast.DELETED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("uk.dralarix.benny.hinn.extra.FROM_URI", key);
    broadcast.putExtra("uk.dralarix.benny.hinn.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastAlreadyInCache(String key, String path) {
    Intent broadcast = new Intent();
    broadcast.setAction(ALREADY_IN_CACHE_ACTION);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("uk.dralarix.benny.hinn.extra.FROM_URI", key);
    broadcast.putExtra("uk.dralarix.benny.hinn.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastError() {
    Intent error = new Intent();
    error.setAction("uk.dralarix.benny.hinn.AudioCache.broadcast.ERROR");
    error.addCategory(Intent.CATEGORY_DEFAULT);
    // This form carries an empty FILE and no message, so listeners cannot tie it to an item.
    error.putExtra("uk.dralarix.benny.hinn.extra.FILE", "");
    localBroadcastManager.sendBroadcast(error);
  }

  final void broadcastErrorMessage(String filename, String message) {
    Intent error = new Intent();
    error.setAction("uk.dralarix.benny.hinn.AudioCache.broadcast.ERROR");
    error.addCategory(Intent.CATEGORY_DEFAULT);
    // provide an error message to pass to error display
    error.putExtra("uk.dralarix.benny.hinn.extra.ERROR_MESSAGE", message);
    error.putExtra("uk.dralarix.benny.hinn.extra.FILE", filename);
    localBroadcastManager.sendBroadcast(error);
  }

  final void broadcastCancelled(String filename) {
    Intent cancelled = new Intent();
    cancelled.setAction("uk.dralarix.benny.hinn.AudioCache.broadcast.CANCELLED");
    cancelled.addCategory(Intent.CATEGORY_DEFAULT);
    cancelled.putExtra("uk.dralarix.benny.hinn.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(cancelled);
  }

  /**
   * Results that do not name the save in progress are ignored, so a late result from an earlier
   * save changes nothing. All three outcomes clear savingFilename and start a held-back load. Only
   * SAVED advances lastSaveTime; after CANCELLED or ERROR the changes still count as unsaved, and
   * the next saveIfChanged tries again.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("uk.dralarix.benny.hinn.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String saveFilename = intent.getStringExtra("uk.dralarix.benny.hinn.extra.FILENAME");
        if (saveFilename != null && saveFilename.equals(savingFilename)) {
          lastSaveTime = saveStartTime;

          // pass broadcast out to anyone listening
          broadcastSaved(saveFilename);

          // reset state
          savingFilename = "";

          // start pending load if any
          if (pendingLoadName != null && pendingLoadName.length() > 0) {
            startLoad(pendingLoadName);
            pendingLoadName = "";
          }
        }
      } else if ("uk.dralarix.benny.hinn.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String saveFilename = intent.getStringExtra("uk.dralarix.benny.hinn.extra.FILENAME");
        if (saveFilename != null && saveFilename.equals(savingFilename)) {
          broadcastCancelled(saveFilename);

          // reset state
          savingFilename = "";

          // start pending load if any
          if (pendingLoadName != null && pendingLoadName.length() > 0) {
            startLoad(pendingLoadName);
            pendingLoadName = "";
          }
        }
      } else if ("uk.dralarix.benny.hinn.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("uk.dralarix.benny.hinn.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();

          // reset state
          savingFilename = "";

          // start pending load if any
          if (pendingLoadName != null && pendingLoadName.length() > 0) {
            startLoad(pendingLoadName);
            pendingLoadName = "";
          }
        }
      }

    }
  }

  /**
   * With MERGE_AND_DELETE, a LOADED result makes another index's registered map current and
   * deletes that index's file. FILE_NOT_FOUND only records it, and ERROR is ignored. Without the
   * flag, LOADED applies only to the current index; a result for another name just frees
   * loadingFilename.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("uk.dralarix.benny.hinn.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String loadFilename = intent.getStringExtra("uk.dralarix.benny.hinn.extra.FILENAME");
        if (loadFilename != null && loadFilename.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra("uk.dralarix.benny.hinn.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            boolean success = false;
            if (loadFilename != null && loadFilename.length() > 0) {
              // Only a registered map of a different index qualifies. It is re-registered under
              // currentCacheName, so the current name now maps to it, and its own name is removed
              // from the registry at the end.
              if (!loadFilename.equals(currentCacheName)) {
                AudioCacheMap map;
                map = getCache(loadFilename);
                if (map != null) {
                  map.deleteCallback = cacheListener;
                  map.statusListener = cacheStatusListener;
                  if (map != currentCache && currentCache != null) {
                    map.mergeFrom(currentCache);
                  }
                  currentCache = map;
                  registerCache(currentCacheName, currentCache);

                  // the merged file is no longer needed; failure to delete it is ignored
                  File indexFile = getFileStreamPath(loadFilename);
                  final String path = indexFile.getAbsolutePath();
                  if (indexFile.exists()) {
                    (new FileDeleter(new FileDeleter.DeleteResultListener() {
                      @Override
                      public void onResult(boolean success) {

                      }
                    })).execute(path);
                  }
                  markNotFound(AudioCacheService.this, loadFilename);
                  success = true;
                  if (loadFilename != null && loadFilename.length() > 0 && caches != null) {
                    caches.remove(loadFilename);
                  }
                }
              }
            }

            // Only a completed merge stamps lastActivityTime, so the merged index counts as
            // unsaved, and reports LOADED.
            if (success) {
              lastActivityTime = System.currentTimeMillis();
              broadcastLoaded(loadFilename);
            }
          } else if (loadFilename.equals(currentCacheName)) {
            // loadingFilename still holds this name during switchToCache, so a startLoad inside it
            // returns without starting a second load; the name is cleared afterwards. With
            // mergeOld true, mergeFrom runs only if the registered map is not already current.
            switchToCache(loadFilename, true);

            if (loadFilename.equals(pendingLoadName)) {
              pendingLoadName = "";
            }

            // Stamping lastActivityTime makes the freshly loaded map count as unsaved, so the next
            // saveIfChanged writes it.
            lastActivityTime = System.currentTimeMillis();
            broadcastLoaded(loadFilename);
            loadingFilename = "";
          } else if (loadFilename.equals(loadingFilename)) {
            // the load of an index that is no longer current is dropped, and its name freed
            loadingFilename = "";
          }
        }
      } else if ("uk.dralarix.benny.hinn.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String loadFilename = intent.getStringExtra("uk.dralarix.benny.hinn.extra.FILENAME");
        if (loadFilename != null && loadFilename.equals(loadingFilename)) {
          broadcastCancelled(loadFilename);
          loadingFilename = "";
        }
      } else if ("uk.dralarix.benny.hinn.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String loadFilename = intent.getStringExtra("uk.dralarix.benny.hinn.extra.FILENAME");
        // For a merge, the missing file is only recorded with markNotFound. No error is broadcast,
        // and loadingFilename is left as it is.
        if (intent.getBooleanExtra("uk.dralarix.benny.hinn.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, loadFilename);
        } else {
          if (loadFilename != null && loadFilename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      } else if ("uk.dralarix.benny.hinn.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String loadFilename = intent.getStringExtra("uk.dralarix.benny.hinn.extra.FILENAME");
        // Errors during a merge are ignored; loadingFilename is left as it is.
        if (!intent.getBooleanExtra("uk.dralarix.benny.hinn.extra.MERGE_AND_DELETE", false)) {
          if (loadFilename != null && loadFilename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }

    }
  }

  /**
   * Each outcome is applied when the download was tagged with the current index, or when
   * currentCache.isDownloaded(key) is true. isCurrent is computed once from AUDIO_CACHE_FILENAME.
   * The action checks are separate ifs, but only one can match a given action.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String saveDescription;
      String key;
      String toPath;
      long nowBytes;
      long maxBytes;
      String filename;
      boolean isCurrent;

      filename =
          intent.getStringExtra("uk.dralarix.benny.hinn.extra.AUDIO_CACHE_FILENAME");
      isCurrent = (filename != null && filename.equals(currentCacheName));

      if ("uk.dralarix.benny.hinn.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        key = intent.getStringExtra("uk.dralarix.benny.hinn.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (isCurrent || currentCache.isDownloaded(key)) {

            toPath = intent.getStringExtra("uk.dralarix.benny.hinn.extra.TO_PATH");

            currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);

            // Adding the key again changes nothing for downloads started by download. Keys not yet
            // in the set get tracked here, so the end handlers below treat them as pending.
            markPending(key);

            // pass broadcast out to anyone listening
            Intent downloading = new Intent();
            downloading.setAction("uk.dralarix.benny.hinn.AudioCache.broadcast.DOWNLOADING");
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            downloading.putExtra("uk.dralarix.benny.hinn.extra.FROM_URI", key);
            downloading.putExtra("uk.dralarix.benny.hinn.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(downloading);

          }
        }
      }

      if ("uk.dralarix.benny.hinn.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        key = intent.getStringExtra("uk.dralarix.benny.hinn.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (isCurrent || currentCache.isDownloaded(key)) {

            toPath = intent.getStringExtra("uk.dralarix.benny.hinn.extra.TO_PATH");

            // The flag is set before the status, so a status listener reacting to DOWNLOADED
            // already sees the flag.
            currentCache.setFlag(key, true);
            currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);

            boolean autoPlay = intent.getBooleanExtra("uk.dralarix.benny.hinn.extra.AUTOPLAY", false);
            if (autoPlay) {
              PendingIntent pendingIntent = intent.getParcelableExtra("uk.dralarix.benny.hinn.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null) {
                // A cancelled PendingIntent throws CanceledException. It is caught so the
                // bookkeeping below still runs.
                try {
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {

                }
              }
            }
            // notify is taken before the key leaves the pending set, because isPending would be
            // false afterwards.
            boolean notify = isCurrent || isPending(key);
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            // pass broadcast out to anyone listening
            broadcastDownloaded(key, toPath);
            // Only tracked downloads lower the counter. At zero, the index is saved if changed,
            // then the foreground notification is removed.
            if (notify) {
              activeDownloads -= 1;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          // Both blocks can run for one broadcast: when the tag names another index but
          // currentCache.isDownloaded(key) is true.
          if (!isCurrent) {
            // downloads for another cache file are recorded by AudioCacheUpdater
            toPath = intent.getStringExtra("uk.dralarix.benny.hinn.extra.TO_PATH");
            if (filename != null && filename.length() > 0
                && key != null && key.length() > 0
                && toPath != null && toPath.length() > 0) {

                // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied first;
                // the three named extras then overwrite any copies. AudioCacheUpdaterReceiver
                // listens for the updater's outcomes.
                Intent updateIntent = new Intent("uk.dralarix.benny.hinn.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null,
                    getApplicationContext(),
                    AudioCacheUpdater.class);

                if (intent != null) {
                  updateIntent.putExtras(intent.getExtras());
                }
                updateIntent.putExtra("uk.dralarix.benny.hinn.extra.AUDIO_CACHE_FILENAME", filename);
                updateIntent.putExtra("uk.dralarix.benny.hinn.extra.KEY", key);
                updateIntent.putExtra("uk.dralarix.benny.hinn.extra.PATH", toPath);
                ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }

          }

        }
      }

      if ("uk.dralarix.benny.hinn.FileDownloader.broadcast.PROGRESS".equals(action)) {
        key = intent.getStringExtra("uk.dralarix.benny.hinn.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (isCurrent || currentCache.isDownloaded(key)) {

            // Missing byte extras default to 0.
            nowBytes = intent.getLongExtra("uk.dralarix.benny.hinn.extra.PROGRESS_BYTES", 0L);
            maxBytes = intent.getLongExtra("uk.dralarix.benny.hinn.extra.TOTAL_BYTES", 0L);

            toPath = intent.getStringExtra("uk.dralarix.benny.hinn.extra.TO_PATH");
            if (toPath == null) {
              saveDescription = "";
            } else {
              // The label is the part after the last slash, or after the last backslash if there
              // is no slash. For example, /a/b/talk.mp3 gives talk.mp3; a path with neither is
              // shown whole.
              int lastSlash = toPath.lastIndexOf('/');
              if (lastSlash < 0) {
                lastSlash = toPath.lastIndexOf('\\');
              }
              if (lastSlash < 0) {
                saveDescription = toPath;
              } else {
                saveDescription = toPath.substring(lastSlash + 1);
              }
            }

            // setProgress takes the maximum first, then the current value. Both are narrowed from
            // long to int, and the bar is determinate.
            Notification notification = getNotificationBuilder()
                .setContentText(saveDescription)
                .setProgress((int) maxBytes, (int) nowBytes, false)
                .build();

            // Posting under the foreground notification's id updates that same notification in
            // place.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }

      if ("uk.dralarix.benny.hinn.FileDownloader.broadcast.CANCELLED".equals(action)) {
        key = intent.getStringExtra("uk.dralarix.benny.hinn.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (isCurrent || currentCache.isDownloaded(key)) {
            // Same bookkeeping as DOWNLOADED, but no CANCELLED broadcast is sent from here.
            currentCache.setStatus(key, CacheItem.Status.CANCELLED);

            boolean notify = isCurrent || isPending(key);
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            if (notify) {
              activeDownloads -= 1;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }

      if ("uk.dralarix.benny.hinn.FileDownloader.broadcast.ERROR".equals(action)) {
        key = intent.getStringExtra("uk.dralarix.benny.hinn.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (isCurrent || currentCache.isDownloaded(key)) {
            currentCache.setStatus(key, CacheItem.Status.ERROR);

            // A non-empty ERROR_MESSAGE is passed on with the key. Otherwise the generic error,
            // with an empty FILE, goes out.
            String customMessage = intent.getStringExtra("uk.dralarix.benny.hinn.extra.ERROR_MESSAGE");
            if (customMessage != null && customMessage.length() > 0) {
              broadcastErrorMessage(key, customMessage);
            } else {
              broadcastError();
            }

            boolean notify = isCurrent || isPending(key);
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            if (notify) {
              activeDownloads -= 1;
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

  /**
   * Finishes downloads that were forwarded to AudioCacheUpdater for another index. SAVED always
   * reports DOWNLOADED, but lowers the counter only for a pending key. CANCELLED and ERROR send
   * nothing out; they only release a pending key and its counter slot.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String key;
      String path;

      if ("uk.dralarix.benny.hinn.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        key = intent.getStringExtra("uk.dralarix.benny.hinn.extra.KEY");
        if (key == null || key.length() == 0) return;
        path = intent.getStringExtra("uk.dralarix.benny.hinn.extra.PATH");

        // The autoplay extras are read from the updater's broadcast itself, not from the original
        // download request.
        boolean autoPlay = intent.getBooleanExtra("uk.dralarix.benny.hinn.extra.AUTOPLAY", false);
        if (autoPlay) {
          PendingIntent pendingIntent = intent.getParcelableExtra("uk.dralarix.benny.hinn.extra.AUTOPLAY_INTENT");
          if (pendingIntent != null) {
            try {
              pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {

            }
          }
        }

        // For a pending key, it is removed before DOWNLOADED goes out, and at zero the index is
        // saved if changed before the foreground state ends.
        if (isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }

          // pass broadcast out to anyone listening
          broadcastDownloaded(key, path);
          activeDownloads -= 1;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        } else {
          // pass broadcast out to anyone listening
          broadcastDownloaded(key, path);
        }
      } else if ("uk.dralarix.benny.hinn.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        key = intent.getStringExtra("uk.dralarix.benny.hinn.extra.KEY");
        // A key that is not pending is ignored, so a late or repeated result cannot lower the
        // counter a second time.
        if (key != null && key.length() > 0 && isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }

          activeDownloads -= 1;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      } else if ("uk.dralarix.benny.hinn.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        key = intent.getStringExtra("uk.dralarix.benny.hinn.extra.KEY");
        if (key != null && key.length() > 0
            && isPending(key)) {

          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }

          activeDownloads -= 1;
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
