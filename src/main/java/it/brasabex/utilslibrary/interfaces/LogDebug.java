package it.brasabex.utilslibrary.interfaces;

/**
 * Debug log sink handed to the libraries, so they log through the app's own logger.
 */
public interface LogDebug {

    void write(String tag, String message);

    void writeException(Exception exception);

    boolean isDebug();
}
