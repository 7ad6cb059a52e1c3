// Stand-in for the tun device: a Robolectric shadow of android.net.VpnService.Builder, which
// Robolectric, the app's host here, does not implement (the string forms need Android's
// InetAddress.parseNumericAddress, and establish() returns null). It accepts what openTun asks for,
// and establish() hands back a real descriptor, on a temporary file. Registered for every test run
// in src/test/resources/robolectric.properties.
package tundevice;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) { return builder; }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) { return builder; }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) { return builder; }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
