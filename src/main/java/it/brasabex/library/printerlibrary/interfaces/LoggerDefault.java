package it.brasabex.library.printerlibrary.interfaces;

/**
 * Log sink handed to the printer and payment libraries; each call writes one line.
 */
public interface LoggerDefault {
    void writeLog(String text);
}
