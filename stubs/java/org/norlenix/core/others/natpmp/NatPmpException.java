/*
 * Stand-in for the NAT-PMP library's exception, thrown by NATUtils.mapPMP
 * (the stand-in NATUtils maps nothing and never throws it).
 */
package org.norlenix.core.others.natpmp;

public class NatPmpException extends Exception {

    public NatPmpException(String message) {
        super(message);
    }
}
