/*
 * Finds this device's IPv4 LAN addresses and broadcast addresses, and checks whether an address
 * lies on a local subnet. Address collection combines ConnectivityManager link properties for
 * Wi-Fi and Ethernet networks with a scan of Java network interfaces. Both sources are filtered by
 * isLanAddress, and the scans in getLocalAddresses and isInLocalSubnet also filter by
 * isUsableInterface. Broadcast lookups prefer interface data or the Wi-Fi DHCP lease and fall back
 * to fixed addresses. The lookup methods catch exceptions, log them and return a list, null or
 * false rather than throwing.
 */
package app.media;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.torvenex.mfiles.base.IFApplication;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public final class NetUtils {

    /**
     * A 4-byte raw address counts as IPv4; IPv6 addresses have 16 bytes.
     */
    public static boolean isIpv4(InetAddress address) {
        return address.getAddress().length == 4;
    }

    /**
     * Accepts only non-null IPv4 site-local (private range) addresses that are not loopback.
     */
    private static boolean isLanAddress(InetAddress address) {
        return address != null && isIpv4(address) && address.isSiteLocalAddress() && !address.isLoopbackAddress();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Returns unique LAN addresses in the order found, first from ConnectivityManager networks and
     * then from interfaces; each pass has its own try, so a failure in one still keeps the other's
     * results.
     */
    public static List<InetAddress> getLocalAddresses() {
        List<InetAddress> list = new ArrayList<>();
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) IFApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    if (capabilities == null) {
                        continue;
                    }
                    // VPN networks are skipped before the transport check, so a VPN that also
                    // reports Wi-Fi transport is still excluded.
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        continue;
                    }
                    if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        continue;
                    }
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                    if (linkProperties == null) {
                        continue;
                    }
                    for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                        InetAddress address = linkAddress.getAddress();
                        if (isLanAddress(address)) {
                            // The same address can appear in both passes, so addIfAbsent keeps the
                            // list free of duplicates.
                            addIfAbsent(list, address);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    if (!isUsableInterface(networkInterface)) {
                        continue;
                    }
                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                        InetAddress address = interfaceAddress.getAddress();
                        if (isLanAddress(address)) {
                            addIfAbsent(list, address);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns the first non-null broadcast of the first interface that holds a site-local,
     * non-loopback address, in enumeration order, or null if there is none or on error; it applies
     * neither isUsableInterface nor an IPv4 check.
     */
    public static InetAddress getInterfaceBroadcast() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = ni.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.isSiteLocalAddress() && !inetAddress.isLoopbackAddress()) {
                        for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
                            if (interfaceAddress.getBroadcast() != null) {
                                return interfaceAddress.getBroadcast();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Returns null rather than an empty list when enumeration fails. Once an interface holds a
     * qualifying address, all of that interface's IPv4 addresses are added, once for each
     * qualifying address, so duplicates arise.
     */
    public static List<InetAddress> getAllLanAddresses() {

        try {
            List<InetAddress> inetAddresses = new ArrayList<>();
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = ni.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.isSiteLocalAddress() && !inetAddress.isLoopbackAddress()) {

                        for (InterfaceAddress interfaceAddress : ni.getInterfaceAddresses()) {
                            InetAddress inet4Address = interfaceAddress.getAddress();
                            if (inet4Address != null && isIpv4(inet4Address)) {
                                inetAddresses.add(inet4Address);
                            }
                        }
                    }
                }
            }
            // Drop duplicates
            HashSet<InetAddress> linkedHashSet = new HashSet<>(inetAddresses);
            // Copying through a HashSet loses the order in which addresses were found, so the
            // order of the returned list is unspecified.
            inetAddresses.clear();
            inetAddresses.addAll(linkedHashSet);
            return inetAddresses;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public static InetAddress getWifiBroadcastAddress() {
        try {
            Context context = IFApplication.getInstance();
            if (isHotspotEnabled(context)) {
                InetAddress interfaceBroadcast = getInterfaceBroadcast();
                if (interfaceBroadcast != null) {
                    return interfaceBroadcast;
                }
                return InetAddress.getByName("192.168.43.255");
            }

            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo == null) {
                return InetAddress.getByName("255.255.255.255");
            }

            // Network address with all host bits set; DhcpInfo ints are little-endian
            int ipAddress = dhcpInfo.ipAddress;
            int mask = dhcpInfo.netmask;
            int broadcast = (ipAddress & mask) | (~mask);
            byte[] quads = new byte[4];
            // Bytes are taken lowest first to match the little-endian layout, so 0xFF01A8C0 yields
            // 192, 168, 1, 255, that is 192.168.1.255.
            for (int i = 0; i < 4; i++)
                quads[i] = (byte) ((broadcast >> i * 8) & 0xFF);
            return InetAddress.getByAddress(quads);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * InetAddress.getByName can resolve a host name through DNS when the input is not a literal; a
     * resolution failure is caught and gives false.
     */
    public static boolean isInLocalSubnet(String address) {
        if (address == null || address.length() == 0) {
            return false;
        }

        try {
            InetAddress target = InetAddress.getByName(address);
            // Only IPv4 targets are compared, since isSameSubnet indexes byte arrays against IPv4
            // local addresses.
            if (!isIpv4(target)) {
                return false;
            }

            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return false;
            }

            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!isUsableInterface(networkInterface)) {
                    continue;
                }
                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    InetAddress local = interfaceAddress.getAddress();
                    if (local == null || !isLanAddress(local)) {
                        continue;
                    }
                    // Uses each local address's own prefix length, so the target matches if it
                    // shares the network part of any usable LAN address.
                    if (isSameSubnet(target, local, interfaceAddress.getNetworkPrefixLength())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Up, non-loopback interfaces that are not mobile data, VPN or virtual links
    private static boolean isUsableInterface(NetworkInterface networkInterface) {
        try {
            if (networkInterface == null || !networkInterface.isUp() || networkInterface.isLoopback()) {
                return false;
            }
            String name = networkInterface.getName();
            if (name == null) {
                return false;
            }
            // Locale.US keeps lowercasing the same whatever the device locale; names are matched
            // by prefix, so rmnet0 and tun1 are both rejected.
            String value = name.toLowerCase(Locale.US);
            return !(value.startsWith("rmnet")
                    || value.startsWith("ccmni")
                    || value.startsWith("pdp")
                    || value.startsWith("clat")
                    || value.startsWith("tun")
                    || value.startsWith("tap")
                    || value.startsWith("ppp")
                    || value.startsWith("dummy"));
        } catch (Exception ignored) {
            // An exception from isUp or isLoopback marks the interface as unusable.
            return false;
        }
    }

    // Compares the first prefixLength bits of both IPv4 addresses
    private static boolean isSameSubnet(InetAddress target, InetAddress local, int prefixLength) {
        // Prefixes outside 0 to 32 are rejected; 0 compares no bits and returns true, and 32
        // compares all four bytes.
        if (prefixLength < 0 || prefixLength > 32) {
            return false;
        }

        byte[] targetBytes = target.getAddress();
        byte[] localBytes = local.getAddress();
        int fullBytes = prefixLength / 8;
        for (int i = 0; i < fullBytes; i++) {
            if (targetBytes[i] != localBytes[i]) {
                return false;
            }
        }

        int remainBits = prefixLength % 8;
        if (remainBits == 0) {
            return true;
        }

        int mask = (0xFF << (8 - remainBits)) & 0xFF;
        return (targetBytes[fullBytes] & mask) == (localBytes[fullBytes] & mask);
    }

    /**
     * The linear contains check keeps the order of first appearance and compares InetAddress
     * values by their raw address.
     */
    private static void addIfAbsent(List<InetAddress> list, InetAddress address) {
        if (!list.contains(address)) {
            list.add(address);
        }
    }

    /**
     * Looks up isWifiApEnabled by name through reflection; any failure, such as the method being
     * absent, is logged and gives false.
     */
    public static Boolean isHotspotEnabled(Context context) {
        try {
            WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method method = wifimanager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wifimanager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
