/*
 * Holds one default password constant in a nested class.
 */
package cc.dorledex.major1.common.util;

public class Credentials {

    public class DefaultCredentials {
        public static final String defaultPassword = "111111";
    }
}
