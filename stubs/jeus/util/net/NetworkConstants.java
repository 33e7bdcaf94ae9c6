/*
 * Stand-in for the hosting server's NetworkConstants: only the local address that runCommand
 * hands to the console, taken from this machine's loopback interface.
 */
package jeus.util.net;

import java.net.InetAddress;

public class NetworkConstants {
	public static final String LOCAL_HOSTADDRESS = InetAddress.getLoopbackAddress().getHostAddress();
}
