/*
 * Sets out what the adapter needs from a card holder: click handling, drag feedback from the touch
 * helper, and setters for title, progress, finished state and launchable content. The adapter
 * calls setTitle and setAsFinished on every bind, and calls setUpFor only for downloaded
 * launchables.
 */
package com.melvovel.aiqui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melvovel.aiqcore.protocol.Launchable;
import com.melvovel.aiqui.utils.LaunchableTouchHelperCallback;

public abstract class LaunchableViewHolderBase extends RecyclerView.ViewHolder
    implements View.OnClickListener, LaunchableTouchHelperCallback.LaunchableTouchHelperViewHolder {

  protected LaunchableViewHolderBase(View itemView) {
    super(itemView);
  }

  public abstract void onClick(View v);

  public abstract void onItemClear();

  public abstract void onItemSelected();

  public abstract void setAsFinished(boolean finished);

  public abstract void setProgress(int progress);

  public abstract void setTitle(CharSequence title);

  public abstract void setUpFor(Launchable launchable);
}
