/*
 * Holds a shop goods item as read from the goods list, an order or the goods detail. Most values
 * come only from the reply; goodsCode and virtual can also be set by client code. The natural
 * order parses discountPrice as a BigDecimal, so text such as "9.90" sorts by its numeric value
 * and not as a string.
 */
package cc.dorledex.major1.entity;

import java.math.BigDecimal;
import java.util.List;

/**
 * A goods of the shop, from the goods list, an order or the goods detail. The natural order is
 * by discount price, lowest first; a price that is missing or not a number sorts last.
 */
public class Goods implements Comparable<Goods> {

    private long goodsId;
    private long categoryId;
    private String categoryName;
    private String name;
    private String desc;
    private String goodsCode;
    /** Pay platforms, e.g. "GOOGLE" or "GOOGLE,PAYPAL". */
    private String payPlatform;
    /**
     * Kept as text and parsed only when sorting.
     */
    private String discountPrice;
    private String imageUrl;
    private int count;
    private long skuId;
    private boolean present;
    private boolean virtual;
    /**
     * Null when the reply has no SKU list.
     */
    private List<Sku> skues;
    private List<Property> properties;
    private List<GoodsTag> tags;

    public long getGoodsId() {
        return goodsId;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    /**
     * One of only two setters; the other fields are set only from the reply.
     */
    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getPayPlatform() {
        return payPlatform;
    }

    public String getDiscountPrice() {
        return discountPrice;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getCount() {
        return count;
    }

    public long getSkuId() {
        return skuId;
    }

    public boolean isPresent() {
        return present;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public List<Sku> getSkues() {
        return skues;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public List<GoodsTag> getTags() {
        return tags;
    }

    @Override
    public int compareTo(Goods other) {
        // Examples: "9.99" against "12" gives -1, so 9.99 comes first. null against "5" gives 1,
        // so the missing price goes last. Two unparsable prices give 0. BigDecimal.compareTo
        // ignores scale, so "1.0" and "1.00" compare as 0.
        BigDecimal a = toPrice(discountPrice);
        BigDecimal b = toPrice(other.discountPrice);
        if (a == null) {
            return b == null ? 0 : 1;
        }
        if (b == null) {
            return -1;
        }
        return a.compareTo(b);
    }

    private static BigDecimal toPrice(String price) {
        if (price == null) {
            return null;
        }
        try {
            // Trimming lets " 3.50 " parse. Any other non-number, including an empty string,
            // throws NumberFormatException and is treated like a missing price.
            return new BigDecimal(price.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
