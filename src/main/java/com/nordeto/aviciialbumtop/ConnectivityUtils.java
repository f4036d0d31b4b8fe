/*
 * Checks for a usable network without a Context by asking the platform for its network interfaces
 * and looking for any one that is up and not loopback.
 */
package com.nordeto.aviciialbumtop;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
final class ConnectivityUtils {
    private ConnectivityUtils() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when the machine has no interfaces, which gives
            // false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException exc) {
            // A failed query is logged and reported as no network.
            exc.printStackTrace();
        }
        return false;
    }
}
