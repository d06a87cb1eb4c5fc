/*
 * Stand-in for the port mapping on the home router (UPnP and NAT-PMP).
 * The router can't be had here and no traffic may leave this machine, so nothing is mapped:
 * each call logs that it maps nothing and returns false, and the program goes on as when no router answers.
 */
package org.norlenix.core.others;

import org.norlenix.core.others.natpmp.NatPmpException;
import org.norlenix.core.util.Log;

public class NATUtils {

    public boolean mapUPNP(String internalIp, int port) {
        Log.info("NATUtils::mapUPNP  stand-in: no UPnP mapping of %s:%d", internalIp, port);
        return false;
    }

    public boolean mapPMP(int internalPort, int externalPort) throws NatPmpException {
        Log.info("NATUtils::mapPMP  stand-in: no NAT-PMP mapping of %d to %d", internalPort, externalPort);
        return false;
    }
}
