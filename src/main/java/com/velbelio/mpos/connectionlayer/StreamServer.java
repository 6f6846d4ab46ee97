package com.velbelio.mpos.connectionlayer;

import android.os.Handler;

import com.velbelio.mpos.common.Buffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Class which implements a communication stream server over a generic socket interface.
 */
public abstract class StreamServer {

    /**
     * Thread running the stream reader loop
     */
    private final class InputStreamReader extends Thread {
        //methods ----------------------------------------
        private InputStreamReader() {
        }

        /**
         * Stays in streamReaderLoop until the stream ends or fails, then the thread ends.
         */
        @Override
        public final void run() {
            streamReaderLoop();
        }
    }
    //inner classes -------------------------------------------------------------------------------
    public enum StreamServerStatus {                                //NOSONAR
        STREAM_SERVER_DISCONNECTED,     //NOSONAR
        STREAM_SERVER_CONNECTING,       //NOSONAR
        STREAM_SERVER_CONNECTED         //NOSONAR
    }                                                               //NOSONAR
    //attributes ----------------------------------------------------------------------------------
    protected InputStream inputStream;
    protected OutputStream outputStream;
    protected Class<? extends Annotation> dataReceivedAnnotationType;
    protected Class<? extends Annotation> connectionDroppedAnnotationType;
    /**
     * Changed by open(), close() and the reader thread, always while holding this object's lock.
     */
    private StreamServerStatus streamServerStatus = StreamServerStatus.STREAM_SERVER_DISCONNECTED;
    /**
     * Shared between the reader thread, which appends, and callers of read(); both sides lock this
     * object.
     */
    private final Buffer inputBuffer = new Buffer();
    private InputStreamReader inputStreamReader;
    private final Logger logger = new Logger("ConnectionLayer: StreamServer");
    private Object recipientObject;
    private Handler recipientThreadHandler;
    /**
     * Runnables posted to the recipient thread to notify the received data and dropped connection events
     */
    private final Runnable doNotifyDataReceivedEventToRecipientThread = new Runnable() {
        @Override
        public final void run() {
            notifyEventToRecipient(dataReceivedAnnotationType);
        }
    };
    private final Runnable doConnectionDroppedEventToRecipientThread = new Runnable() {
        @Override
        public final void run() {
            notifyEventToRecipient(connectionDroppedAnnotationType);
        }
    };

    //constructors --------------------------------------------------------------------------------
    public StreamServer() {
        // Calls the subclass override before the subclass's constructor body and field
        // initializers have run.
        initializeAnnotations();
    }

    //private methods -----------------------------------------------------------------------------
    private void closeStreamReader() {
        logger.logInfo("closing StreamReader...");
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logError("close error: inputStream: caught exception: " + e.getMessage());
        }
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.logError("close error: outputStream: caught exception: " + e.getMessage());
        }
        logger.logInfo("StreamReader closed");
    }

    /**
     * invokes a recipient object to notify a class new state
     * searching for type as annotation
     *
     * @param annotationType Annotation type
     */
    private void notifyEventToRecipient(Class<? extends Annotation> annotationType) {
        // Runs on the recipient thread. The annotated method is invoked with no arguments, and its
        // exceptions are logged, not rethrown.
        Method method = Utility.findMethodWithAnnotation(annotationType, recipientObject);
        if (method != null) {
            logger.logInfo("notify " + annotationType.getName() + " event to the method " + recipientObject.getClass().getName() + "." + method.getName());
            try {
                method.invoke(recipientObject);
            } catch (Exception e) {
                logger.logError("failed " + annotationType.getName() + " notify: " + e.getMessage());
            }
        } else {
            logger.logError("annotation " + annotationType.getName() + " not found");
        }
    }

    /*
     * Read bytes from internal array.
     * Returned data are flushed from input buffer.
     */
    private byte[] readFromInputBuffer(int nBytes) {
        byte[] readBytes;
        synchronized (this) {   //NOSONAR
            // A negative nBytes returns everything buffered. Bytes returned are removed, so the
            // next read starts after them.
            inputBuffer.setDataBlockPointer(0);
            readBytes = (nBytes < 0) ? inputBuffer.readDataBlock() : inputBuffer.readDataBlock(nBytes);
            inputBuffer.deleteBefore();
            return readBytes;
        }
    }

    private void waitForInputStreamReaderTermination() {
        final String dbgTM = "waitForInputStreamReaderTermination";
        if (inputStreamReader != null) {
            logger.logInfo(dbgTM + ": start waiting for InputStreamReader termination...");
            try {
                inputStreamReader.join();
                logger.logInfo(dbgTM + ": InputStreamReader terminated");
            } catch (InterruptedException exc) {
                exc.printStackTrace();
                logger.logError(dbgTM + ": caught exception: " + exc.getMessage());
            }
        } else {
            logger.logInfo(dbgTM + ": no previoulsy started InputStreamReader");
        }
    }

    //protected methods ---------------------------------------------------------------------------
    protected abstract void initializeAnnotations();

    //abstract open and close methods

    /**
     * Opens the system specific connection.
     *
     * @return true if the connection has been established.
     */
    protected abstract boolean openConnection();

    protected abstract void closeConnection();

    /*
     * Append the received bytes to the input buffer.
     */
    protected synchronized void appendToInputBuffer(byte[] received, int nBytes) {
        // Locks the same object as readFromInputBuffer, so appends and reads never interleave.
        inputBuffer.appendDataBlock(received, nBytes);
    }

    /*
     * Called when the stream reader detects that the connection has been dropped:
     * notifies the recipient (except for Wlan) and closes the stream server.
     */
    protected void onConnectionDropped() {
        synchronized (this) { //NOSONAR
            // After an explicit close() the status is already DISCONNECTED, so the read failure
            // that close causes is not reported as a drop.
            if (streamServerStatus != StreamServerStatus.STREAM_SERVER_DISCONNECTED) {
                logger.logInfo("connection dropped detected: try closing stream server");
                // A dropped Wlan link is closed without notifying the recipient.
                if (this instanceof Wlan) {
                    logger.logInfo("ignoring GT connection drop");
                } else {
                    recipientThreadHandler.post(doConnectionDroppedEventToRecipientThread);
                }
                close();
            } else {
                logger.logInfo("stream server alreay closed: connection dropped not notified");
            }
        }
    }

    /*
     * Posts the data received event to the recipient thread.
     */
    protected void onDataReceived() {
        // Delivery is asynchronous: by the time the recipient runs, more data may have arrived or
        // an earlier read may have emptied the buffer.
        recipientThreadHandler.post(doNotifyDataReceivedEventToRecipientThread);
    }

    /*
     * Reads from the input stream until end of stream or error, accumulating
     * the received data into the input buffer and notifying each reception.
     */
    protected void streamReaderLoop() {
        final String dbgTM = "streamReaderLoop";
        logger.logInfo("start " + dbgTM);
        while (true) {
            int nBytes = -1;
            try {
                // A fresh 16 KiB array is used on each pass; each read takes at most that many
                // bytes.
                byte[] receivedBytes = new byte[16384];
                // With no stream, nBytes stays -1 and the loop ends as if the connection dropped.
                if (inputStream != null) {
                    nBytes = inputStream.read(receivedBytes);
                } else {
                    logger.logError(dbgTM + "(): inputStream.read() NOT called because inputStream obj is NULL");
                }
                if (nBytes == -1) {
                    break;
                }
                appendToInputBuffer(receivedBytes, nBytes);
                logger.logInfo(dbgTM + ": received " + nBytes + " bytes");
                onDataReceived();
            } catch (Exception e) {
                logger.logWarning("read: " + e.getMessage());
                break;
            }
        }
        // Unread data is discarded before the drop is handled.
        resetInputBuffer();
        onConnectionDropped();
        logger.logInfo("end " + dbgTM);
    }

    //public methods ------------------------------------------------------------------------------
    public synchronized void close() {
        logger.logInfo("closing connection...");

        if (streamServerStatus == StreamServerStatus.STREAM_SERVER_DISCONNECTED) {
            logger.logWarning("connection already close");
            return;
        }
        // The status is set first, so the reader thread, woken by the closed stream and blocked on
        // this lock, finds DISCONNECTED and reports no drop.
        streamServerStatus = StreamServerStatus.STREAM_SERVER_DISCONNECTED;

        closeStreamReader();
        // Streams are closed before the connection itself.
        closeConnection();
    }

    public StreamServerStatus getStreamServerStatus() {
        return streamServerStatus;
    }

    /**
     * Reads all the bytes from the input buffer.
     *
     * @return the received bytes.
     */
    public byte[] read() {
        return readFromInputBuffer(-1);
    }

    /**
     * Reads the specified number of bytes from the input buffer.
     *
     * @param nBytes the maximum number of bytes to read.
     * @return the received bytes.
     */
    public byte[] read(int nBytes) {
        return readFromInputBuffer(nBytes);
    }

    protected synchronized void resetInputBuffer() {
        final String dbgTM = ">>>  resetInputBuffer()";
        logger.logInfo(dbgTM);
        inputBuffer.clear();
    }

    public void send(byte[] byteArray) {
        final String dbgTM = "send(byte [] byteArray)";
        try {
            if (outputStream != null) {
                outputStream.write(byteArray);
            } else {
                logger.logError(dbgTM + ": outputStream.write(byteArray) NOT called because outputStream obj is NULL");
            }
        } catch (IOException e) {
            // Write failures are only logged; callers get no signal.
            logger.logError("send error: caught exception: " + e.getMessage());
        }
    }

    public boolean open(Object recipientObject) {

        boolean success;
        // A reader thread left from an earlier connection must finish before the streams and
        // status are replaced.
        waitForInputStreamReaderTermination();

        synchronized (this) { //NOSONAR
            this.recipientObject = recipientObject;
            // The handler binds to the calling thread, which must have a Looper. All recipient
            // notifications are posted to that thread.
            recipientThreadHandler = new Handler();

            // The status stays CONNECTING while openConnection() runs, which may block.
            streamServerStatus = StreamServerStatus.STREAM_SERVER_CONNECTING;
            success = openConnection();
            if (success) {
                streamServerStatus = StreamServerStatus.STREAM_SERVER_CONNECTED;
                // Each successful open starts a new reader thread, which ends when the stream ends or
                // is closed.
                inputStreamReader = new InputStreamReader();
                inputStreamReader.start();
            } else {
                streamServerStatus = StreamServerStatus.STREAM_SERVER_DISCONNECTED;
            }
            return success;
        }
    }
}
