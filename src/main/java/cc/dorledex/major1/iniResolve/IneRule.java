/*
 * Holds the parsed [General] entries of a rule file as a map from key to Leaf, which IniParser
 * writes through the package-private putLeaf.
 */
package cc.dorledex.major1.iniResolve;

import java.util.HashMap;
import java.util.Map;

/**
 * A parsed rule file: the [General] entries by key.
 */
public class IneRule {

    // DNS server the app connects with: "dns = 8.8.4.4"
    public static final String KEY_DNS = "dns";

    // Default DNS setting: "default = 8.8.4.4,normaldns,tcp"
    public static final String DEFAULT_KEY = "default";

    private Map<String, Leaf> leaves = new HashMap<>();

    void putLeaf(String key, Leaf leaf) {
        // A repeated key replaces the earlier leaf, so the last entry in the file wins.
        leaves.put(key, leaf);
    }

    /**
     * Returns null when the file has no such entry.
     */
    public Leaf getLeaf(String key) {
        return leaves.get(key);
    }
}
