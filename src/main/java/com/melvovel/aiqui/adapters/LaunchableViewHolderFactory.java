/*
 * Builds a card view holder inside a parent and wires it to the given callbacks.
 */
package com.melvovel.aiqui.adapters;

import android.content.Context;
import android.view.ViewGroup;

public interface LaunchableViewHolderFactory {
  LaunchableViewHolderBase createViewHolder(Context context, ViewGroup parent,
      LaunchableAdapterCallbacks callbacks);
}
