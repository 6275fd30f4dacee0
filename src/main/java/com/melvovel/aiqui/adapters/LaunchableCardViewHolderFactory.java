/*
 * Inflates the launchable card layout and wraps it in a LaunchableCardViewHolder with the given
 * context and callbacks.
 */
package com.melvovel.aiqui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovel.aiqui.R;

public final class LaunchableCardViewHolderFactory implements LaunchableViewHolderFactory {

  private LayoutInflater mLayoutInflater;

  @Override
  public LaunchableViewHolderBase createViewHolder(Context context, ViewGroup parent,
      LaunchableAdapterCallbacks callbacks) {
    // The inflater comes from the first context passed in and is reused for every later call.
    if (mLayoutInflater == null) {
      mLayoutInflater = LayoutInflater.from(context);
    }
    // attachToRoot is false because RecyclerView adds the item view to the parent itself.
    View v = mLayoutInflater.inflate(R.layout.launchable_card, parent, false);

    return new LaunchableCardViewHolder(v, context, callbacks);
  }
}
