/*
 * Turns rule-file text into an IneRule in one pass over its lines, tracking the current section.
 * parseRule reads a file as UTF-8 and hands the text to parse, so both routes share the same
 * rules.
 */
package cc.dorledex.major1.iniResolve;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a line's rule file (the format com.evtatix.inesdk.iniResolve.IniUtil writes):
 * <pre>
 * [General]
 * dns = 8.8.4.4                      IneRule.KEY_DNS: the DNS server (Leaf.getValue)
 * default = 8.8.4.4,normaldns,tcp    IneRule.DEFAULT_KEY: server, normaldns|systemdns, tcp|udp
 * [Proxy]                            added by IniUtil from the connect lines
 * line1 = host,port,encryptType,encryptKey
 * [Proxy Group]
 * PROXY = line1,line2
 * [Rule]
 * DOMAIN-SUFFIX,example.com,PROXY    TYPE,VALUE,POLICY
 * FINAL,PROXY
 * </pre>
 * Lines are trimmed; a line starting with "#" is a comment. Only the "key = value" entries of
 * [General] become leaves.
 */
public class IniParser {

    private static final String SECTION_GENERAL = "General";

    /**
     * Returns null for null or empty text.
     */
    public static IneRule parse(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        IneRule rule = new IneRule();
        // Stays null until the first header, so key = value lines before any [section] are
        // ignored.
        String section = null;
        // Splitting on \n leaves a trailing \r on CRLF lines, which trim then removes.
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.startsWith("#")) {
                continue;
            }
            // i > 0 requires a non-empty key, so a line such as "= x" or one without '=' is
            // skipped.
            int i = line.indexOf('=');
            if (line.startsWith("[") && line.endsWith("]")) {
                // The header name is trimmed and matched without regard to case, so "[ general ]"
                // still starts the General section.
                section = line.substring(1, line.length() - 1).trim();
            } else if (i > 0 && SECTION_GENERAL.equalsIgnoreCase(section)) {
                rule.putLeaf(line.substring(0, i).trim(), new Leaf(line.substring(i + 1).trim()));
            }
        }
        // Text with no [General] entries still yields an empty, non-null IneRule.
        return rule;
    }

    /**
     * Parses the rule file at this path. Returns null when the path is empty or the file can't be
     * read.
     */
    public static IneRule parseRule(String path) {
        if (path == null || path.length() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line endings; each is put back as \n for parse to split on.
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            // A missing file and a read error both end as null, the same result as an empty path.
            return null;
        }
        return parse(sb.toString());
    }
}
