/*
 * Callbacks for a ServerMobiPOS lookup: one success method carries the list, and four
 * argument-free methods report other outcomes.
 */
package it.brasabex.mobipos_order.interfaces;

import it.brasabex.mobipos_order.models.ServerMobiPOS;

import java.util.ArrayList;

public interface IDiscovery {

    void Success(ArrayList<ServerMobiPOS> servers);
    void ConnectionError();
    void TimeOut();
    void ErrorDefulat();
    void Exception();

}
