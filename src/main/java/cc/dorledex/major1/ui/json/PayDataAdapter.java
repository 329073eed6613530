/*
 * Turns any JSON value into a PayData, so the pay data's shape need not match a Java type; once
 * the adapter is registered, Gson calls deserialize for every PayData field.
 */
package cc.dorledex.major1.ui.json;

import cc.dorledex.major1.entity.PayData;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Gson deserializer that keeps the platform pay data as text: a string as it is, an object or
 * array as its JSON.
 */
public class PayDataAdapter implements JsonDeserializer<PayData> {

    @Override
    public PayData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A missing or JSON-null value yields null.
        if (json == null || json.isJsonNull()) {
            return null;
        }
        PayData payData = new PayData();
        if (json.isJsonPrimitive()) {
            // getAsString returns a string as it is and a number or boolean as its text, so 12
            // becomes "12".
            payData.setData(json.getAsString());
        } else {
            // toString writes the element back as compact JSON, such as {"a":1}.
            payData.setData(json.toString());
        }
        return payData;
    }
}
