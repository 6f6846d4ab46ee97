/*
 * Groups byte and timing helpers: wall-clock timeout checks, fixed-width UTF-8 byte fields,
 * copying bytes from a ByteBuffer up to a terminator byte, and a hex formatter for a field. Three
 * enums map readable command set, font set and baud rate names to the single byte codes that stand
 * for them, and each has a reverse lookup from name to code. checkTickTimeOut compares the clock
 * against a start value taken from getStartTimeTick.
 */
package it.brasabex.library.display;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Helper class to hold some common methods
 */

public class DisplayUtils {

    // region Timer Tick
    /**
     * Take the current System Time
     *
     * @return The current System Time in millisecond
     */
    public static long getStartTimeTick() {
        return System.currentTimeMillis();
    }

    /**
     * Check if tick timeout is still in time
     *
     * @param startTime The start time of the last getStartTimeTick
     * @param delayTick The timeout in milliseconds
     * @return True if the timeout has not expired yet
     */
    public static boolean checkTickTimeOut(long startTime, long delayTick) {
        // With startTime 1000 and delayTick 500, this is true while the clock reads below 1500 and
        // false from 1500 on; a zero delay is already expired.
        return System.currentTimeMillis() < startTime + delayTick;
    }
    //endregion

    public static byte[] getBytesAndFillSpace(String data, int fullLength) {
        // message starts as fullLength zero bytes and is then filled or replaced below.
        byte[] message = new byte[fullLength];
        byte[] stringArrayBytes = data.getBytes(StandardCharsets.UTF_8);
        if (stringArrayBytes.length == fullLength) {
            // On an exact fit, the encoded array itself is returned without copying.
            message = stringArrayBytes;
        } else if (stringArrayBytes.length > fullLength) {
            // Truncation counts bytes, not characters, so a multi-byte UTF-8 character at the cut
            // may keep only some of its bytes.
            System.arraycopy(stringArrayBytes, 0, message, 0, fullLength);
        } else {
            System.arraycopy(stringArrayBytes, 0, message, 0, stringArrayBytes.length);
            // Pads with ASCII spaces: "AB" with fullLength 5 yields bytes A, B and three 0x20.
            for (int i = 0; i < (fullLength - stringArrayBytes.length); i++) {
                message[i + stringArrayBytes.length] = (byte) ' ';
            }
        }
        return message;
    }

    public static int ArrayCopyUntilChar(byte[] dst, ByteBuffer src, int maxLenght, byte finalByte) {
        int currSize;

        if (src.remaining() == 0)
            return 0;

        // Copying stops at maxLenght bytes, at the end of src or at finalByte, whichever comes
        // first, and dst needs room from index 0. Example: src holding A B ; C with ';' and max 10
        // copies A and B, returns 2 and leaves the position on ';'.
        for (currSize = 0; currSize < maxLenght && src.hasRemaining(); currSize++) {
            // The absolute get reads without moving the position, which advances only for copied
            // bytes, so the terminator stays next in src and is never written to dst.
            byte currByte = src.get(src.position());

            if (currByte != finalByte) {
                dst[currSize] = currByte;
                src.position(src.position() + 1);
            } else
                break;
        }
        return currSize;
    }

    public static void DEBUG_FIELD_HEX(String FieldName, byte[] array, int Length) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < Length; i++) {
            // Each byte becomes two uppercase hex digits and a space; byte -1 formats as "FF "
            // because %02X uses its unsigned value. A Length beyond the array size throws
            // ArrayIndexOutOfBoundsException.
            output.append(String.format("%02X ", array[i]));
        }
        // The field name and the count follow the hex digits, e.g. "01 FF len(2) ".
        output.append(String.format(FieldName + "(%d) ", Length));
    }

    /**
     * Each constant pairs a byte code with its command set name; the codes run from 0 to 9 in
     * declaration order.
     */
    public enum CommandSetCode {
        COMMAND_SET_CODE_0((byte) 0, "LD220"),
        COMMAND_SET_CODE_1((byte) 1, "EPSON POS D101"),
        COMMAND_SET_CODE_2((byte) 2, "UTC Standard"),
        COMMAND_SET_CODE_3((byte) 3, "UTC Enhance"),
        COMMAND_SET_CODE_4((byte) 4, "AEDEX"),
        COMMAND_SET_CODE_5((byte) 5, "ADM788"),
        COMMAND_SET_CODE_6((byte) 6, "DSP800"),
        COMMAND_SET_CODE_7((byte) 7, "CD5220"),
        COMMAND_SET_CODE_8((byte) 8, "EMAX"),
        COMMAND_SET_CODE_9((byte) 9, "LOGIC CONTROL");

        final byte commandSetCode;
        final String commandSet;

        CommandSetCode(byte commandSetCode, String commandSet) {
            this.commandSetCode = commandSetCode;
            this.commandSet = commandSet;
        }

        public byte getCommandSetCode() {
            return commandSetCode;
        }

        public String getCommandSet() {
            return commandSet;
        }

        /**
         * The name match is exact and case-sensitive; an empty name or no match gives -1, and a
         * null name throws NullPointerException. The byte code widens to int, so a match returns a
         * value from 0 to 9.
         */
        public static int getCommandSetCode(String name) {
            if (name.length() <= 0)
                return -1;
            for (CommandSetCode commandSetCode : CommandSetCode.values()) {
                if (commandSetCode.commandSet.equals(name))
                    return commandSetCode.getCommandSetCode();
            }
            return -1;
        }
    }

    public enum FontSetCode {
        FONT_SET_CODE_0((byte) 0, "USA(PC437)"),
        FONT_SET_CODE_1((byte) 1, "Katakana"),
        FONT_SET_CODE_2((byte) 2, "Multilingual(PC850)"),
        FONT_SET_CODE_3((byte) 3, "Portuguese(PC860)"),
        FONT_SET_CODE_4((byte) 4, "Canadian-French(PC863)"),
        FONT_SET_CODE_5((byte) 5, "Nordic(PC865)"),
        FONT_SET_CODE_6((byte) 6, "Slavonic"),
        FONT_SET_CODE_7((byte) 7, "Russian"),
        FONT_SET_CODE_8((byte) 8, "Euro"),
        FONT_SET_CODE_9((byte) 9, "WPC1252"),
        FONT_SET_CODE_10((byte) 10, "Greek"),
        /**
         * This constant's code is 16, not 11, so getFontSetCode("User Download Font") returns 16.
         */
        FONT_SET_CODE_11((byte) 16, "User Download Font");

        final byte fontSetCode;
        final String fontSet;

        FontSetCode(byte fontSetCode, String fontSet) {
            this.fontSetCode = fontSetCode;
            this.fontSet = fontSet;
        }

        public byte getFontSetCode() {
            return fontSetCode;
        }

        public String getFontSet() {
            return fontSet;
        }

        /**
         * Uses the same rule as getCommandSetCode: an exact match returns its code, and an empty
         * or unknown name returns -1.
         */
        public static int getFontSetCode(String name) {
            if (name.length() <= 0)
                return -1;
            for (FontSetCode fontSetCode : FontSetCode.values()) {
                if (fontSetCode.fontSet.equals(name))
                    return fontSetCode.getFontSetCode();
            }
            return -1;
        }
    }

    /**
     * The byte code is an index from 0 to 4 in ascending speed order, while the string holds the
     * speed in bits per second.
     */
    public enum BaudRateCode {
        Bps_9600((byte) 0, "9600"),
        Bps_19200((byte) 1, "19200"),
        Bps_38400((byte) 2, "38400"),
        Bps_57600((byte) 3, "57600"),
        Bps_115200((byte) 4, "115200");

        final byte baudRate;
        final String bps;

        BaudRateCode(byte baudRate, String bps) {
            this.baudRate = baudRate;
            this.bps = bps;
        }

        public byte getBaudRate() {
            return baudRate;
        }

        public String getBpsSpeed() {
            return bps;
        }

        /**
         * The speed text must match exactly, so getBPSCode("38400") returns 2 while "38400 "
         * returns -1.
         */
        public static int getBPSCode(String speed) {
            if (speed.length() <= 0)
                return -1;
            for (BaudRateCode baudRateElem : BaudRateCode.values()) {
                if (baudRateElem.getBpsSpeed().equals(speed))
                    return baudRateElem.getBaudRate();
            }
            return -1;
        }
    }


}
