package com.melvovel.aiqui.utils;

import android.graphics.Color;
import android.support.v7.graphics.Palette;

/**
 * This class contains methods related to handling colors in UI components.
 */
public final class ColorUtils
{
    private ColorUtils()
    {
    }

    /**
     * iterates the swatches from a {@link Palette} and extracts the dominant color.
     * @param palette the palette with swatches
     * @param defaultColor the default color that should be returned if nothing can be found from swatches.
     * @return a extracted color or the default color.
     */
    public static int getDominantColor(final Palette palette, final int defaultColor)
    {
        // A missing swatch counts as population 0.
        final int lightVibrantPopulation = getPopulationFromSwatch(palette.getLightVibrantSwatch());
        final int darkMutedPopulation = getPopulationFromSwatch(palette.getDarkMutedSwatch());
        final int vibrantPopulation = getPopulationFromSwatch(palette.getVibrantSwatch());
        final int mutedPopulation = getPopulationFromSwatch(palette.getMutedSwatch());

        // With every swatch missing this is 0 and all colors are black, so the default color is
        // returned.
        final int highestPopulation = highestValue(lightVibrantPopulation, darkMutedPopulation, vibrantPopulation,
                                                   mutedPopulation);

        int extractedColor = Color.BLACK;

        // Black marks a missing swatch, so a swatch that is truly black can never be chosen.
        final int lightVibrantColor = palette.getLightVibrantColor(Color.BLACK);
        final int darkMutedColor = palette.getDarkMutedColor(Color.BLACK);
        final int vibrantColor = palette.getVibrantColor(Color.BLACK);
        final int mutedColor = palette.getMutedColor(Color.BLACK);

        // try to find a color with priority. The color with the highest population (number of pixels in the image) should be chosen
        if (lightVibrantColor != Color.BLACK && lightVibrantPopulation == highestPopulation)
        {
            extractedColor = lightVibrantColor;
        }
        else if (darkMutedColor != Color.BLACK && darkMutedPopulation == highestPopulation)
        {
            extractedColor = darkMutedColor;
        }
        else if (vibrantColor != Color.BLACK && vibrantPopulation == highestPopulation)
        {
            extractedColor = vibrantColor;
        }
        else if (mutedColor != Color.BLACK && mutedPopulation == highestPopulation)
        {
            extractedColor = mutedColor;
        }
        else
        {
            extractedColor = defaultColor;
        }

        return extractedColor;
    }

    private static int getPopulationFromSwatch(final Palette.Swatch swatch)
    {
        if (swatch != null)
        {
            return swatch.getPopulation();
        }
        else
        {
            return 0;
        }
    }

    private static int highestValue(final int... values)
    {
        int highest = 0;

        for (int i : values)
        {
            if (i > highest)
            {
                highest = i;
            }
        }

        return highest;
    }
}
