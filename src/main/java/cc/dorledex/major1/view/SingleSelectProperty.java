/*
 * A labelled row of single-choice options with one radio per Property, whose selection is read
 * back as text or as a property id. setData sets the label from the first property and appends one
 * styled PropertyRadio per entry to the group. This view listens to the group: on each change it
 * records that a selection exists and notifies the OnSingleChecked listener. Until that first
 * change, the getters return an empty string or 0.
 */
package cc.dorledex.major1.view;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cc.dorledex.major1.R;
import cc.dorledex.major1.common.util.AppLogger;
import cc.dorledex.major1.common.util.DensityUtil;
import cc.dorledex.major1.entity.Property;

import java.util.List;

public class SingleSelectProperty extends LinearLayout implements RadioGroup.OnCheckedChangeListener {
    private static final String TAG = SingleSelectProperty.class.getSimpleName();
    private Context mContext;
    private RadioGroup mRadioGroup;
    private TextView mCategoryNameTv;
    private OnSingleChecked mCheckedListener;
    /**
     * Set to true by the first checked change and never reset here, so it tells whether a choice
     * has been made at least once.
     */
    private boolean isSelect;

    private View mBottomLine;

    public SingleSelectProperty(Context context) {
        this(context, null);
    }

    public SingleSelectProperty(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleSelectProperty(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {
        View root = View.inflate(mContext, R.layout.layout_single_select_property, this);
        mRadioGroup = (RadioGroup) root.findViewById(R.id.id_property_radio_group);
        mCategoryNameTv = (TextView) root.findViewById(R.id.id_tv_sigle_select_name);
        mBottomLine = root.findViewById(R.id.id_single_bottom_line);
        // Registering this view as the group's listener lets onCheckedChanged track selections for
        // the getters.
        mRadioGroup.setOnCheckedChangeListener(this);
    }

    public void setData(List<Property> properties, boolean isLastCategory) {

        // The list is logged at error level before use; a null list is logged and then ignored.
        AppLogger.logError(TAG, "properties:" + properties);

        // Null or empty input adds nothing and leaves the label and the bottom line as they were.
        // Radios are appended to the group without removing any that are already there.
        if (properties != null && properties.size() > 0) {
            // The label text is taken from the first property alone.
            mCategoryNameTv.setText(properties.get(0).getPropertyName());
            for (int i = 0; i < properties.size(); i++) {
                Property p = properties.get(i);
                // Each radio carries its property id, and getCheckedPropertyId reads it
                // back. RadioGroup gives id-less children a generated id when they are added,
                // which getCheckedRadioButtonId relies on.
                PropertyRadio radio = new PropertyRadio(mContext);
                radio.setPropertyId(p.getId());
                radio.setText(p.getShowValue());
                radio.setBackgroundResource(R.drawable.selector_redio_button_category_bg);
                // A transparent button drawable hides the radio circle, so the selector background
                // and text colours show the checked state.
                radio.setButtonDrawable(ContextCompat.getDrawable(mContext, android.R.color.transparent));
                radio.setTextSize(13.0F);
                radio.setTextColor(ContextCompat.getColorStateList(mContext, R.color.selector_redio_button_category_text));
                // Padding is 20 horizontal and 2 vertical, and the margins are 7 and 4. Each value
                // is passed through DensityUtil.dp2px.
                radio.setPadding(DensityUtil.dp2px(mContext, 20f), DensityUtil.dp2px(mContext, 2f), DensityUtil.dp2px(mContext, 20f), DensityUtil.dp2px(mContext, 2f));
                RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(DensityUtil.dp2px(mContext, 7f), DensityUtil.dp2px(mContext, 4f), DensityUtil.dp2px(mContext, 7f), DensityUtil.dp2px(mContext, 4f));
                radio.setLayoutParams(layoutParams);
                mRadioGroup.addView(radio);
            }

            // The last category hides its bottom divider. Otherwise the line keeps the visibility
            // the layout gives it.
            if (isLastCategory) {
                mBottomLine.setVisibility(GONE);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Any change counts as a selection; the checked id itself is read later from the group.
        isSelect = true;
        if (mCheckedListener != null) {
            mCheckedListener.onChecked();
        }
    }

    private boolean isChecked() {
        return isSelect;
    }

    public String getCheckedContent() {
        if (isSelect && mRadioGroup != null) {
            // Finds the checked radio by the group's checked id, and returns the empty string if
            // no view matches.
            RadioButton radio = (RadioButton) mRadioGroup.findViewById(mRadioGroup.getCheckedRadioButtonId());
            if (radio != null) {
                return radio.getText().toString();
            }
        }
        return "";
    }

    public long getCheckedPropertyId() {
        if (isSelect && mRadioGroup != null) {
            // The cast relies on every child being a PropertyRadio, as setData adds them. If
            // nothing is selected the method returns 0.
            PropertyRadio radio = (PropertyRadio) mRadioGroup.findViewById(mRadioGroup.getCheckedRadioButtonId());
            if (radio != null) {
                return radio.getPropertyId();
            }
        }
        return 0;
    }

    public void setCheckedListener(OnSingleChecked checkedListener) {
        mCheckedListener = checkedListener;
    }

    public interface OnSingleChecked {
        public void onChecked();

    }
}
