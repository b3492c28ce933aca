/*
 * Checks the state on every call; any state but mounted, including read-only, gives false.
 */
package uk.dralarix.benny.hinn;

import android.os.Environment;

public class StorageChecker {

  /**
   * True when external storage, where the audio cache lives, is mounted.
   */
  public static boolean isAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
