// Stand-in for the Niagara BACnet stack, written for this module's calls only.
package com.tridium.bacnet.stack.network.messages;

import com.tridium.bacnet.stack.network.NetworkPdu;

/**
 * A network-layer message NPDU (control bit 0x80): the message type and its content. Types
 * without a subclass here are kept as this class.
 */
public class NetworkLayerMsg extends NetworkPdu {

    public static final int WHO_IS_ROUTER_TO_NETWORK = 0x00;
    public static final int I_AM_ROUTER_TO_NETWORK = 0x01;

    private final int messageType;

    NetworkLayerMsg(NetworkPdu header, int messageType) {
        super(header);
        this.messageType = messageType;
    }

    /** The message of {@code header}, whose payload starts with message type {@code messageType}. */
    public static NetworkLayerMsg of(NetworkPdu header, int messageType) {
        switch (messageType) {
            case WHO_IS_ROUTER_TO_NETWORK: return new WhoIsRouterToNetwork(header);
            case I_AM_ROUTER_TO_NETWORK: return new IAmRouterToNetwork(header);
            default: return new NetworkLayerMsg(header, messageType);
        }
    }

    public int getMessageType() { return messageType; }

    /** Message name, e.g. "I-Am-Router-To-Network". */
    public String getMsgString() {
        return String.format("Network-Message-0x%02X", messageType);
    }

    /**
     * The 2-byte network numbers following the message type.
     */
    int[] contentNetworkNumbers() {
        byte[] p = getPayload();
        int[] numbers = new int[(p.length - 1) / 2];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = ((p[1 + 2 * i] & 0xFF) << 8) | (p[2 + 2 * i] & 0xFF);
        }
        return numbers;
    }
}
