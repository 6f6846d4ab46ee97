/*
 * Gives each platform a fixed integer code, sent by registerApiKey as the "platform" field of the
 * registration request.
 */
package it.brasabex.eletronicpayment.fabrick;

// Enumerazione delle piattaforme supportate da Fabrick
public enum Platform {

    WYCASH(10),
    WYNOTE(15),
    WENDY(20),
    WENDYORDER(25),
    OTHERS(50),
    SOFT_POS(52);

    private final int val;

    Platform(int val) {
        this.val = val;
    }

    public int getVal() {
        return this.val;
    }
}
