// Stand-in for the Niagara BACnet stack, written for this module's calls only.
package com.tridium.bacnet.stack.network.messages;

import com.tridium.bacnet.stack.network.NetworkPdu;

/**
 * Who-Is-Router-To-Network (message type 0x00), asking for one network or, without a
 * network number, for all.
 */
public class WhoIsRouterToNetwork extends NetworkLayerMsg {

    private final int[] networkNumbers;

    WhoIsRouterToNetwork(NetworkPdu header) {
        super(header, WHO_IS_ROUTER_TO_NETWORK);
        this.networkNumbers = contentNetworkNumbers();
    }

    @Override
    public String getMsgString() { return "Who-Is-Router-To-Network"; }

    /** True when a network number was asked for. */
    public boolean isNetworkNumber() { return networkNumbers.length > 0; }

    public int getNetworkNumber() { return networkNumbers.length > 0 ? networkNumbers[0] : -1; }
}
