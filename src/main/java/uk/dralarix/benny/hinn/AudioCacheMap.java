/*
 * Wraps an access-ordered LinkedHashMap of CacheItems. Any lookup through item, getItem, getPath,
 * isCached or isDownloaded moves that key to the most recent end, and a put that takes the size
 * past maxItems drops the eldest item and deletes its file. Setters create an item on first use,
 * so setting anything on an unknown key adds it and may evict another. writeTo and readFrom save
 * and rebuild the items as JSON in that order, so an index file keeps its recency order.
 */
package uk.dralarix.benny.hinn;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The index of cached audio, keyed by URI. It holds at most maxItems items: one more drops the
 * least recently used item and deletes its file. The map is shared between the service and the
 * index services' worker threads, so every access is synchronized.
 */
public class AudioCacheMap {

  /**
   * With a limit of 0, any item is dropped and its file deleted the moment it is added.
   */
  static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  public interface DeleteCallback {
    void onDeleted(String key, String path, boolean success);
  }

  CacheOperations.StatusListener statusListener;
  DeleteCallback deleteCallback;

  private final Map<String, CacheItem> items;

  public AudioCacheMap(final int maxItems, DeleteCallback deleteCallback) {
    this.deleteCallback = deleteCallback;
    this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // Runs after every put of a new key; with maxItems 2 the third distinct key makes size 3
        // and evicts one item, so no more than maxItems remain once a put returns.
        if (size() <= maxItems) return false;
        deleteFile(eldest.getValue());
        return true;
      }
    };
  }

  /**
   * Deletes the file of a dropped item, when it has one, and reports it to deleteCallback.
   */
  private void deleteFile(CacheItem item) {
    File file = new File(item.path);
    // An item with no path, or whose file is already gone, is dropped without a callback.
    if (item.path.length() > 0 && file.exists()) {
      boolean success = file.delete();
      if (deleteCallback != null) {
        deleteCallback.onDeleted(item.key, item.path, success);
      }
    }
  }

  /**
   * The item under key, created when new.
   */
  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem(key);
      items.put(key, item);
    }
    return item;
  }

  public synchronized void setStatus(String key, CacheItem.Status status) {
    item(key).status = status;
    if (statusListener != null) {
      statusListener.onStatusChanged(key, status);
    }
  }

  /**
   * endPos is stored first so a listener called from setStatus already sees it; the nested call
   * reenters the lock this thread holds.
   */
  public synchronized void setStatusAt(String key, int endPos, CacheItem.Status status) {
    item(key).endPos = endPos;
    setStatus(key, status);
  }

  public synchronized void setPath(String key, String path) {
    item(key).path = path;
  }

  public synchronized void setFlag(String key, boolean flag) {
    item(key).flag = flag;
  }

  public synchronized void setSize(String key, int size) {
    item(key).size = size;
  }

  public synchronized String getPath(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.path : "";
  }

  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    // The empty item is new on each call and never stored, so changes to it do not reach the map.
    return item != null ? item : CacheItem.empty();
  }

  /**
   * True when an item with a path is held under key.
   */
  public synchronized boolean isCached(String key) {
    CacheItem item = items.get(key);
    return item != null && item.path.length() > 0;
  }

  public synchronized boolean isDownloaded(String key) {
    CacheItem item = items.get(key);
    return item != null && item.flag;
  }

  /**
   * The key of the item held under s or whose path is s; "" when there is none.
   */
  public synchronized String getKey(String s) {
    // containsKey and iterating values are not accesses, so getKey leaves the recency order as it
    // is.
    if (items.containsKey(s)) return s;
    for (CacheItem item : items.values()) {
      if (item.path.equals(s)) return item.key;
    }
    return "";
  }

  /**
   * The app's own audio folder on external storage.
   */
  public String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/uk.dralarix.benny.hinn/files/audio").getPath();
  }

  /**
   * A path in getDirectory() for uri: a name derived from the whole URI, then the URI's file name.
   */
  public String createFilename(String uri) {
    // nameUUIDFromBytes gives the same UUID for the same bytes, so one URI always maps to one
    // path, while .../1/a.mp3 and .../2/a.mp3 still get different paths.
    String name = UUID.nameUUIDFromBytes(uri.getBytes()) + "-" + URLUtil.guessFileName(uri, null, null);
    return new File(getDirectory(), name).getPath();
  }

  /**
   * Copies every item of other into this map, replacing an item under the same key.
   */
  public void mergeFrom(AudioCacheMap other) {
    List<CacheItem> copies = new ArrayList<>();
    // Copies are taken under other's lock and added under this one afterwards, so the two locks
    // are never held together and two maps merging into each other cannot deadlock.
    synchronized (other) {
      for (CacheItem item : other.items.values()) {
        copies.add(new CacheItem(item));
      }
    }
    synchronized (this) {
      for (CacheItem item : copies) {
        // put may evict this map's least recently used items, deleting their files, once the
        // merged count passes maxItems.
        items.put(item.key, item);
      }
    }
  }

  /**
   * Writes the items, least recently used first, as a JSON array.
   */
  synchronized void writeTo(OutputStream out) throws IOException {
    JSONArray array = new JSONArray();
    try {
      for (CacheItem item : items.values()) {
        array.put(new JSONObject()
            .put("key", item.key)
            .put("path", item.path)
            .put("flag", item.flag)
            .put("status", item.status.name())
            .put("size", item.size)
            .put("endPos", item.endPos));
      }
    } catch (JSONException e) {
      throw new IOException(e);
    }
    out.write(array.toString().getBytes("UTF-8"));
  }

  /**
   * Adds the items written by writeTo.
   */
  synchronized void readFrom(InputStream in) throws IOException {
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int count; (count = in.read(buffer)) != -1; ) {
      text.write(buffer, 0, count);
    }
    try {
      JSONArray array = new JSONArray(text.toString("UTF-8"));
      for (int i = 0; i < array.length(); i++) {
        JSONObject object = array.getJSONObject(i);
        CacheItem item = new CacheItem(object.getString("key"));
        item.path = object.getString("path");
        item.flag = object.getBoolean("flag");
        // valueOf throws IllegalArgumentException for an unknown status name, which is turned into
        // an IOException like any missing or mistyped field.
        item.status = CacheItem.Status.valueOf(object.getString("status"));
        item.size = object.getInt("size");
        item.endPos = object.getInt("endPos");
        // Items already in the map stay, and one under the same key is replaced; here too a count
        // past maxItems evicts items and deletes their files.
        items.put(item.key, item);
      }
    } catch (JSONException | IllegalArgumentException e) {
      throw new IOException(e);
    }
  }
}
