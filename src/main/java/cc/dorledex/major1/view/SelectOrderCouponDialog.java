/*
 * A cancelable dialog where the user picks one of the listed sales promotions, the single coupon,
 * or neither, and the choice is reported as an int. The constructor stores the data and picks a
 * starting value for option. onCreate builds the promotion list and the coupon row, hides any
 * section that has no data, and checks the matching box. Taps on boxes, rows and list items
 * rewrite option and all three check-box backgrounds together. Tapping the coupon amount or arrow
 * also asks the listener to select a coupon. The confirm button passes option to onSure and then
 * cancels the dialog.
 */
package cc.dorledex.major1.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.dorledex.major1.R;
import cc.dorledex.major1.entity.Coupon;
import cc.dorledex.major1.entity.SalesPromotion;
import cc.dorledex.major1.view.sweetalert.OptAnimationLoader;

import java.util.List;

public class SelectOrderCouponDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = SelectOrderCouponDialog.class.getSimpleName();

    /**
     * Content view of the dialog window, set in onCreate. The enter animation runs on it and the
     * post-animation dismissal is queued on it, so both depend on onCreate having found it.
     */
    private View mDialogView;
    private String mTitleText = "Prompt:", mSureBtnText = "OK", mCancelBtnText = "Cancel", mContentText;
    private TextView mTitleTV, mContentTV;
    private Button mSureBtn, mCancelBtn;

    /**
     * Listener that onClick calls. The constructor sets it and setBtnClickListener replaces it.
     */
    private onBtnClickListener listener;

    /**
     * Loaded in the constructor from the modal_in and modal_out animation resources. The casts
     * need each loaded animation to be an AnimationSet.
     */
    private AnimationSet enterAnim, quitAnim;
    private int mImageResource;
    private ImageView mImageView;
    private onBtnClickListener mBtnClickListener;
    // 0: promotion, 1: coupon, 2: none
    private int option = -1;

    private ListView promotionList;

    /**
     * Null whenever the list passed in was null or empty, so a non-null value holds at least one
     * entry.
     */
    private List<SalesPromotion> salesPromotions;
    private Coupon coupon;

    private ImageView mSelectCouponBtn;
    private View mSelectCouponView;
    private View mSelectNoneBtn;
    private View mSelectPromotionBtn;

    public SelectOrderCouponDialog(Context context, Coupon coupon, List<SalesPromotion> promotions, int defaultSelect, onBtnClickListener listener) {
        super(context, R.style.alert_dialog);

        // An empty list is treated like no list, so the checks below only need to test for null.
        if (promotions != null && promotions.size() <= 0) {
            promotions = null;
        }
        this.listener = listener;
        this.coupon = coupon;
        this.salesPromotions = promotions;
        // Starting choice: promotions win when present, and the coupon is chosen when it is the
        // only offer. With neither, option stays -1 and no box is checked. Example: a coupon with
        // an empty promotion list turns promotions into null, which gives option 1.
        if (coupon == null && promotions != null) {
            option = 0;
        } else if (coupon != null && promotions == null) {
            option = 1;
        } else if (coupon != null && promotions != null) {
            option = 0;
        }

        // A non-negative defaultSelect replaces the computed choice, even when it points at a
        // hidden section. Example: defaultSelect 2 with both offers present gives option 2,
        // meaning none.
        if (defaultSelect >= 0) {
            option = defaultSelect;
        }

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        enterAnim = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(), R.anim.modal_in);
        quitAnim = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(), R.anim.modal_out);
        // When the exit animation ends, the actual dismissal is posted to the content view's
        // queue, so it runs after the animation callback returns. It calls Dialog's own dismiss
        // directly.
        quitAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mDialogView.post(new Runnable() {
                    @Override
                    public void run() {
                        SelectOrderCouponDialog.super.dismiss();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public static void newInstance() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, because every lookup searches this
        // content.
        setContentView(R.layout.dialog_select_order_coupon);
        if (getWindow() != null) {
            mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);
        }

        // The promotion section is shown only when there is at least one promotion. Otherwise its
        // container is hidden and promotionList stays null.
        if (salesPromotions != null && salesPromotions.size() > 0) {

            promotionList = (ListView) findViewById(R.id.id_promotion_list);
            PromotionListAdapter adapter = new PromotionListAdapter();

            // Tapping any promotion row only selects the promotion option; the row's position is
            // not recorded. The check-box fields used here are assigned further down in onCreate,
            // which has finished before any tap can arrive.
            promotionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    option = 0;
                    mSelectPromotionBtn.setBackgroundResource(R.drawable.check_box_checked);
                    mSelectCouponBtn.setBackgroundResource(R.drawable.check_box_normal);
                    mSelectNoneBtn.setBackgroundResource(R.drawable.check_box_normal);
                }
            });
            promotionList.setAdapter(adapter);
        } else {
            findViewById(R.id.id_ll_sales_promotions).setVisibility(View.GONE);
        }

        // The coupon row's title, amount and arrow are all clickable. onClick treats a title tap
        // as a plain selection, while the amount and arrow also call selectCoupon.
        if (coupon != null) {
            TextView title = (TextView) findViewById(R.id.id_tv_coupon_title);
            title.setOnClickListener(this);
            TextView discount = (TextView) findViewById(R.id.id_tv_coupon_discount);
            discount.setOnClickListener(this);
            title.setText("优惠券:" + coupon.getTitle());
            // The amount reads as a minus sign, the currency_unit string and the coupon fee,
            // separated by spaces; a unit U with fee 5 gives "- U 5".
            discount.setText("- " + getContext().getResources().getString(R.string.currency_unit) + " " + coupon.getProps().getFee());
            findViewById(R.id.id_iv_coupon_arrow).setOnClickListener(this);
        } else {
            findViewById(R.id.id_rl_coupon_item).setVisibility(View.GONE);
        }

        mSelectPromotionBtn = findViewById(R.id.id_Iv_select_promotion);
        mSelectCouponBtn = (ImageView) findViewById(R.id.id_Iv_select_coupon);
        mSelectNoneBtn = findViewById(R.id.id_iv_not_select);
        // Only the box for the starting choice is set to checked. The others keep the background
        // the layout gives them, and option -1 checks none.
        if (option == 0) {
            mSelectPromotionBtn.setBackgroundResource(R.drawable.check_box_checked);
        } else if (option == 1) {
            mSelectCouponBtn.setBackgroundResource(R.drawable.check_box_checked);
        } else if (option == 2) {
            mSelectNoneBtn.setBackgroundResource(R.drawable.check_box_checked);
        }

        // Listeners are attached even to boxes inside hidden sections, but a GONE view receives no
        // taps.
        findViewById(R.id.id_button_confirm).setOnClickListener(this);

        mSelectPromotionBtn.setOnClickListener(this);

        mSelectCouponBtn.setOnClickListener(this);

        mSelectNoneBtn.setOnClickListener(this);

        findViewById(R.id.id_tv_not_select).setOnClickListener(this);

        mSelectCouponView = findViewById(R.id.id_rl_select_coupon);
        mSelectCouponView.setOnClickListener(this);
    }

    /**
     * Rewrites the coupon row's title and amount in the same format as onCreate, and a null coupon
     * leaves them as they are. The coupon field itself is not changed. The lookups need onCreate
     * to have set the layout.
     */
    public void updateCouponInfo(Coupon coupon) {
        if (coupon != null) {
            TextView title = (TextView) findViewById(R.id.id_tv_coupon_title);
            TextView discount = (TextView) findViewById(R.id.id_tv_coupon_discount);
            title.setText("优惠券:" + coupon.getTitle());
            discount.setText("- " + getContext().getResources().getString(R.string.currency_unit) + " " + coupon.getProps().getFee());
        }
    }

    /**
     * Each setter stores the value and applies it right away only when the target view exists and
     * the value is non-null (non-zero for the image). Each returns this so calls can be chained.
     */
    public SelectOrderCouponDialog setTitleText(String titleText) {
        mTitleText = titleText;
        if (mTitleTV != null && mTitleText != null) {
            mTitleTV.setText(mTitleText);
        }
        return this;
    }

    public SelectOrderCouponDialog setDialogImage(int imageResource) {
        mImageResource = imageResource;
        if (mImageView != null && mImageResource != 0) {
            mImageView.setImageResource(mImageResource);
        }
        return this;
    }

    public SelectOrderCouponDialog setCancelBtnText(String cancelBtnText) {
        mCancelBtnText = cancelBtnText;
        if (mCancelBtn != null && mCancelBtnText != null) {
            mCancelBtn.setText(mCancelBtnText);
        }
        return this;
    }

    /**
     * Both listener fields receive the same object, and the one onClick reads is replaced.
     */
    public SelectOrderCouponDialog setBtnClickListener(onBtnClickListener listener) {
        mBtnClickListener = listener;
        this.listener = listener;
        return this;
    }

    @Override
    protected void onStart() {
        // Plays the enter animation each time the dialog starts. Nothing plays if the window was
        // missing when onCreate ran.
        if (mDialogView != null && enterAnim != null) {
            mDialogView.startAnimation(enterAnim);
        }
    }

    @Override
    public void onClick(View v) {

        // Every selection case sets option and then repaints all three boxes, so exactly one shows
        // as checked afterwards.
        switch (v.getId()) {

            case R.id.id_Iv_select_promotion:
                option = 0;
                mSelectPromotionBtn.setBackgroundResource(R.drawable.check_box_checked);
                mSelectCouponBtn.setBackgroundResource(R.drawable.check_box_normal);
                mSelectNoneBtn.setBackgroundResource(R.drawable.check_box_normal);
                break;
            case R.id.id_Iv_select_coupon:
            case R.id.id_tv_coupon_title:
            case R.id.id_rl_select_coupon:
                option = 1;
                mSelectPromotionBtn.setBackgroundResource(R.drawable.check_box_normal);
                mSelectCouponBtn.setBackgroundResource(R.drawable.check_box_checked);
                mSelectNoneBtn.setBackgroundResource(R.drawable.check_box_normal);
                break;
            case R.id.id_iv_not_select:
            case R.id.id_tv_not_select:
                option = 2;
                mSelectPromotionBtn.setBackgroundResource(R.drawable.check_box_normal);
                mSelectCouponBtn.setBackgroundResource(R.drawable.check_box_normal);
                mSelectNoneBtn.setBackgroundResource(R.drawable.check_box_checked);
                break;
            case R.id.id_tv_coupon_discount:
            case R.id.id_iv_coupon_arrow:
                // Besides selecting the coupon, these views ask the listener to choose a coupon.
                // option is already 1 when the callback runs.
                option = 1;
                mSelectPromotionBtn.setBackgroundResource(R.drawable.check_box_normal);
                mSelectCouponBtn.setBackgroundResource(R.drawable.check_box_checked);
                mSelectNoneBtn.setBackgroundResource(R.drawable.check_box_normal);
                if (listener != null) {
                    listener.selectCoupon();
                }
                break;
            // Reports option, which is still -1 if nothing was ever chosen, and then cancels the
            // dialog whether or not a listener is set.
            case R.id.id_button_confirm:
                if (listener != null) {
                    listener.onSure(option);
                }
                cancel();
                break;
        }
    }

    public interface onBtnClickListener {
        void onSure(int option);

        void onCancel();

        void selectCoupon();
    }

    /**
     * Caches the two text views of a promotion row, so a recycled row skips the lookups.
     */
    class Holder {
        private TextView promotionDesc;
        private TextView promotionPrice;

        public Holder(View root) {
            promotionDesc = (TextView) root.findViewById(R.id.id_promotion_desc);
            promotionPrice = (TextView) root.findViewById(R.id.id_promotion_price);
        }
    }

    private class PromotionListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count tolerates a null list, although the adapter is only attached when the list
            // has entries.
            return salesPromotions == null ? 0 : salesPromotions.size();
        }

        @Override
        public SalesPromotion getItem(int position) {
            return salesPromotions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated and tagged with its Holder only when no recycled view is
            // passed in. Both paths then read the Holder back from the tag.
            Holder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_select_order_promotion_item, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            }
            holder = (Holder) convertView.getTag();
            SalesPromotion salesPromotion = getItem(position);
            // Rows are numbered from 1: position 0 gets the number 1 and position 2 gets 3.
            holder.promotionDesc.setText("活动" + (position + 1) + ":" + salesPromotion.getTitle());
            // Rows with mode 3 hide the price but keep its space. The else branch must set VISIBLE
            // again because a recycled row may have been hidden by an earlier mode 3 item.
            if (salesPromotion.getMode() == 3) {
                holder.promotionPrice.setVisibility(View.INVISIBLE);
            } else {
                holder.promotionPrice.setText("- " + getContext().getResources().getString(R.string.currency_unit) + " " + salesPromotion.getPromotion().getDiscountPrice());
                holder.promotionPrice.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }
}
