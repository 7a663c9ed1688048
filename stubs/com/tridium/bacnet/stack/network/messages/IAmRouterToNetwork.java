// Stand-in for the Niagara BACnet stack, written for this module's calls only.
package com.tridium.bacnet.stack.network.messages;

import com.tridium.bacnet.stack.network.NetworkPdu;

/**
 * I-Am-Router-To-Network (message type 0x01): the networks the sending router reaches.
 */
public class IAmRouterToNetwork extends NetworkLayerMsg {

    private final int[] networkNumbers;

    IAmRouterToNetwork(NetworkPdu header) {
        super(header, I_AM_ROUTER_TO_NETWORK);
        this.networkNumbers = contentNetworkNumbers();
    }

    @Override
    public String getMsgString() { return "I-Am-Router-To-Network"; }

    public int[] getNetworkNumbers() { return networkNumbers; }
}
