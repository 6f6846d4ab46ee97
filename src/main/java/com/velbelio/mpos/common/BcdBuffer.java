/*
 * Packs a digit string or an int into binary-coded decimal, two digits per byte with the first
 * digit in the high nibble, and unpacks it again. A field of fieldSize digits takes fieldSize / 2
 * + fieldSize % 2 bytes. Short values are padded on the left with zero digits. An odd field gets
 * one extra filler nibble, at the tail when left justified or at the head when right justified.
 * getStringValue lists every nibble and trims the padding on that same side, so justification must
 * match between packing and unpacking.
 */
package com.velbelio.mpos.common;

public class BcdBuffer {

    public static final int LEFT_JUSTIFIED = 0;     //NOSONAR
    public static final int RIGHT_JUSTIFIED = 1;    //NOSONAR

    /**
     * Holds the packed bytes. They are built by buildBcdBufferFromStringValue, or the byte-array
     * constructors store the caller's array reference as it is.
     */
    byte[] bcdBuffer;

    /**
     * Counts the meaningful digits. decimalsToRemove needs it to be at most twice the buffer
     * length, or the substring trim in getStringValue throws.
     */
    int fieldSize;
    int justification = LEFT_JUSTIFIED;
    /**
     * Nibble written into the one spare half-byte of an odd-length field; values 0..15 format as a
     * single hex digit.
     */
    byte filler = (byte) 0x00;

    //constructors -------------------------------------------------------------------------------------
    public BcdBuffer(int fieldSize, byte[] bcdBufferByteArray) {
        // Wraps already packed bytes. justification stays LEFT_JUSTIFIED unless the three-argument
        // form sets it, and it decides which side getStringValue trims.
        this.fieldSize = fieldSize;
        this.bcdBuffer = bcdBufferByteArray;
    }

    public BcdBuffer(int fieldSize, byte[] bcdBufferByteArray, int justification) {
        this(fieldSize, bcdBufferByteArray);
        this.justification = justification;
    }

    public BcdBuffer(int length, int value) {
        // Packs the decimal text of value; a negative value brings a '-' character that
        // Integer.parseInt rejects with NumberFormatException.
        buildBcdBufferFromIntegerValue(length, value);
    }

    public BcdBuffer(int length, int value, int justification) {
        // justification, and filler in the four-argument forms, must be assigned before building,
        // because buildBcdBufferFromStringValue reads both to place the pad nibble.
        this.justification = justification;
        buildBcdBufferFromIntegerValue(length, value);
    }

    public BcdBuffer(int length, int value, int justification, byte filler) {
        this.justification = justification;
        this.filler = filler;
        buildBcdBufferFromIntegerValue(length, value);
    }

    public BcdBuffer(int length, String value) {
        buildBcdBufferFromStringValue(length, value);
    }

    public BcdBuffer(int length, String value, int justification) {
        this.justification = justification;
        buildBcdBufferFromStringValue(length, value);
    }

    public BcdBuffer(int length, String value, int justification, byte filler) {
        this.justification = justification;
        this.filler = filler;
        buildBcdBufferFromStringValue(length, value);
    }


//private methods -----------------------------------------------------------------------------------


    private String addNibblesToHead(int nNibbles, String inputString, byte nibble) {
        String outputString = inputString;
        for (int i = 0; i < nNibbles; i++) {
            outputString = nibbleToString(nibble).concat(outputString);
        }
        return outputString;
    }

    private String addOneNibbleToHead(String inputString, byte nibble) {
        return addNibblesToHead(1, inputString, nibble);
    }

    private String addOneNibblesToTail(String inputString, byte nibble) {
        return inputString.concat(nibbleToString(nibble));
    }

    private void buildBcdBufferFromIntegerValue(int fieldSize, int value) {
        String stringValue = "" + value;
        buildBcdBufferFromStringValue(fieldSize, stringValue);
    }

    private void buildBcdBufferFromStringValue(int fieldSize, String inputStringValue) {
        String stringValue = inputStringValue;
        this.fieldSize = fieldSize;
        int bufferSize = calculateBufferSizeFromFieldSize(fieldSize);
        bcdBuffer = new byte[bufferSize];
        // Left-pads with '0' digits to fieldSize characters. A longer input is not cut here, but
        // the packing loop reads only the first bufferSize * 2 characters, so "123" in a 2-digit
        // field packs as 0x12 and the 3 is lost.
        if (fieldSize > stringValue.length()) {
            stringValue = addNibblesToHead(fieldSize - stringValue.length(), inputStringValue, (byte) 0x00);
        }
        // Example: 45 in a 3-digit field becomes "045". Left justified with filler 0 it becomes
        // "0450", giving bytes 0x04 0x50; right justified it becomes "0045", giving 0x00 0x45.
        if (isOddNibbleAligned(fieldSize)) {
            if (justification == LEFT_JUSTIFIED) {
                stringValue = addOneNibblesToTail(stringValue, filler);
            } else {
                stringValue = addOneNibbleToHead(stringValue, filler);
            }
        }
        for (int i = 0; i < bufferSize; i++) {
            bcdBuffer[i] = 0;
            for (int j = 0; j < 2; j++) {
                String nibbleString = stringValue.substring(i * 2 + j, i * 2 + 1 + j);
                // Each character is parsed as a hex digit, so filler values A-F are accepted. The
                // first character of a pair goes to the high nibble, and the byte cast wraps
                // values above 127, so 0x90 is stored as -112.
                bcdBuffer[i] += (byte) (Integer.parseInt(nibbleString, 16) << (j == 0 ? 4 : 0));
            }
        }
    }

    /**
     * Rounds up: 5 digits need 5 / 2 + 1 = 3 bytes, and 4 digits need 2.
     */
    public static int calculateBufferSizeFromFieldSize(int fieldSize) {
        int bufferSize = fieldSize / 2;
        bufferSize += fieldSize % 2;
        return bufferSize;
    }

    /**
     * Padding nibbles to drop on read; 2 bytes holding a 3-digit field give 4 - 3 = 1.
     */
    private int decimalsToRemove() {
        return (bcdBuffer.length * 2) - fieldSize;
    }

    private boolean isOddNibbleAligned(int fieldSize) {
        return fieldSize%2==1;
    }

    private String nibbleToString(byte nibble) {
        return String.format("%1X", nibble);
    }

    private String trimLeadingDigits(String inputString, int nDigits) {
        return inputString.substring(nDigits, inputString.length());
    }

    private String trimNotMeaningfulDigits(String inputString) {
        if (justification == LEFT_JUSTIFIED) {
            return trimTrailingDigits(inputString, decimalsToRemove());
        } else {
            return trimLeadingDigits(inputString, decimalsToRemove());
        }
    }

    private String trimTrailingDigits(String inputString, int nDigits) {
        return inputString.substring(0, inputString.length() - nDigits);
    }


//public methods -------------------------------------------------------------------------------------

    public byte[] getBcdBuffer() {
        return bcdBuffer;
    }

    /**
     * Any nibble above 9, which getStringValue shows as a hex letter, makes this throw
     * NumberFormatException, as does a value beyond the int range.
     */
    public int getIntValue() {
        return Integer.parseInt(getStringValue());
    }

    public String getStringValue() {
        String returnString = "";
        int nibble;
        for (int i = 0; i < bcdBuffer.length; i++) {
            for (int j = 0; j < 2; j++) {
                // The shift keeps the byte's sign, so the mask on the next line is what turns 0x90
                // (-112 >> 4 = -7) into the digit 9.
                nibble = bcdBuffer[i] >> (j == 0 ? 4 : 0);
                nibble &= 0x0f;
                String digitIsHex = "";
                if (nibble > 9) {
                    digitIsHex = "X";
                } else {
                    digitIsHex = "d";
                }
                returnString += String.format("%1" + digitIsHex, nibble);
            }
        }
        // Drops the padding on the justification side: bytes 0x04 0x50 with fieldSize 3 read as
        // "0450", and left justification trims the tail to "045".
        returnString = trimNotMeaningfulDigits(returnString);
        return returnString;
    }
}
