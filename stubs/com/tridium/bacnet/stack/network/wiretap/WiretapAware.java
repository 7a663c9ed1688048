// Stand-in for the Niagara BACnet stack, written for this module's calls only.
package com.tridium.bacnet.stack.network.wiretap;

/**
 * Marks a child component of a BACnet network port that wants the port's received and sent
 * frames: the port calls its {@link IncomingWiretap} and {@link OutgoingWiretap} methods.
 */
public interface WiretapAware extends IncomingWiretap, OutgoingWiretap {
}
