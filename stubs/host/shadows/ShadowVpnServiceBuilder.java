// Stand-in for the device's VPN interface, the TUN device behind android.net.VpnService.Builder:
// a Robolectric shadow.
package shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric shadow standing in for the device's VPN interface behind VpnService.Builder: the
 * host has no TUN device, and the real addAddress/addRoute/addDnsServer fail here
 * (InetAddress.parseNumericAddress is missing). It records the DNS servers, and establish() gives
 * a descriptor of /dev/null in place of the TUN device.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    private static volatile ShadowVpnServiceBuilder lastEstablished;

    @RealObject
    private VpnService.Builder realBuilder;

    private final List<String> dnsServers = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // The address is ignored and unchecked; Android's Builder records it and throws
        // IllegalArgumentException on a bad one.
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws FileNotFoundException {
        // No interface is created, whereas Android's establish sets up the TUN device from the
        // recorded settings.
        ParcelFileDescriptor tun = ParcelFileDescriptor.open(new File("/dev/null"),
                ParcelFileDescriptor.MODE_READ_WRITE);
        lastEstablished = this;
        return tun;
    }

    @Resetter
    public static void reset() {
        lastEstablished = null;
    }

    /** The settings of the latest established interface, or null before any. */
    public static ShadowVpnServiceBuilder getLastEstablished() {
        return lastEstablished;
    }

    public List<String> getDnsServers() {
        return dnsServers;
    }
}
