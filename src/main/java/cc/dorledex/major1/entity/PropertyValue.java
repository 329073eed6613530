/*
 * Holds a property's value as one string, valueA, whether the server sent a plain value or an
 * object.
 */
package cc.dorledex.major1.entity;

/**
 * Value of a property; read with PropertyValueAdapter, which accepts a plain value or an object.
 */
public class PropertyValue {

    private String valueA;

    public String getValueA() {
        return valueA;
    }

    public void setValueA(String valueA) {
        this.valueA = valueA;
    }
}
