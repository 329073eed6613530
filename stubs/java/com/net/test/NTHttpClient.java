// Stand-in for the network-test SDK (com.net.test), which can't be had here: its HTTP client.
package com.net.test;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One timed HTTP GET, phase by phase, and file sizes for display.
 */
public class NTHttpClient {

    /** Speeds are sampled over windows of this length for the highest and lowest speed. */
    private static final long WINDOW_NANOS = 200000000L;

    /**
     * Timings of one GET in ms, sizes in bytes, speeds in KB/s.
     */
    static final class Timing {
        long dnsDelay;
        long connectDelay;
        long sendRequestDelay;
        long firstPackageDelay;
        long receiveResponseDelay;
        long totalDelay;
        long downloadSize;
        long fileSize;
        double downloadSpeed;
        double speedHigh;
        double speedLow;
    }

    /**
     * E.g. 512 gives "512 B", 1536 gives "1.50 KB", 3145728 gives "3.00 MB".
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", value, units[unit]);
    }

    /**
     * GETs url: looks up the host, connects (with TLS for https), sends the request, waits for the
     * first byte, then reads the body for at most timeoutMs. A status other than 2xx fails.
     */
    static Timing get(String url, int timeoutMs) throws IOException {
        URL u = new URL(url);
        int port = u.getPort() != -1 ? u.getPort() : u.getDefaultPort();
        String path = u.getFile().isEmpty() ? "/" : u.getFile();
        Timing t = new Timing();
        long start = System.nanoTime();
        InetAddress address = InetAddress.getByName(u.getHost());
        long resolved = System.nanoTime();
        t.dnsDelay = ms(resolved - start);
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, port), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            if ("https".equalsIgnoreCase(u.getProtocol())) {
                SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(socket, u.getHost(), port, true);
                ssl.startHandshake();
                socket = ssl;
            }
            long connected = System.nanoTime();
            t.connectDelay = ms(connected - resolved);

            OutputStream out = socket.getOutputStream();
            String host = u.getPort() != -1 ? u.getHost() + ":" + port : u.getHost();
            out.write(("GET " + path + " HTTP/1.0\r\nHost: " + host
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            long sent = System.nanoTime();
            t.sendRequestDelay = ms(sent - connected);

            InputStream in = new BufferedInputStream(socket.getInputStream());
            int first = in.read();
            long firstByte = System.nanoTime();
            if (first == -1) {
                throw new IOException("no response from " + url);
            }
            t.firstPackageDelay = ms(firstByte - sent);
            String statusLine = (char) first + readLine(in);
            String[] status = statusLine.split(" ");
            int code = status.length > 1 ? Integer.parseInt(status[1]) : 0;
            long contentLength = -1;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
                    contentLength = Long.parseLong(line.substring(15).trim());
                }
            }
            if (code < 200 || code >= 300) {
                throw new IOException(statusLine + " from " + url);
            }

            byte[] buffer = new byte[16384];
            long deadline = firstByte + timeoutMs * 1000000L;
            long windowStart = firstByte;
            long windowBytes = 0;
            long total = 0;
            double high = 0;
            double low = -1;
            int n;
            while ((n = in.read(buffer)) != -1) {
                total += n;
                windowBytes += n;
                long now = System.nanoTime();
                if (now - windowStart >= WINDOW_NANOS) {
                    double speed = kbPerSecond(windowBytes, now - windowStart);
                    high = Math.max(high, speed);
                    low = low < 0 ? speed : Math.min(low, speed);
                    windowStart = now;
                    windowBytes = 0;
                }
                if (now >= deadline) {
                    break;
                }
            }
            long end = System.nanoTime();
            t.receiveResponseDelay = ms(end - firstByte);
            t.totalDelay = ms(end - start);
            t.downloadSize = total;
            t.fileSize = contentLength >= 0 ? contentLength : total;
            t.downloadSpeed = kbPerSecond(total, end - firstByte);
            // A download shorter than one window has only its average speed.
            t.speedHigh = low < 0 ? t.downloadSpeed : high;
            t.speedLow = low < 0 ? t.downloadSpeed : low;
            return t;
        } finally {
            socket.close();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    static long ms(long nanos) {
        return nanos / 1000000L;
    }

    private static double kbPerSecond(long bytes, long nanos) {
        return bytes / 1024.0 / (Math.max(nanos, 1L) / 1e9);
    }
}
