// Stand-in for the device's listening local sockets (android.net.LocalServerSocket): a Robolectric
// shadow.
package shadows;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Robolectric shadow standing in for the device's listening local sockets behind
 * LocalServerSocket (see ShadowLocalSocket): it listens on a socket bound through
 * ShadowLocalSocket. No helper program connects here, so accept() waits until the socket is
 * closed and then fails as the real one does.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {

    private ShadowLocalSocket socket;

    @Implementation
    protected void __constructor__(FileDescriptor fd) throws IOException {
        socket = ShadowLocalSocket.boundTo(fd);
        if (socket == null) {
            throw new IOException("socket not bound");
        }
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        // Never returns a connection; Android's accept blocks until a client connects, this one
        // until close, then throws.
        socket.awaitClose();
        throw new IOException("socket closed");
    }

    @Implementation
    protected void close() {
        socket.close();
    }
}
