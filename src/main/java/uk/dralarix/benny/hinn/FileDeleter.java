/*
 * Only the first path given to execute is deleted. A missing file and a failed delete both give
 * false to the listener, which is called once per execute, after the background work ends.
 */
package uk.dralarix.benny.hinn;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread and hands the outcome to the
 * listener on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

  public interface DeleteResultListener {
    void onResult(boolean success);
  }

  private final DeleteResultListener listener;

  public FileDeleter(DeleteResultListener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean success) {
    listener.onResult(success);
  }
}
