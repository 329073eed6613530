package cc.dorledex.major1.common.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the whole file in the constructor. Each section name maps to its own Properties.
 */
public class IniParser {
    private Map sections = new HashMap();
    private String currentSection;
    private Properties currentProperties;

    public IniParser(String filePath) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        readAllLines(reader);
        reader.close();
    }

    private void readAllLines(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            parseLine(line);
        }
    }

    /**
     * Lines are trimmed first. A repeated "[x]" header replaces the earlier section x entirely.
     * Pairs before any header are dropped. Splitting is at the first '=', so "a=b=c" stores a ->
     * "b=c"; spaces around the '=' are dropped, so "a = b" stores a -> "b".
     */
    private void parseLine(String line) {
        line = line.trim();
        if (line.matches("\\[.*\\]")) {
            currentSection = line.replaceFirst("\\[(.*)\\]", "$1");
            currentProperties = new Properties();
            sections.put(currentSection, currentProperties);
        } else if (line.matches(".*=.*")) {
            if (currentProperties != null) {
                int i = line.indexOf('=');
                String name = line.substring(0, i).trim();
                String value = line.substring(i + 1).trim();
                currentProperties.setProperty(name, value);
            }
        }
    }

    /**
     * Returns null when either the section or the name is absent.
     */
    public String getValue(String section, String name) {
        Properties p = (Properties) sections.get(section);

        if (p == null) {
            return null;
        }

        return p.getProperty(name);
    }
}
