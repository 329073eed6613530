/*
 * Gson deserializer that turns a promotion value into a Promotion of one of two shapes. A
 * primitive becomes either a goods list, parsed from a string that holds a JSON array of objects,
 * or a discount price string. A JSON array becomes a goods list built field by field. A missing
 * element, JSON null or a JSON object gives null instead of a Promotion. deserialize only
 * delegates to parsePromotion.
 */
package cc.dorledex.major1.ui.shop;

import cc.dorledex.major1.entity.Promotion;
import cc.dorledex.major1.entity.PromotionGoods;
import cc.dorledex.major1.entity.Property;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PromotionDeserializer implements JsonDeserializer<Promotion> {

    private final String TAG = PromotionDeserializer.class.getSimpleName();

    @Override
    public Promotion deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parsePromotion(json, typeOfT, context);
    }

    public Promotion parsePromotion(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Promotion promotion = new Promotion();
        if (json != null && !json.isJsonNull()) {
            if (json.isJsonPrimitive()) {
                String value = json.getAsString();
                // A string starting with "[{" is parsed as an array by a separate Gson, e.g.
                // "[{\"goodsId\":5}]" gives a one-item list, while "9.99" becomes the discount
                // price.
                if (value != null && value.startsWith("[{")) {
                    PromotionGoods[] goodsArray = new Gson().fromJson(value, PromotionGoods[].class);
                    // Arrays.asList gives a fixed-size list, so adding to or removing from this
                    // goods list later throws UnsupportedOperationException.
                    promotion.setGoodsList(Arrays.asList(goodsArray));
                } else {
                    promotion.setDiscountPrice(json.getAsString());
                }
            } else if (json.isJsonArray()) {
                List<PromotionGoods> goodsList = new ArrayList<>();
                JsonArray array = json.getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    PromotionGoods goods = new PromotionGoods();
                    // Each array element must be a JSON object; getAsJsonObject throws
                    // IllegalStateException for anything else.
                    JsonObject object = array.get(i).getAsJsonObject();
                    goods.setName(asStringOrEmpty(object.get("name")));
                    // Absent numeric members default to 0, and an absent selected member to false.
                    goods.setGoodsId(object.get("goodsId") != null ? object.get("goodsId").getAsLong() : 0);
                    goods.setCategoryId(object.get("categoryId") != null ? object.get("categoryId").getAsLong() : 0);
                    goods.setCount(object.get("count") != null ? object.get("count").getAsInt() : 0);
                    goods.setSkuId(object.get("skuId") != null ? object.get("skuId").getAsLong() : 0);
                    goods.setRank(object.get("rank") != null ? object.get("rank").getAsInt() : 0);

                    goods.setSelected(object.get("selected") != null && object.get("selected").getAsBoolean());
                    // setProps is called only for a non-empty props array; otherwise the goods
                    // keep whatever props PromotionGoods starts with.
                    if (object.get("props") != null && object.get("props").isJsonArray()) {
                        JsonArray propsArray = object.get("props").getAsJsonArray();
                        if (propsArray != null && propsArray.size() > 0) {
                            List<Property> propertyList = new ArrayList<>();
                            for (int m = 0; m < propsArray.size(); m++) {
                                JsonObject propObject = propsArray.get(m).getAsJsonObject();
                                Property property = new Property();
                                // A missing propertyType becomes an empty string and a missing id
                                // becomes 0.
                                property.setPropertyType(asStringOrEmpty(propObject.get("propertyType")));
                                property.setId(propObject.get("id") != null ? propObject.get("id").getAsLong() : 0);
                                propertyList.add(property);
                            }
                            goods.setProps(propertyList);
                        }
                    }

                    goodsList.add(goods);
                }
                promotion.setGoodsList(goodsList);
            } else {
                promotion = null;
            }
        } else {
            promotion = null;
        }
        return promotion;
    }

    /**
     * Returns an empty string for an absent member, otherwise the element's string form, so
     * numeric values are accepted as text too.
     */
    private String asStringOrEmpty(JsonElement element) {
        return element == null ? "" : element.getAsString();
    }
}
