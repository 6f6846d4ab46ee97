package it.brasabex.library.printerlibrary;

/**
 * Style of one printed text line. A new instance prints plain, left-aligned text.
 */
public class WritePrinterParams {

    /**
     * The ordinal is sent to the printer as the alignment code (0 left, 1 center, 2 right), so
     * the order of the constants must not change.
     */
    public enum Alignment {
        LEFT, CENTER, RIGHT
    }

    private boolean bold;
    private boolean underLine;
    private boolean reverse;
    private boolean doubleWidth;
    private boolean doubleHeight;
    private Alignment alignment;

    public WritePrinterParams() {
        this.alignment = Alignment.LEFT;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isUnderLine() {
        return underLine;
    }

    public boolean isReverse() {
        return reverse;
    }

    public boolean isDoubleWidth() {
        return doubleWidth;
    }

    public boolean isDoubleHeight() {
        return doubleHeight;
    }

    public Alignment getAlignment() {
        return alignment;
    }
}
