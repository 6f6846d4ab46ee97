/*
 * Provides one shared ConnectionLayer instance with four menu requests. Each request is passed to
 * connectionLayerService only when isStartedUp() returns true; otherwise it logs and returns
 * without effect.
 */
package com.velbelio.mpos.connectionlayer;

public class ConnectionLayer extends c {


    protected static ConnectionLayer instance;

    /**
     * Synchronized so that concurrent first calls cannot create two instances; the instance is
     * created on first use.
     */
    public static synchronized ConnectionLayer getInstance() {
        if (instance == null) {
            instance = new ConnectionLayer();
        }
        return instance;
    }

//----public methods ----------------------------------------------------------

    public void showPosCashierMenu() {
        final String dbgTM = "showPosCashierMenu";
        logger.logInfo(dbgTM);
        if (!isStartedUp()) {
            logger.logInfo(dbgTM + ": connection layer not started up");
            return;
        }
        connectionLayerService.showPosCashierMenu();
    }

    public void showPosMenu() {
        final String dbgTM = "showPosMenu";
        logger.logInfo(dbgTM);
        if (!isStartedUp()) {
            logger.logInfo(dbgTM + ": connection layer not started up");
            return;
        }
        connectionLayerService.showPosMenu();
    }

    public void showPosMerchantMenu() {
        final String dbgTM = "showPosMerchantMenu";
        logger.logInfo(dbgTM);
        if (!isStartedUp()) {
            logger.logInfo("showPosMerchant: connection layer not started up");
            return;
        }
        connectionLayerService.showPosMerchantMenu();
    }

    public void showPosServiceMenu() {
        final String dbgTM = "showPosServiceMenu";
        logger.logInfo(dbgTM);
        if (!isStartedUp()) {
            logger.logInfo(dbgTM + ": connection layer not started up");
            return;
        }
        connectionLayerService.showPosServiceMenu();
    }
}
