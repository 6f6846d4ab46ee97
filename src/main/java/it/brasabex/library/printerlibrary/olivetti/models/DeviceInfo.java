package it.brasabex.library.printerlibrary.olivetti.models;

/**
 * The printer's state as read from its fiscal status: cover open, paper out, fiscal memory
 * nearly full or full.
 */
public class DeviceInfo {
    private final boolean coverOpen;
    private final boolean paperEnd;
    private final boolean memoryFull;

    public DeviceInfo(boolean coverOpen, boolean paperEnd, boolean memoryFull) {
        this.coverOpen = coverOpen;
        this.paperEnd = paperEnd;
        this.memoryFull = memoryFull;
    }
}
