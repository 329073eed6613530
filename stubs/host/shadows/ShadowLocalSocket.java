// Stand-in for the device's local (unix domain) sockets (android.net.LocalSocket): a Robolectric
// shadow.
package shadows;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Robolectric shadow standing in for the device's local (unix domain) sockets behind LocalSocket,
 * with ShadowLocalServerSocket: the real bind fails here ("socket not created"), which sends
 * INEThread's accept loop into rebinding without pause. A bound socket gets a descriptor that
 * ShadowLocalServerSocket listens on; no helper program connects to it here, so its accept
 * waits until the socket is closed.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    private static final Map<FileDescriptor, ShadowLocalSocket> BOUND = new ConcurrentHashMap<>();

    private final CountDownLatch closed = new CountDownLatch(1);
    private FileDescriptor fd;

    @Implementation
    protected void bind(LocalSocketAddress bindpoint) throws IOException {
        if (fd != null) {
            throw new IOException("already bound");
        }
        // The address is ignored and the new descriptor is not an open OS descriptor, unlike
        // Android's bind, which binds a unix-domain socket to that name.
        fd = new FileDescriptor();
        BOUND.put(fd, this);
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    @Implementation
    protected void close() {
        if (fd != null) {
            BOUND.remove(fd);
        }
        closed.countDown();
    }

    static ShadowLocalSocket boundTo(FileDescriptor fd) {
        return fd == null ? null : BOUND.get(fd);
    }

    /** Waits until the socket is closed. */
    void awaitClose() throws IOException {
        try {
            closed.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }
}
