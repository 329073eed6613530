/*
 * Serves a Unix domain socket at "protect_path" inside the given directory, through which helper
 * processes pass socket descriptors to be excluded from the VPN. The accept loop in run hands each
 * connection to a pool thread running MyRunable. MyRunable reads one byte, takes the first
 * descriptor sent with it, calls VpnService.protect, closes its own copy through INE's jniclose
 * and answers one byte: 0 on success, 1 otherwise. INEService starts the thread before
 * establishing the VPN and calls stopThread when stopping, which clears isRunning and closes the
 * sockets to break a blocked accept.
 */
package com.evtatix.inesdk;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;

import com.evtatix.inesdk.utils.InnerLog;
import com.evtatix.inesdk.utils.ThreadPool;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class INEThread extends Thread {

    public String tag = INEThread.class.getSimpleName();
    /**
     * 本地socket路径
     */
    private String socketPath;
    private LocalServerSocket serverSocket = null;
    private LocalSocket localSocket = null;
    /**
     * volatile because stopThread writes it from another thread while run reads it on every loop.
     */
    private volatile boolean isRunning = true;
    private VpnService vpnService;

    public INEThread(VpnService vpnService, String localPath) {
        this.vpnService = vpnService;
        // localPath is expected to end in "/", as Path.BASE does, giving e.g.
        // "/data/x/protect_path".
        this.socketPath = localPath + "protect_path";
    }

    /**
     * 关闭socket
     */
    public void closeServerSocket() {
        InnerLog.e(tag, "closeServerSocket()====1===");
        // Closing serverSocket makes a blocked accept throw. run then sees isRunning already false
        // and leaves the loop instead of rebinding.
        if (serverSocket != null) {
            try {
                serverSocket.close();
                InnerLog.e(tag, "closeServerSocket()====2===");
            } catch (Exception e) {
                InnerLog.e(tag, "closeServerSocket()===2e====" + e.toString());
                e.printStackTrace();
            }
            serverSocket = null;
        }
        if (localSocket != null) {
            try {
                localSocket.close();
                InnerLog.e(tag, "closeServerSocket()====4===");
            } catch (IOException e) {
                InnerLog.e(tag, "closeServerSocket()====4e===" + e.toString());
                e.printStackTrace();
            }
        }
        // With vpnService cleared, MyRunable answers 1 to requests still in flight.
        vpnService = null;
        InnerLog.e(tag, "closeServerSocket()====5===");
    }

    public void stopThread() {
        isRunning = false;
        closeServerSocket();
    }

    private void createLocalSocket() {
        try {
            localSocket = new LocalSocket();
            // A failed bind is only logged and leaves serverSocket null. The accept in run then
            // throws, and the loop tries to bind again. A socket file left at the path would fail
            // every bind, so it is removed first.
            new File(socketPath).delete();
            localSocket.bind(new LocalSocketAddress(socketPath, LocalSocketAddress.Namespace.FILESYSTEM));
            // LocalServerSocket listens on the descriptor bound just above.
            serverSocket = new LocalServerSocket(localSocket.getFileDescriptor());
            InnerLog.e(tag, "    createLocalSocket()  ");
        } catch (Exception e) {
            InnerLog.e(tag, "unable to bind " + e);
        }
    }

    @Override
    public void run() {
        super.run();
        InnerLog.e(tag, "INEThread====1===" + socketPath);
        InnerLog.e(tag, "INEThread==================2==========================================");
        createLocalSocket();
        InnerLog.e(tag, "INEThread======================3======================================");
        // When accept fails while still running, both sockets are closed and rebuilt by
        // createLocalSocket. After stopThread, the failure just ends the loop.
        while (isRunning) {
            try {
                LocalSocket clientSocket = serverSocket.accept();
                // Each client runs on the pool, so a slow one cannot hold up accept.
                ThreadPool.runThread(new MyRunable(clientSocket));
            } catch (Exception e) {
                InnerLog.e(tag, "isRunning == " + isRunning + "   Error when accept socket  " + e);
                if (isRunning) {
                    try {
                        if (localSocket != null) {
                            localSocket.close();
                        }
                    } catch (IOException e1) {
                        InnerLog.e(tag, "localSocket.close() Exception! " + e1.toString());
                        e1.printStackTrace();
                    }
                    try {
                        if (serverSocket != null) {
                            serverSocket.close();
                        }
                    } catch (IOException e1) {
                        InnerLog.e(tag, "serverSocket.close() Exception! " + e1.toString());
                        e1.printStackTrace();
                    }
                    createLocalSocket();
                }
            }
        }
    }

    private class MyRunable implements Runnable {

        private LocalSocket r_socket = null;

        public MyRunable(LocalSocket r_socket) {
            this.r_socket = r_socket;
        }

        @Override
        public void run() {
            try {
                InputStream input = r_socket.getInputStream();
                OutputStream output = r_socket.getOutputStream();
                // The single data byte must be read first: descriptors arrive as ancillary data
                // with it, and getAncillaryFileDescriptors returns those received by a read.
                input.read();
                FileDescriptor[] fds = r_socket.getAncillaryFileDescriptors();
                if (fds != null && fds.length > 0) {
                    try {
                        // 通过反射取得文件描述符的整数值
                        Method method = FileDescriptor.class.getMethod("getInt$");
                        int fd = (Integer) method.invoke(fds[0]);
                        boolean ret;
                        // Read once: closeServerSocket may clear the field meanwhile.
                        VpnService service = vpnService;
                        if (service != null) {
                            ret = service.protect(fd);
                            // protect acts on the socket itself, so closing this received copy
                            // leaves the sender's descriptor protected.
                            INE.getSystem().jniclose(fd);
                        } else {
                            // vpnService is null after closeServerSocket, so requests arriving
                            // during shutdown are answered with 1, and their descriptor is closed.
                            ret = false;
                            INE.getSystem().jniclose(fd);
                        }
                        if (ret) {
                            output.write(0);
                        } else {
                            output.write(1);
                        }
                        InnerLog.e(tag, "INEThread===================5========ret=" + ret + "======fd == " + fd);
                    } catch (NoSuchMethodException e) {
                        InnerLog.e(tag, "INEThread MyRunable exception : " + e.toString());
                    } catch (IllegalAccessException e) {
                        InnerLog.e(tag, "INEThread MyRunable exception : " + e.toString());
                    } catch (IllegalArgumentException e) {
                        InnerLog.e(tag, "INEThread MyRunable exception : " + e.toString());
                    } catch (InvocationTargetException e) {
                        InnerLog.e(tag, "INEThread MyRunable exception : " + e.toString());
                    } catch (IOException e) {
                        InnerLog.e(tag, "INEThread MyRunable exception : " + e.toString());
                    } catch (Exception e) {
                        InnerLog.e(tag, "INEThread MyRunable exception : " + e.toString());
                    }

                } else {
                    // A request without a descriptor fails.
                    output.write(1);
                }
                // Streams are closed before the socket. The finally block closes r_socket again,
                // which also covers paths that failed earlier.
                input.close();
                output.close();
                if (r_socket != null) {
                    r_socket.close();
                }
            } catch (IOException e) {
                InnerLog.e(tag, "2 public void run() excetption !" + e.toString());
                e.printStackTrace();
            } finally {
                // Also on an early error: closing the socket closes its streams.
                try {
                    r_socket.close();
                } catch (IOException e) {
                    InnerLog.e(tag, "r_socket.close() Exception! " + e.toString());
                }
            }

        }

    }

}
