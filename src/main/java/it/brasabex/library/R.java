package it.brasabex.library;

public final class R {

    /**
     * Constructor explicitly made private to avoid instance creation.
     */
    private R() {
    }
}
