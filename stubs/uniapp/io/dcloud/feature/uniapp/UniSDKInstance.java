/*
 * Stand-in for the uni-app runtime's page instance (not packaged, no registry serves it): only the
 * member this library calls. The host creates one for each page and hands it to every module.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
  private final Context context;

  public UniSDKInstance(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }
}
