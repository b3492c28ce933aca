/*
 * Handles each request on an IntentService worker thread. It checks that the named file exists in
 * the app's private files, parses it into a fresh AudioCacheMap through readIndex, hands the map
 * to AudioCacheService.registerCache and reports the outcome with a local broadcast.
 * AudioCacheUpdater also calls readIndex, so both read an index the same way.
 */
package uk.dralarix.benny.hinn;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's index file named FILENAME into a new map, registers it under that name
 * (AudioCacheService.registerCache) and broadcasts LOADED; a missing file gives FILE_NOT_FOUND and
 * an unreadable one ERROR. Every broadcast carries the request's extras, MERGE_AND_DELETE among
 * them.
 */
public class AudioCacheLoader extends IntentService {
  static final String BROADCAST_LOADED = "uk.dralarix.benny.hinn.AudioCacheLoader.broadcast.LOADED";
  static final String BROADCAST_FILE_NOT_FOUND = "uk.dralarix.benny.hinn.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  static final String BROADCAST_ERROR = "uk.dralarix.benny.hinn.AudioCacheLoader.broadcast.ERROR";

  public AudioCacheLoader() {
    super(AudioCacheLoader.class.getSimpleName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
    String result;
    // A null name counts as a missing file, so getFileStreamPath is never reached with null.
    if (filename == null || !getFileStreamPath(filename).exists()) {
      result = BROADCAST_FILE_NOT_FOUND;
    } else {
      try {
        AudioCacheService.registerCache(filename, readIndex(this, filename));
        result = BROADCAST_LOADED;
      } catch (IOException e) {
        e.printStackTrace();
        result = BROADCAST_ERROR;
      }
    }
    Intent broadcast = new Intent(result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // putExtras copies every extra of the request, so receivers get FILENAME back without it being
    // set here.
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  static AudioCacheMap readIndex(Context context, String filename) throws IOException {
    // The limit is defaultCacheSize and there is no deleteCallback, so a file holding more items
    // than that loses its least recently used ones while readFrom runs, and their audio files are
    // deleted without any report.
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
    try (InputStream in = context.openFileInput(filename)) {
      map.readFrom(in);
    }
    return map;
  }
}
