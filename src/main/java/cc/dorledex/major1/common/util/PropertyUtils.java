/*
 * Formats product property lists into space-separated text, converts pipe-separated id strings
 * into Long lists, fetches the first VIP child category, and maps a discount type to a state code.
 * The join methods differ only in which type field they test and which value they print. Each
 * appends a space after every value, so a non-empty result ends in a space, and a null or empty
 * list gives an empty string.
 */
package cc.dorledex.major1.common.util;

import android.content.Context;
import android.text.TextUtils;

import cc.dorledex.major1.R;
import cc.dorledex.major1.common.ServiceClient;
import cc.dorledex.major1.entity.Category;
import cc.dorledex.major1.entity.Fields;
import cc.dorledex.major1.entity.Property;
import cc.dorledex.major1.entity.RepMsg;
import cc.dorledex.major1.entity.ServiceData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropertyUtils {

    /**
     * Selects by getType and prints getValue. For example, a SINGLE_SELECT property with value Red
     * plus one with an empty value give "Red ".
     */
    public static String joinSingleSelectValues(List<Property> properties) {
        StringBuilder sb = new StringBuilder();
        if (properties != null && properties.size() > 0) {
            for (Property property : properties) {
                if ("SINGLE_SELECT".equalsIgnoreCase(property.getType())) {
                    if (!TextUtils.isEmpty(property.getValue())) {
                        sb.append(property.getValue()).append(" ");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Picks SINGLE_SELECT by propertyType and joins the non-empty show values, each followed by a
     * space.
     */
    public static String joinSingleSelectShowValues(List<Property> properties) {
        StringBuilder sb = new StringBuilder();
        if (properties != null && properties.size() > 0) {
            for (Property property : properties) {
                if ("SINGLE_SELECT".equalsIgnoreCase(property.getPropertyType())) {
                    if (!TextUtils.isEmpty(property.getShowValue())) {
                        sb.append(property.getShowValue()).append(" ");
                    }
                }
            }
        }
        return sb.toString();
    }


    /**
     * 将id集合字符串解析为List
     */
    public static List<Long> parseLongIds(String ids) {
        List<Long> longs = new ArrayList<Long>();
        if (ids != null && ids.length() > 0) {
            String[] idsStr = ids.split("\\|");
            if (idsStr != null && idsStr.length > 0) {
                for (String str : idsStr) {
                    try {
                        // Any part that fails to parse, including an empty part between two
                        // adjacent pipes, empties the whole result.
                        longs.add(Long.valueOf(str));
                    } catch (Exception e) {
                        //长度不匹配,有异常
                        longs.clear();
                        break;
                    }
                }

                // A mismatch between part count and parsed count also leaves an empty list.
                if (idsStr.length != longs.size()) {
                    //长度不匹配
                    longs.clear();
                }
            }
        }
        return longs;
    }

    /**
     * 加入单选value值
     */
    public static String joinValuesOrShowValues(List<Property> properties) {
        if (properties == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Property property : properties) {
            if ("SINGLE_SELECT".equalsIgnoreCase(property.getType()) && !TextUtils.isEmpty(property.getValue())) {
                sb.append(property.getValue()).append(" ");
            } else if ("SINGLE_SELECT".equalsIgnoreCase(property.getPropertyType()) && !TextUtils.isEmpty(property.getShowValue())) {
                sb.append(property.getShowValue()).append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * 加入单选value值
     */
    public static String joinPropertyValueANullSafe(List<Property> properties) {
        if (properties == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Property property : properties) {
            // Skips a property whose propertyValue is null or whose valueA is empty.
            if ("SINGLE_SELECT".equalsIgnoreCase(property.getPropertyType()) && property.getPropertyValue() != null && !TextUtils.isEmpty(property.getPropertyValue().getValueA())) {
                sb.append(property.getPropertyValue().getValueA()).append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * 加入单选value值
     */
    public static String joinPropertyValueA(List<Property> properties) {
        // Gives the same selection and output as joinPropertyValueANullSafe, with an explicit
        // empty-list check.
        StringBuilder sb = new StringBuilder();
        if (properties != null && properties.size() > 0) {
            for (Property property : properties) {
                if ("SINGLE_SELECT".equalsIgnoreCase(property.getPropertyType()) && property.getPropertyValue() != null && !TextUtils.isEmpty(property.getPropertyValue().getValueA())) {
                    sb.append(property.getPropertyValue().getValueA()).append(" ");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Runs on the calling thread. A non-negative cached VIP category id is used as the parent;
     * otherwise the MetroVIP root is fetched first. Results: state 1 with categoryId set to the first
     * child id, which is also cached; 2 when fields or their categories are null; the server
     * status and message for other statuses; 4097 with the bad-network text when nothing came
     * back. With an empty list, state is not set.
     */
    public static RepMsg loadRootCategory(Context context) {
        RepMsg msg = new RepMsg();
        //先获取MetroVIP根分类
        long rootCategoryId = AccountUtil.getInstance().getVipCategoryId();
        // A cached id of 0 counts as cached, so only a negative value triggers the root lookup.
        if (rootCategoryId < 0) {
            RepMsg rootMsg = new ServiceClient().getRootCategory(context, "MetroVIP");
            // A failed root lookup is returned as it is, so the caller sees its state and text.
            if (rootMsg.getState() != 1) {
                return rootMsg;
            }
            rootCategoryId = rootMsg.getCategoryId();
        }
        Map<String, Object> post = new HashMap<String, Object>();
        post.put("page", 1);
        post.put("pageSize", 10);
        post.put("parentCategoryId", rootCategoryId);
        post.put("time", TimeUtil.getTime());
        post.put("lang", PrefsUtil.getLanguage(context));
        ServiceData category = new ServiceClient().request(context, ServicePath.UrlTypeEnum.CategoryList, post);
        if (category != null) {
            if (category.getStatus() == 1) {
                Fields fields = category.getFields();
                if (fields != null && fields.getCategorys() != null) {
                    List<Category> list = fields.getCategorys();
                    if (list != null && list.size() > 0) {
                        msg.setState(1);
                        msg.setCategoryId(list.get(0).getCategoryId());
                        //缓存
                        AccountUtil.getInstance().setVipCategoryId(list.get(0).getCategoryId());
                    }
                } else {
                    msg.setState(2);
                }
            } else {
                msg.setState(category.getStatus());
                msg.setText(category.getMsg());
            }
        } else {
            msg.setState(4097);
            msg.setText(context.getString(R.string.common_bad_net));
        }
        return msg;
    }

    // 0 对应 2, 1 对应 1, 其他为 0
    public static int toStateCode(int discountType) {
        int state = 0;
        switch (discountType) {
            case 0:
                state = 2;
                break;
            case 1:
                state = 1;
                break;
            default:
                state = 0;
                break;
        }
        return state;
    }
}
