/*
 * A settings row whose content is a layout inflated into this LinearLayout: an optional icon, a
 * message, a right-hand text, a count badge and an arrow. The three-argument constructor reads the
 * custom attributes into fields and only then calls init, which inflates the layout and applies
 * them. After construction, setSettingNotify, setRightText and clearRightText drive the badge and
 * the right-hand text.
 */
package cc.dorledex.major1.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.dorledex.major1.R;

public class SettingsItemView extends LinearLayout {

    private final String TAG = SettingsItemView.class.getSimpleName();
    private Context context;
    private ImageView mSettingsItemIcon;
    private TextView mSettingsItemMsgTv;
    private Drawable mItemBackground;
    private int mIconWidth;
    private int mIconHeight;
    private String mMsgStr;
    /**
     * The visibility fields start as INVISIBLE and keep that value when the matching attribute is
     * absent from the XML.
     */
    private int mLineAVisibility = INVISIBLE;
    private int mLineBVisibility = INVISIBLE;
    private int mClickViewVisibility = INVISIBLE;
    private View mRightArrows;
    private TextView mVipEndTimeTv;
    private TextView settingNotify;

    public SettingsItemView(Context context) {
        this(context, null);
    }

    public SettingsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        Resources.Theme theme = context.getTheme();
        // getIndexCount and getIndex visit only the attributes that are actually set, so unset
        // ones leave the field defaults in place.
        TypedArray style = theme.obtainStyledAttributes(attrs, R.styleable.SettingsItemView, defStyleAttr, 0);
        int indexCount = style.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int attr = style.getIndex(i);
            // The case values are the attribute indices of R.styleable.SettingsItemView.
            switch (attr) {
                case R.styleable.SettingsItemView_sivIconWidth:
                    mIconWidth = style.getDimensionPixelSize(attr, 0);
                    break;
                case R.styleable.SettingsItemView_sivIconHeight:
                    mIconHeight = style.getDimensionPixelSize(attr, 0);
                    break;
                case R.styleable.SettingsItemView_sivMessage:
                    mMsgStr = style.getString(attr);
                    break;
                case R.styleable.SettingsItemView_sivIcon:
                    mItemBackground = style.getDrawable(attr);
                    break;
                case R.styleable.SettingsItemView_sivLineA:
                    // Each raw enum value is mapped to a View visibility constant by
                    // getSystemVisibility.
                    int lineAVisibility = style.getInt(attr, 1);
                    mLineAVisibility = getSystemVisibility(lineAVisibility);
                    break;
                case R.styleable.SettingsItemView_sivLineB:
                    int lineBVisibility = style.getInt(attr, 1);
                    mLineBVisibility = getSystemVisibility(lineBVisibility);
                    break;
                case R.styleable.SettingsItemView_sivArrow:
                    int clickVisibility = style.getInt(attr, 1);
                    mClickViewVisibility = getSystemVisibility(clickVisibility);
                    break;
                default:
                    break;
            }
        }
        // The TypedArray is recycled once every value has been copied out. init runs afterwards
        // because it reads those fields.
        style.recycle();
        init();
    }

    private void init() {
        // Attaching the inflated content to this view lets the lookups below search it through the
        // returned view.
        View view = View.inflate(context, R.layout.layout_settings_item, this);
        mSettingsItemMsgTv = (TextView) view.findViewById(R.id.settings_item_msg);
        mSettingsItemIcon = (ImageView) view.findViewById(R.id.settings_item_image);

        settingNotify = (TextView) view.findViewById(R.id.seting_notify);

        mVipEndTimeTv = (TextView) view.findViewById(R.id.id_item_vip_end_time);

        mRightArrows = view.findViewById(R.id.right_arrows);

        if (!TextUtils.isEmpty(mMsgStr)) {
            mSettingsItemMsgTv.setText(mMsgStr);
        }
        // Without an icon drawable, the icon is hidden. The message then gets new wrap-content
        // params with a left margin from my_item_icon_margin, which replace its layout params.
        if (mItemBackground != null) {
            mSettingsItemIcon.setBackgroundDrawable(mItemBackground);
        } else {
            mSettingsItemIcon.setVisibility(GONE);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins((int) getResources().getDimension(R.dimen.my_item_icon_margin), 0, 0, 0);
            mSettingsItemMsgTv.setLayoutParams(layoutParams);

        }
        mRightArrows.setVisibility(mClickViewVisibility);
    }

    /**
     * Maps an attribute value to a visibility: 1 gives INVISIBLE, 2 gives GONE, and any other
     * value gives VISIBLE, so 0 yields VISIBLE.
     */
    private int getSystemVisibility(int attrValue) {
        int systemVisibility = VISIBLE;
        switch (attrValue) {
            case 1:
                systemVisibility = INVISIBLE;
                break;
            case 2:
                systemVisibility = GONE;
                break;
        }
        return systemVisibility;
    }

    /**
     * 设置消息数量，大于 0 时显示消息数，否则隐藏消息面板。
     *
     * @param notifyCount 消息数量
     */
    public void setSettingNotify(int notifyCount) {
        // A hidden badge uses INVISIBLE and keeps its space; a count of 0 or -3 hides it the same
        // way. Nothing happens if the badge view was not found.
        if (null != settingNotify) {
            if (notifyCount > 0) {
                settingNotify.setText(String.valueOf(notifyCount));
                settingNotify.setVisibility(VISIBLE);
            } else {
                settingNotify.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Shows the right-hand text view with the given text. clearRightText removes it from the
     * layout with GONE and empties its text.
     */
    public void setRightText(String text) {
        mVipEndTimeTv.setVisibility(VISIBLE);
        mVipEndTimeTv.setText(text);
    }

    public void clearRightText() {
        mVipEndTimeTv.setVisibility(GONE);
        mVipEndTimeTv.setText("");
    }

}
