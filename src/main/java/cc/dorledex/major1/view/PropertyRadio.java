package cc.dorledex.major1.view;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;

/**
 * Radio button of the property picker. valueA carries the id of the property it stands for.
 */
public class PropertyRadio extends AppCompatRadioButton {

    private long valueA;

    public PropertyRadio(Context context) {
        super(context);
    }

    public long getValueA() {
        return valueA;
    }

    public void setValueA(long valueA) {
        this.valueA = valueA;
    }
}
