/*
 * Holds one SKU of a goods with its stock and both prices as server text. convertPropIdArr must be
 * called before getClientPropIdsZ, which returns null until then.
 */
package cc.dorledex.major1.entity;

import cc.dorledex.major1.common.util.PropertyUtils;

import java.util.List;

/**
 * A stock unit of a goods. propIds joins the property ids with "|", e.g. "3|7".
 */
public class Sku {

    private long id;
    private int inventory;
    private String propIds;
    private String discountPrice;
    private String originalPrice;
    /** Client only: propIds parsed by convertPropIdArr. */
    private List<Long> clientPropIdsZ;

    public long getId() {
        return id;
    }

    public int getInventory() {
        return inventory;
    }

    public String getPropIds() {
        return propIds;
    }

    public String getDiscountPrice() {
        return discountPrice;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public List<Long> getClientPropIdsZ() {
        return clientPropIdsZ;
    }

    /**
     * Fills clientPropIdsZ from propIds: "3|7" gives [3, 7]; an empty or malformed value gives [].
     */
    public void convertPropIdArr() {
        // Parsing is left to PropertyUtils.parseLongIds; calling again replaces the list with a
        // parse of the current propIds.
        clientPropIdsZ = PropertyUtils.parseLongIds(propIds);
    }
}
