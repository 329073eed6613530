/*
 * Converts URL query strings into maps and Long id lists into pipe-joined strings.
 */
package cc.dorledex.major1.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UrlUtils {

    /**
     * Takes the text after the first '?' and splits on '&', then on '='; values are not
     * URL-decoded. For example, "p?a=1&b" gives {a=1, b=""}. A part like "a=b=c" is dropped, and a
     * later duplicate key overwrites an earlier one. Returns null when there is no '?' or nothing
     * follows it.
     */
    public static Map<String, String> parseQueryParams(String url) {
        if (url != null && url.length() > 0) {
            int index = url.indexOf("?");
            if (index != -1 && (index + 1) < url.length()) {
                String params = url.substring(index + 1);
                if (params != null && params.length() > 0) {
                    String[] strings = params.split("&");
                    if (strings != null && strings.length > 0) {
                        Map<String, String> map = new HashMap<String, String>();
                        for (String param : strings) {
                            String[] keyValue = param.split("=");
                            if (keyValue.length == 2) {
                                map.put(keyValue[0], keyValue[1]);
                            } else if (keyValue.length == 1) {
                                map.put(keyValue[0], "");
                            }
                        }
                        if (map.size() > 0) {
                            return map;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 将一个id集合转换为一个string
     */
    public static String joinIds(List<Long> ids) {
        // For example, [3, 7] becomes "3|7", and a null or empty list gives "".
        String joinIds = "";
        if (ids != null && ids.size() > 0) {
            for (long id : ids) {
                joinIds = joinIds + id + "|";
            }

            if (joinIds.length() > 0) {
                joinIds = joinIds.substring(0, joinIds.length() - 1);
            }
        }
        return joinIds;
    }
}
