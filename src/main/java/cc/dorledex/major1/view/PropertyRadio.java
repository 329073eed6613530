/*
 * A RadioButton that carries a property id, which callers set and read back to learn which
 * property a checked button stands for.
 */
package cc.dorledex.major1.view;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;

/**
 * Radio button of the property picker. propertyId carries the id of the property it stands for.
 */
public class PropertyRadio extends AppCompatRadioButton {

    /**
     * Stays 0 until setPropertyId is called.
     */
    private long propertyId;

    public PropertyRadio(Context context) {
        super(context);
    }

    public long getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(long propertyId) {
        this.propertyId = propertyId;
    }
}
