/*
 * Converts text to a double, giving 0 when the text is null or unparsable, e.g. "abc".
 */
package cc.dorledex.major1.common.util;

public class NumberUtils {

    public static double parseDoubleSafe(String value) {
        double result = 0;
        if (value != null) {
            try {
                result = Double.valueOf(value);
            } catch (Exception e) {
            }
        }
        return result;
    }

}
