/*
 * Turns category color codes into button backgrounds. A one-letter code or a custom hex string
 * becomes a base color. makeSelectorGradient spreads that color into a bottom-to-top gradient and
 * adds a variant for the pressed and selected states, blended toward black or white.
 * getDimensioneWidth reports the activity's screen width in pixels.
 */
package it.brasabex.mobipos_order.controllers;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;

import androidx.core.graphics.ColorUtils;

public class UIController {

    /**
     * The empty string and any unlisted code give the same grey as "D" and "BOOKMARKS".
     */
    public static String translateColorButtonCategory(String color) {
        String retVal;
        switch (color) {
            case "":
            default:
                retVal = "#bfbfbf";
                break;
            case "R"://Rosso
                retVal = "#e32f1d";
                break;
            case "B"://Blu
                retVal = "#0080ff";
                break;
            case "G"://Verde
                retVal = "#49c823";
                break;
            case "O"://Arancione
                retVal = "#ff7011";
                break;
            case "D"://Dodger
                retVal = "#bfbfbf";
                break;
            case "Y"://Giallo
                retVal = "#FDDC54";
                break;
            case "C"://Celeste
                retVal = "#02caca";
                break;
            case "BOOKMARKS"://Preferiti
                retVal = "#bfbfbf";
                break;
            case "V"://Viola
                retVal = "#9C86E6";
                break;
        }
        return retVal;
    }

    /**
     * A one-character custom value is replaced by the palette color of color, not of custom. For
     * example, color "R" with custom "X" gives "#e32f1d". A custom value that is empty or contains
     * "00000", such as "#000000", is replaced from the second palette: color "R" with custom
     * "#000000" gives "#BF2E25". The final string must be a format Color.parseColor accepts, or it
     * throws IllegalArgumentException.
     */
    public static Drawable buttonCategoryByColor(String color, String custom) {
        if (custom.length() == 1) {
            custom = translateColorButtonCategory(color);
        }
        if (custom.isEmpty() || custom.contains("00000")) {
            switch (color) {
                case "R"://Rosso
                    custom = "#BF2E25";
                    break;
                case "B"://Blu
                    custom = "#2670B5";
                    break;
                case "G"://Verde
                    custom = "#3c9F26";
                    break;
                case "O"://Arancione
                    custom = "#C7701C";
                    break;
                case "D"://Dodger
                    custom = "#C0C0C0";
                    break;
                case "Y"://Giallo
                    custom = "#fddc54";
                    break;
                case "C"://Celeste
                    custom = "#ADE1FB";
                    break;
                case "BOOKMARKS"://Preferiti
                    custom = "#C0C0C0";
                    break;
                case "V"://Viola
                    custom = "#DED5FF";
                    break;
                default:
                    custom = "#C0C0C0";
                    break;
            }
        }
        return makeSelectorGradient(Color.parseColor(custom), GradientDrawable.Orientation.BOTTOM_TOP);
    }

    public static StateListDrawable makeSelectorGradient(int backgroundColor, GradientDrawable.Orientation orientation) {

        // The bottom stop blends the base 30% toward white and the top stop blends it 85%. For
        // pure red, the bottom stop keeps red at 255 while green and blue rise to about 76.
        int[] color = {gradientByColor(backgroundColor, false), gradientByColor(backgroundColor, true)};

        GradientDrawable normal = new GradientDrawable(orientation, color);
        StateListDrawable res = new StateListDrawable();

        //Contrasto
        int contrasto;
        // This is a 0..1 weighted brightness of the base color, and the test picks black when it
        // is above 0.5. For "#fddc54": (0.299·253 + 0.587·220 + 0.114·84)/255 ≈ 0.84, so black.
        // For "#e32f1d" it is about 0.39, so white.
        double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor) + 0.114 * Color.blue(backgroundColor)) / 255;
        if (1 - luminance < 0.5)
            contrasto = Color.BLACK;
        else
            contrasto = Color.WHITE;

        // The pressed and selected look blends the base halfway toward the contrast color, then
        // applies the same two white blends.
        int[] colorHighlight = {
                gradientByColor(addColor(backgroundColor, contrasto, 0.5f), false),
                gradientByColor(addColor(backgroundColor, contrasto, 0.5f), true)
        };
        GradientDrawable highlight = new GradientDrawable(orientation, colorHighlight);
        // StateListDrawable uses the first entry that matches. The empty state set matches every
        // state, so the pressed and selected entries must stay before it.
        res.addState(new int[]{android.R.attr.state_pressed}, highlight);
        res.addState(new int[]{android.R.attr.state_selected}, highlight);
        res.addState(new int[]{}, normal);
        res.addState(new int[]{-android.R.attr.state_selected}, normal);
        return res;
    }

    /**
     * A ratio of 0 returns color unchanged and 1 returns contrasto.
     */
    public static int addColor(int color, int contrasto, float ratio) {
        return ColorUtils.blendARGB(color, contrasto, ratio);
    }

    /**
     * Blends the color toward white: 0.3 for the start stop and 0.85 for the end stop.
     */
    public static int gradientByColor(int color, boolean isEnd) {
        int nextColor = Color.WHITE;
        float lum = isEnd ? 0.85f : 0.3f;
        return ColorUtils.blendARGB(color, nextColor, lum);
    }

    /**
     * Metodo che ritorna la larghezza dello schermo
     *
     * @return int width
     */
    public static int getDimensioneWidth(Activity applicationContext) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        applicationContext.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }
}
