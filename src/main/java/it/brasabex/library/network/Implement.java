package it.brasabex.library.network;

/**
 * Callback interfaces of the network library.
 */
public class Implement {

    /**
     * Listener handed to the file downloads. The callers only pass it along (or null).
     */
    public interface IDownloadProgress {
    }
}
