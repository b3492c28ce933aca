/*
 * Holds one cache entry's mutable fields; the copy constructor copies every field, and mergeFrom
 * uses it so the two maps never share an item.
 */
package uk.dralarix.benny.hinn;

/**
 * One entry of an AudioCacheMap. flag is set once the file at path has been downloaded.
 */
public class CacheItem {

  public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  public final String key;
  /**
   * A new item has an empty path, so isCached is false for it until setPath.
   */
  public String path = "";
  public boolean flag;
  public Status status = Status.READY;
  public int size;
  public int endPos;

  CacheItem(String key) {
    this.key = key;
  }

  CacheItem(CacheItem other) {
    this(other.key);
    path = other.path;
    flag = other.flag;
    status = other.status;
    size = other.size;
    endPos = other.endPos;
  }

  public static CacheItem empty() {
    return new CacheItem("");
  }
}
