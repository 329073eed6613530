/*
 * Format strings for the helper programs' configs and command line, which callers fill with
 * String.format, plus a writer that saves lines to a file. Each format's values must be given in
 * the order its comment lists. The %d slots need integers, or format throws.
 */
package com.evtatix.inesdk.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Config file formats of the helper programs, and writing them out.
 */
public class ConfigUtils {

    private static final String TAG = "ConfigUtils";

    /**
     * Proxy client config (ine-lol, ine-tul): server address, server port, local port, password,
     * cipher, timeout in seconds.
     */
    public static final String INE = "{\"server\":\"%s\",\"server_port\":%d,\"local_port\":%d,"
            + "\"password\":\"%s\",\"method\":\"%s\",\"timeout\":%d}";

    /**
     * DNS daemon config (ine-pdd): cache directory, listen address, listen port, port of the DNS
     * tunnel it asks, and an optional reject line.
     */
    public static final String PDNSD_LOCAL = "global {\n"
            + "  perm_cache = 2048;\n"
            + "  cache_dir = \"%s\";\n"
            + "  server_ip = %s;\n"
            + "  server_port = %d;\n"
            + "  query_method = udp_only;\n"
            + "  min_ttl = 15m;\n"
            + "  max_ttl = 1w;\n"
            + "  timeout = 10;\n"
            + "  daemon = off;\n"
            + "}\n"
            + "server {\n"
            + "  label = \"tunnel\";\n"
            + "  ip = 127.0.0.1;\n"
            + "  port = %d;\n"
            + "  %s\n"
            + "  reject_policy = negate;\n"
            + "  timeout = 5;\n"
            + "}\n";

    /**
     * tun2socks command (ine-tus) in the form Utils.getEncryptordec decodes; it reads
     * "ine-tus --netif-ipaddr %s --netif-netmask 255.255.255.0 --socks-server-addr 127.0.0.1:%d
     * --tunfd %d --tunmtu %d --loglevel 3": tunnel peer address, local proxy port, tunnel
     * descriptor, MTU.
     */
    public static final String INE_TUN = "aW5lLXR1cyAtLW5ldGlmLWlwYWRkciAlcyAtLW5ldGlmLW5ldG1hc2sgMjU1LjI1NS4yNTUuMCAt"
            + "LXNvY2tzLXNlcnZlci1hZGRyIDEyNy4wLjAuMTolZCAtLXR1bmZkICVkIC0tdHVubXR1ICVkIC0tbG9nbGV2ZWwgMw==";

    /**
     * Writes the texts to the file, one per line, replacing what was there.
     */
    public static void printToFile(File file, String[] texts) {
        // FileOutputStream truncates an existing file. try-with-resources closes the writer,
        // flushing it, even when a write fails.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (String text : texts) {
                writer.write(text);
                // Every text ends with a newline, the last one too.
                writer.write("\n");
            }
        } catch (Exception e) {
            // Failures are only logged, and only while logging is on. The caller gets no sign, and
            // the file may be partly written.
            InnerLog.e(TAG, "printToFile " + file + ": " + e);
        }
    }
}
