// Stand-in for the support library's Palette (palette-v7 is not served): picks a few typical
// colours of a bitmap from its own pixels. Every opaque, not near-black or near-white pixel is
// sorted by its HSL saturation and lightness into a swatch kind (vibrant or muted, light, normal
// or dark) and by its hue into one of 12 sectors; a kind's swatch is the average colour of its
// most populous sector, its population the number of (sampled) pixels in that sector.
package android.support.v7.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

public final class Palette {
    /** Bitmaps with more pixels than this are sampled on a grid down to about this many. */
    private static final int MAX_SAMPLED_PIXELS = 112 * 112;
    private static final int HUE_SECTORS = 12;
    /** Pixels at least this saturated count as vibrant, the rest as muted. */
    private static final float MIN_VIBRANT_SATURATION = 0.35f;
    /** Lightness bounds: below DARK is dark, above LIGHT is light; outside the NEAR_* bounds is ignored. */
    private static final float DARK_LIGHTNESS = 0.3f;
    private static final float LIGHT_LIGHTNESS = 0.6f;
    private static final float NEAR_BLACK_LIGHTNESS = 0.05f;
    private static final float NEAR_WHITE_LIGHTNESS = 0.95f;

    private static final int VIBRANT = 0;
    private static final int LIGHT_VIBRANT = 1;
    private static final int DARK_VIBRANT = 2;
    private static final int MUTED = 3;
    private static final int LIGHT_MUTED = 4;
    private static final int DARK_MUTED = 5;
    private static final int KINDS = 6;

    private final Swatch[] mSwatches;

    private Palette(Swatch[] swatches) {
        mSwatches = swatches;
    }

    public interface PaletteAsyncListener {
        void onGenerated(Palette palette);
    }

    /**
     * This Swatch gives only the population; the library's Swatch also offers getRgb, getHsl and
     * title and body text colours.
     */
    public static final class Swatch {
        private final int mRgb;
        private final int mPopulation;

        private Swatch(int rgb, int population) {
            mRgb = rgb;
            mPopulation = population;
        }

        /** Number of sampled pixels this swatch stands for. */
        public int getPopulation() {
            return mPopulation;
        }
    }

    public static final class Builder {
        private final Bitmap mBitmap;

        public Builder(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        /** Computes the palette off the main thread and hands it to the listener on the main thread. */
        public void generate(final PaletteAsyncListener listener) {
            new AsyncTask<Bitmap, Void, Palette>() {
                @Override
                protected Palette doInBackground(Bitmap... params) {
                    return compute(params[0]);
                }

                @Override
                protected void onPostExecute(Palette palette) {
                    listener.onGenerated(palette);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mBitmap);
        }
    }

    public Swatch getVibrantSwatch() {
        return mSwatches[VIBRANT];
    }

    public Swatch getLightVibrantSwatch() {
        return mSwatches[LIGHT_VIBRANT];
    }

    public Swatch getMutedSwatch() {
        return mSwatches[MUTED];
    }

    public Swatch getDarkMutedSwatch() {
        return mSwatches[DARK_MUTED];
    }

    public int getVibrantColor(int defaultColor) {
        return colorOf(VIBRANT, defaultColor);
    }

    public int getLightVibrantColor(int defaultColor) {
        return colorOf(LIGHT_VIBRANT, defaultColor);
    }

    public int getMutedColor(int defaultColor) {
        return colorOf(MUTED, defaultColor);
    }

    public int getDarkMutedColor(int defaultColor) {
        return colorOf(DARK_MUTED, defaultColor);
    }

    private int colorOf(int kind, int defaultColor) {
        return mSwatches[kind] != null ? mSwatches[kind].mRgb : defaultColor;
    }

    /**
     * Swatches here are averages of hue sectors, unlike the support library, which quantizes the
     * colours and scores them against target saturation and lightness.
     */
    private static Palette compute(Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        final int step = Math.max(1, (int) Math.ceil(Math.sqrt((double) pixels.length / MAX_SAMPLED_PIXELS)));

        // Per kind and hue sector: pixel count and the sums of the red, green and blue values.
        final int[][] counts = new int[KINDS][HUE_SECTORS];
        final long[][][] sums = new long[KINDS][HUE_SECTORS][3];
        final float[] hsl = new float[3];

        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                final int pixel = pixels[y * width + x];
                if (Color.alpha(pixel) < 128) {
                    continue;
                }
                final int r = Color.red(pixel);
                final int g = Color.green(pixel);
                final int b = Color.blue(pixel);
                toHsl(r, g, b, hsl);
                final float lightness = hsl[2];
                if (lightness < NEAR_BLACK_LIGHTNESS || lightness > NEAR_WHITE_LIGHTNESS) {
                    continue;
                }
                final boolean vibrant = hsl[1] >= MIN_VIBRANT_SATURATION;
                final int kind;
                if (lightness < DARK_LIGHTNESS) {
                    kind = vibrant ? DARK_VIBRANT : DARK_MUTED;
                } else if (lightness > LIGHT_LIGHTNESS) {
                    kind = vibrant ? LIGHT_VIBRANT : LIGHT_MUTED;
                } else {
                    kind = vibrant ? VIBRANT : MUTED;
                }
                final int sector = Math.min(HUE_SECTORS - 1, (int) (hsl[0] / (360f / HUE_SECTORS)));
                counts[kind][sector]++;
                sums[kind][sector][0] += r;
                sums[kind][sector][1] += g;
                sums[kind][sector][2] += b;
            }
        }

        final Swatch[] swatches = new Swatch[KINDS];
        for (int kind = 0; kind < KINDS; kind++) {
            int best = -1;
            for (int sector = 0; sector < HUE_SECTORS; sector++) {
                if (counts[kind][sector] > 0 && (best < 0 || counts[kind][sector] > counts[kind][best])) {
                    best = sector;
                }
            }
            if (best >= 0) {
                final int n = counts[kind][best];
                final long[] sum = sums[kind][best];
                swatches[kind] = new Swatch(Color.rgb((int) (sum[0] / n), (int) (sum[1] / n), (int) (sum[2] / n)), n);
            }
        }
        return new Palette(swatches);
    }

    /** Hue in degrees [0, 360), saturation and lightness in [0, 1]. */
    private static void toHsl(int red, int green, int blue, float[] out) {
        final float r = red / 255f;
        final float g = green / 255f;
        final float b = blue / 255f;
        final float max = Math.max(r, Math.max(g, b));
        final float min = Math.min(r, Math.min(g, b));
        final float delta = max - min;
        final float lightness = (max + min) / 2f;
        float hue = 0f;
        float saturation = 0f;
        if (delta > 0f) {
            saturation = delta / (1f - Math.abs(2f * lightness - 1f));
            if (max == r) {
                hue = 60f * (((g - b) / delta) % 6f);
            } else if (max == g) {
                hue = 60f * ((b - r) / delta + 2f);
            } else {
                hue = 60f * ((r - g) / delta + 4f);
            }
            if (hue < 0f) {
                hue += 360f;
            }
        }
        out[0] = hue;
        out[1] = Math.min(1f, saturation);
        out[2] = lightness;
    }
}
