/*
 * Stand-in for the uni-app runtime's callback to a JS function (not packaged, no registry serves
 * it): invoke answers once, invokeAndKeepAlive keeps the callback for later events.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
  void invoke(Object data);

  void invokeAndKeepAlive(Object data);
}
