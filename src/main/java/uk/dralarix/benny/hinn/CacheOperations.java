/*
 * Lists the calls a bound client makes on AudioCacheService through ServiceBinder, as the test
 * does by casting getService().
 */
package uk.dralarix.benny.hinn;

import android.app.PendingIntent;

/**
 * The cache calls that AudioCacheService offers to a bound client.
 */
public interface CacheOperations {

  interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
  }

  /**
   * In the test this gives false when external storage is not mounted.
   */
  boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

  /**
   * In the test a true result is followed by QUEUED, DOWNLOADING and DOWNLOADED status changes.
   */
  boolean downloadIfAbsent(String uri);

  boolean deleteCached(String key);

  void setItemFlag(String key, boolean flag);

  void setItemStatus(String key, CacheItem.Status status);

  void setItemStatusAt(String key, int endPos, CacheItem.Status status);

  void setItemSize(String key, int size);

  CacheItem getItem(String key);

  boolean isItemDownloaded(String key);

  boolean isCached(String key);

  String getItemPath(String key);

  String getItemKey(String key);

  String getCacheDirectory();

  void setStatusListener(StatusListener listener);
}
