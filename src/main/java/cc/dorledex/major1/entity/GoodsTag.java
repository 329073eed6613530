/*
 * Holds a goods tag that is shown as an image, by its URL.
 */
package cc.dorledex.major1.entity;

/**
 * A tag shown on a goods, as an image.
 */
public class GoodsTag {

    private String titleImageUrl;

    public String getTitleImageUrl() {
        return titleImageUrl;
    }
}
