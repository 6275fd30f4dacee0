/*
 * Binds one launchable card: its title, progress bar and icon, plus a background color taken from
 * the icon's palette. The adapter calls setTitle and setAsFinished on each bind, and setUpFor only
 * for downloaded launchables. setUpFor decodes the icon file on an AsyncTask, whose result sets
 * the image and starts a palette pass that colors the background. Drag selection and release
 * animate the card elevation up to four times its default and back. Clicks report the adapter
 * position through the adapter callbacks.
 */
package com.melvovel.aiqui.adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvovel.aiqcore.logging.AiqLogging;
import com.melvovel.aiqcore.protocol.Launchable;
import com.melvovel.aiqui.R;
import com.melvovel.aiqui.utils.ColorUtils;

import java.lang.ref.WeakReference;

public final class LaunchableCardViewHolder extends LaunchableViewHolderBase {
  private static final String TAG = LaunchableCardViewHolder.class.getSimpleName();

  private final LaunchableAdapterCallbacks mAdapterCallbacks;
  private final CardView mCardView;
  private final Context mContext;
  private final View mBackground;
  private final ImageView mIcon;
  private final ProgressBar mProgressBar;
  private final TextView mTitle;
  private final View mRootView;
  private final PaletteListener mPaletteListener = new PaletteListener();
  /**
   * Read from the inflated card, so the raised value follows the layout. For example, a default of
   * 2 gives 8.
   */
  private float mDefaultCardElevation;
  private float mHeightenedCardElevation;
  /**
   * The latest icon load, kept so a rebind can cancel it.
   */
  private IconLoaderAsyncTask mIconLoader;

  public LaunchableCardViewHolder(View itemView, Context context,
      LaunchableAdapterCallbacks adapterCallbacks) {
    super(itemView);

    mRootView = itemView;
    mContext = context;
    mAdapterCallbacks = adapterCallbacks;
    mCardView = (CardView) mRootView.findViewById(R.id.launchable_card);
    mBackground = mRootView.findViewById(R.id.launchable_card_background);
    mIcon = (ImageView) mRootView.findViewById(R.id.launchable_card_image);
    mProgressBar = (ProgressBar) mRootView.findViewById(R.id.launchable_card_progress);
    mTitle = (TextView) mRootView.findViewById(R.id.launchable_card_name);

    mDefaultCardElevation = mCardView.getCardElevation();
    mHeightenedCardElevation = mDefaultCardElevation * 4.0f;
  }

  @Override
  public void onClick(View v) {
    // The position can be RecyclerView.NO_POSITION (-1) while the item is being removed or a
    // layout is pending, and the callback then receives -1.
    mAdapterCallbacks.onLaunchableClick(getAdapterPosition());
  }

  @Override
  public void onItemClear() {
    // This is the reverse of onItemSelected, bringing the card back down to its default elevation.
    animateCardElevation(mHeightenedCardElevation, mDefaultCardElevation);
  }

  @Override
  public void onItemSelected() {
    animateCardElevation(mDefaultCardElevation, mHeightenedCardElevation);
  }

  @Override
  public void setAsFinished(boolean finished) {
    if (finished) {
      mTitle.setTextColor(ContextCompat.getColor(mContext, R.color.appear_text_dark));
      mProgressBar.setVisibility(View.INVISIBLE);
      // Progress is reset in both states so a recycled holder never shows an earlier item's
      // progress.
      mProgressBar.setProgress(0);
      // Clicks are only wired while finished; a holder reused as unfinished drops the listener.
      mRootView.setOnClickListener(this);
    } else {
      mTitle.setTextColor(ContextCompat.getColor(mContext, R.color.appear_lightest_grey));
      mProgressBar.setVisibility(View.VISIBLE);
      mProgressBar.setProgress(0);
      mRootView.setOnClickListener(null);
    }
  }

  @Override
  public void setProgress(int progress) {
    mProgressBar.setProgress(progress);
  }

  @Override
  public void setTitle(CharSequence title) {
    mTitle.setText(title);
  }

  @Override
  public void setUpFor(Launchable launchable) {
    final String iconPath = launchable.getIconPath();
    // Decoding runs off the main thread; a load still running for an earlier item of a recycled
    // holder is cancelled, so its icon never reaches this one.
    if (mIconLoader != null) {
      mIconLoader.cancel(true);
    }
    // A null or empty path takes the default icon and teal background straight away, without a
    // background task.
    if (!TextUtils.isEmpty(iconPath)) {
      IconLoaderAsyncTask iconLoader = new IconLoaderAsyncTask(this);
      mIconLoader = iconLoader;
      iconLoader.execute(iconPath);
    } else {
      setDefaultIconAndBackground();
      // An issue is logged each time such a launchable is bound.
      AiqLogging.getInstance().sendIssue(
          "Launchable (" + launchable.getName() + ") has no icon, using default");
    }
  }

  // Elevation is only animated on Lollipop and later
  private void animateCardElevation(float fromElevation, float toElevation) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Animates the card's "elevation" property over 200 ms. On older versions the card keeps its
      // elevation while dragged.
      ObjectAnimator.ofFloat(mCardView, "elevation", fromElevation, toElevation)
          .setDuration(200)
          .start();
    }
  }

  private void setBackgroundColor(int color) {
    mBackground.setBackgroundColor(color);
  }

  private void setDefaultIconAndBackground() {
    mBackground.setBackgroundColor(ContextCompat.getColor(mContext, R.color.appear_teal));
    // WRAP_CONTENT lets the default drawable show at its own size.
    mIcon.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
    mIcon.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    mIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_launchable_default));
  }

  private final class IconLoaderAsyncTask extends AsyncTask<String, Void, Bitmap> {
    // The view holder is only weakly referenced while the icon loads
    private final WeakReference<LaunchableCardViewHolder> viewHolderReference;

    public IconLoaderAsyncTask(LaunchableCardViewHolder holder) {
      viewHolderReference = new WeakReference<>(holder);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
      // decodeFile returns null when the file cannot be decoded, which onPostExecute handles by
      // falling back to the default icon.
      return BitmapFactory.decodeFile(params[0]);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      if (bitmap != null) {
        LaunchableCardViewHolder viewHolder = viewHolderReference.get();
        if (viewHolder != null) {
          viewHolder.mIcon.setImageBitmap(bitmap);
          // Palette generation runs asynchronously and reports to the holder's listener, which
          // sets the background.
          new Palette.Builder(bitmap).generate(viewHolder.mPaletteListener);
        }
      } else {
        Log.w(TAG, "Bitmap loading failed");
        LaunchableCardViewHolder viewHolder = viewHolderReference.get();
        if (viewHolder != null) {
          viewHolder.setDefaultIconAndBackground();
        }
      }
    }
  }

  private final class PaletteListener implements Palette.PaletteAsyncListener {
    @Override
    public void onGenerated(Palette palette) {
      if (mBackground != null) {
        setBackgroundColor(
            ColorUtils.getDominantColor(palette, ContextCompat.getColor(mContext, android.R.color.white)));
      }
    }
  }
}
