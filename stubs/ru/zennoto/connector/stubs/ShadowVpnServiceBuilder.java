/*
 * Stand-in for the device's VPN interface: a Robolectric shadow of VpnService.Builder, whose real
 * address, route and DNS methods need InetAddress.parseNumericAddress and whose establish needs the
 * system. It keeps what it is given, and establish returns one end of a real socket pair as the
 * TUN descriptor; the other end, device(), is where the device's apps write and read packets.
 */
package ru.zennoto.connector.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    static { System.loadLibrary("vpn_device"); }

    private static volatile ShadowVpnServiceBuilder established;
    private ParcelFileDescriptor device;
    public final List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(), dnsServers = new ArrayList<>();
    @RealObject private VpnService.Builder builder;

    private static native int[] socketPair();

    /** The builder whose establish ran last, with what it was given. */
    public static ShadowVpnServiceBuilder established() { return established; }

    /** The device side of the interface that establish returned last. */
    public static ParcelFileDescriptor device() { return established.device; }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength); return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength); return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address); return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        int[] pair = socketPair();
        device = ParcelFileDescriptor.adoptFd(pair[1]);
        established = this;
        return ParcelFileDescriptor.adoptFd(pair[0]);
    }
}
