/*
 * Lets the host react when launchables are added or removed, or a card is clicked.
 */
package com.melvovel.aiqui.adapters;

public interface LaunchableAdapterCallbacks {
  void onLaunchableAdded();

  void onLaunchableRemoved();

  void onLaunchableClick(int position);
}
