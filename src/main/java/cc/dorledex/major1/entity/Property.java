/*
 * Holds one property of a goods as read from the server: its id, name, types, display and raw
 * values, a compute value and a nested PropertyValue. On the client only the id and the property
 * type can be changed.
 */
package cc.dorledex.major1.entity;

/**
 * A goods property, e.g. a SINGLE_SELECT choice with its show value.
 */
public class Property {

    private long id;
    private String propertyName;
    private String propertyType;
    private String showValue;
    private String type;
    private String value;
    /** e.g. "subscription..." marks a subscription goods. */
    private String computeValue;
    /**
     * Filled by PropertyValueAdapter, which leaves it null when the server sends null or an array.
     */
    private PropertyValue propertyValue;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(String propertyType) {
        this.propertyType = propertyType;
    }

    public String getShowValue() {
        return showValue;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getComputeValue() {
        return computeValue;
    }

    public PropertyValue getPropertyValue() {
        return propertyValue;
    }
}
