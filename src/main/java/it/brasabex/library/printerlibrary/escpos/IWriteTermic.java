/*
 * Declares what a printer writer provides: connection handling, plain and parameterised text, line
 * feeds, alignment, paper cutting, drawer opening, images, barcodes and QR codes. It also carries
 * barcode type codes and static helpers that fit a string into a fixed width at its end, start or
 * center.
 */
package it.brasabex.library.printerlibrary.escpos;

import android.graphics.Bitmap;

import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.utilslibrary.Utils;

public interface IWriteTermic {
    void newLine()throws Exception;
    void newLine(int number)throws Exception;
    void setAllignament(WritePrinterParams.Alignment allignament)throws Exception;
    void printIcon(int iconcode)throws Exception;
    void stampaImage(byte[] data)throws Exception;

    void stampaBarcode(String cod, int codeType)throws Exception;
    void stampaQr(String qr) throws Exception;

    boolean connection()throws Exception;
    void disableConnection();
    void openDrawer()throws Exception;
    void cutPaper()throws Exception;
    void cutPaper(boolean feed) throws Exception;
    void writeDividerLine()throws Exception;
    void printImage(Bitmap image)throws Exception;
    void writeText(String text)throws Exception;
    void writeText(String text, WritePrinterParams params)throws Exception;
    void writeTextMultiline(String text, WritePrinterParams params)throws Exception;

    /**
     * Codes meant for the codeType argument of stampaBarcode.
     */
    int BarcodeEan13 = 67, BarcodeEan8 = 68, BarcodeUPCA = 65, BarcodeUPCE = 66,
        BarcodeCodaBar = 71, BarcodeCode128 = 73, BarcodeCode39 = 69, BarcodeCode93 = 72, BarcodeITF = 70;

    /**
     * diff is how many of the max positions the trimmed text leaves free, so max 10 with a trimmed
     * length of 3 gives 7; diff sets the width in the format pattern, and v comes back unchanged
     * when diff is 0.
     */
    static String writeSubStringEnd(String text, int max){
        String v = Utils.substring(text, max);
        int diff = max - v.trim().length();
        if(diff != 0)
            return String.format("%" + diff + "", v);

        return v;
    }

    /**
     * Same width rule as writeSubStringEnd, but the pattern carries the left-justifying '-' flag.
     */
    static String writeSubStringStart(String text, int max){
        String v = Utils.substring(text, max);
        int diff = max - v.trim().length();
        if(diff != 0)
            return String.format("%-" + diff + "", v);

        return v;
    }

    static String writeSubStringCenter(String text, int max){
        String v = String.format("%" + max + "" + max + "", "", text, "");
        // start is half the formatted length minus half of max, so the substring keeps max
        // characters around the middle: a length of 30 with max 10 gives start 10 and keeps
        // indexes 10 to 19.
        float start = v.length() / 2.0f - max / 2f;
        v = v.substring((int) start, (int) (max + start));
        return v;
    }
}
