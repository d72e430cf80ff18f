package de.zentanor.android.mecaremote.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import de.zentanor.android.mecaremote.MetzApplication;
import de.zentanor.android.mecaremote.network.MediaServer.LocalFileStreamingServer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class ConnectionHelper {
    final static String TAG = "Connection Helper";

    /**
     * Gets the ip address of your phone's network
     */
    private static InetAddress getLocalIpAddress(Context context) throws UnknownHostException {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The int holds the first octet in its lowest byte, so the octets are read from the low
        // byte upward; for example, 0x0500A8C0 gives 192.168.0.5. A value of 0 means the Wi‑Fi
        // manager has no address.
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        // Convert little-endian to big-endianif needed
        if (ipAddress != 0)
            return InetAddress.getByName(String.format("%d.%d.%d.%d",
                    (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff)));

        Log.d(TAG, "No ip adress available throught wifi manager, try to get it manually");
        InetAddress adr = getLocalIpAdressFromIntf("wlan0");
        if (adr != null) {
            Log.d(TAG, "Got an ip for interfarce wlan0");
            return adr;
        }

        adr = getLocalIpAdressFromIntf("usb0");
        if (adr != null) {
            Log.d(TAG, "Got an ip for interfarce usb0");
            return adr;
        }

        // Returned instead of null, so callers always get an address object when no interface has
        // one.
        return InetAddress.getByName("0.0.0.0");
    }

    /**
     * @param intfStr must put the string for the interface wanted, wlan0 for wifi and eth0 for Ethernet
     * @return the ip address for this interface on the device
     */
    private static InetAddress getLocalIpAdressFromIntf(String intfStr) {
        // Returns the first non-loopback IPv4 address of the named interface. It returns null when
        // the interface is down or has no such address, or when any exception occurs, including
        // when no interface of that name exists.
        try {
            NetworkInterface intf = NetworkInterface.getByName(intfStr);
            if (intf.isUp()) {
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && inetAddress instanceof Inet4Address) {
                        return inetAddress;
                    }
                }
            }

        } catch (Exception ex) {
            Log.w(TAG, "Unable to get ip adress for interface " + intfStr);
        }
        return null;
    }

    public static LocalFileStreamingServer initLocalServer(MetzApplication appContext, Context context) {
        LocalFileStreamingServer mServer = appContext.getLocalServerInstance();
        InetAddress addr = null;
        try {
            addr = ConnectionHelper.getLocalIpAddress(context);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        if (addr != null) {
            // Otherwise a new server always replaces the previous instance and is initialised with
            // the found address string.
            mServer = new LocalFileStreamingServer(context);
            mServer.init(addr.getHostAddress());
        }
        Log.i("ConnectionHelper:", "Set mServer intance ");
        appContext.setLocalServerInstance(mServer);

        return mServer;
    }

}
