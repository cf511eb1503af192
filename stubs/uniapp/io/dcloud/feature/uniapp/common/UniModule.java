/*
 * Stand-in for the uni-app runtime's module base class (not packaged, no registry serves it): only
 * the members this library calls. The host sets both instance fields before calling a JS method.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
  public UniSDKInstance mUniSDKInstance;
  public UniSDKInstance mWXSDKInstance;

  public UniModule() {
  }

  /** The host forwards the Activity's permission results to every module. */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  }
}
