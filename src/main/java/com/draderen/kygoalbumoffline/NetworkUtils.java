/*
 * Answers whether the device has a live network interface by walking the Java interface list,
 * without Android's connectivity service. An interface that is up does not by itself show that a
 * remote host can be reached.
 */
package com.draderen.kygoalbumoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isNetworkAvailable() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null list counts as no interfaces.
            while (interfaces != null && interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (final SocketException e) {
            // A failed lookup is logged and reported as no network.
            e.printStackTrace();
        }
        return false;
    }
}
