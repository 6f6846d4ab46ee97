package it.brasabex.mobipos_order.paintdraw;

import android.graphics.Path;

/**
 * One stroke of a DrawView drawing: its colour, width and path.
 */
public class Stroke {
    public final int color;
    public final int strokeWidth;
    public final Path path;

    public Stroke(int color, int strokeWidth, Path path) {
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.path = path;
    }
}
