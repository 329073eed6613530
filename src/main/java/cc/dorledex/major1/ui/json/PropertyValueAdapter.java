/*
 * Lets PropertyValue fields accept three server shapes. deserialize sorts the input by JSON kind
 * and sends objects, whether direct or encoded in a string, through fromObject, which reads only
 * valueA.
 */
package cc.dorledex.major1.ui.json;

import cc.dorledex.major1.entity.PropertyValue;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;

/**
 * Gson deserializer that accepts a property value as a plain value, as an object with
 * "valueA", or as such an object encoded inside a string.
 */
public class PropertyValueAdapter implements JsonDeserializer<PropertyValue> {

    @Override
    public PropertyValue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A missing or JSON-null value yields null.
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonPrimitive()) {
            String value = json.getAsString();
            // A string starting with "{" is an embedded object.
            if (value.trim().startsWith("{")) {
                return fromObject(JsonParser.parseString(value).getAsJsonObject());
            }
            PropertyValue propertyValue = new PropertyValue();
            // Numbers and booleans arrive here too and are stored as their text.
            propertyValue.setValueA(value);
            return propertyValue;
        }
        if (json.isJsonObject()) {
            return fromObject(json.getAsJsonObject());
        }
        // Arrays yield null.
        return null;
    }

    private PropertyValue fromObject(JsonObject object) {
        PropertyValue propertyValue = new PropertyValue();
        // Any other keys of the object are ignored.
        JsonElement valueA = object.get("valueA");
        // A missing or null valueA still yields a PropertyValue, with valueA left null.
        if (valueA != null && !valueA.isJsonNull()) {
            // getAsString throws when valueA is itself an object.
            propertyValue.setValueA(valueA.getAsString());
        }
        return propertyValue;
    }
}
