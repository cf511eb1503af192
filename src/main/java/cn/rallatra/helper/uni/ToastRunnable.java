/*
 * Carries a toast's text and duration to the UI thread, where run shows it on the given Activity
 * after PakModule posts it with runOnUiThread.
 */
package cn.rallatra.helper.uni;

import android.app.Activity;
import android.widget.Toast;

class ToastRunnable implements Runnable {

  private final Activity activity;
  private final String content;
  private final int duration;

  ToastRunnable(PakModule pakModule, Activity activity, String content, int duration) {
    this.activity = activity;
    this.content = content;
    this.duration = duration;
  }

  @Override
  public void run() {
    Toast.makeText(activity, content, duration).show();
  }
}
