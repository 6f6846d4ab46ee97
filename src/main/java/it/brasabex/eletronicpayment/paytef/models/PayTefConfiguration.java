package it.brasabex.eletronicpayment.paytef.models;

/**
 * Where a PayTef terminal is reached.
 */
public interface PayTefConfiguration {
    String getIP();

    int getPort();
}
