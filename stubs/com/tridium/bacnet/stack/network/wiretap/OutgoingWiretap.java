// Stand-in for the Niagara BACnet stack, written for this module's calls only.
package com.tridium.bacnet.stack.network.wiretap;

import com.tridium.bacnet.stack.network.NetworkPdu;

/**
 * Sees every NPDU a BACnet network port sends.
 */
public interface OutgoingWiretap {

    /**
     * An NPDU is being sent.
     *
     * @param pdu link-layer destination address (BACnet/IP: 4-byte IPv4 + 2-byte port)
     * @param npdu the NPDU being sent
     */
    void sendRequest(byte[] pdu, NetworkPdu npdu);
}
