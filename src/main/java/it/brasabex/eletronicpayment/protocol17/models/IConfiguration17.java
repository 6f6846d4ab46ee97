/*
 * Declares getters for IPdev, Portadev, IDcassa and IDdev, and a get/set pair for TimeoutComando.
 */
package it.brasabex.eletronicpayment.protocol17.models;

public interface IConfiguration17 {
    String getIPdev();

    int getPortadev();

    String getIDcassa();

    void setTimeoutComando(int secondi);

    int getTimeoutComando();

    String getIDdev();
}
