/*
 * Fills a ListView with coupon rows and recycles row views through a CouponViewHolder kept in each
 * view's tag. Each row's look depends on three settings fixed at construction. ticketType 3 hides
 * the price and condition fields. mType selects used (1), invalid (-1) or usable (0) styling.
 * isSelect hides the share and use buttons. The row chosen through setSelectPosition shows a check
 * icon, and each row's detail text can be expanded or collapsed, with that state kept per position
 * in a map so it survives view recycling. Taps on use and share go to the OnCouponClickListener.
 */
package cc.dorledex.major1.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cc.dorledex.major1.R;
import cc.dorledex.major1.common.util.AppLogger;
import cc.dorledex.major1.common.util.TimeUtil;
import cc.dorledex.major1.entity.Coupon;

import java.util.HashMap;
import java.util.List;

public class TicketsLVAdapter extends BaseAdapter {

	private List<Coupon> mData;

	private Context context;

	private int mType;
	private int ticketType;

	/**
	 * -1 matches no position, so no row shows the select icon until setSelectPosition is called.
	 */
	private int selectPosition = -1;

	private boolean isSelect = false;

	private OnCouponClickListener mCouponClickListener;

	/**
	 * onPositionClick receives the list position of a "use now" tap; onCouponShare receives the
	 * coupon whose share button was tapped.
	 */
	public static interface OnCouponClickListener {

		public void onPositionClick(int position);

		public void onCouponShare(Coupon coupon);
	}

	/**
	 * Only stores the index; rows change only when getView runs for them again.
	 */
	public void setSelectPosition(int position) {
		this.selectPosition = position;
	}

	public TicketsLVAdapter(Context context, List<Coupon> data, int couponType, int type, boolean isSelect,
			OnCouponClickListener couponClickListener) {
		this.mData = data;
		this.context = context;
		this.mType = type;
		this.ticketType = couponType;
		this.isSelect = isSelect;
		this.mCouponClickListener = couponClickListener;
	}

	/**
	 * Keyed by list position, not by coupon, so expand state stays with the index if the data
	 * changes; a missing key means collapsed.
	 */
	private HashMap<Integer, Boolean> couponDetailShowMap = new HashMap<Integer, Boolean>();

	@Override
	public int getCount() {
		return mData != null ? mData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CouponViewHolder viewHolder = null;

		// A new row inflates the layout and looks up its views once; a recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			viewHolder = new CouponViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_tickets_t, parent, false);

			viewHolder.couponType = (TextView) convertView.findViewById(R.id.id_coupon_type);
			viewHolder.couponName = (TextView) convertView.findViewById(R.id.id_coupon_name);
			viewHolder.validTime = (TextView) convertView.findViewById(R.id.id_coupon_valid_time);
			viewHolder.useCondition = (TextView) convertView.findViewById(R.id.id_coupon_use_condition);
			viewHolder.discountPrice = (TextView) convertView.findViewById(R.id.id_coupon_discount_price);
			viewHolder.priceType = (TextView) convertView.findViewById(R.id.id_coupon_price_type);
			viewHolder.detailText = (TextView) convertView.findViewById(R.id.coupon_detail);
			viewHolder.detailPic = (ImageView) convertView.findViewById(R.id.pic_detail);
			viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.id_coupon_select);
			viewHolder.sealIcon = (ImageView) convertView.findViewById(R.id.id_coupon_seal);
			viewHolder.shareButton = convertView.findViewById(R.id.id_coupon_share);
			viewHolder.useNowButton = convertView.findViewById(R.id.id_use_now);
			viewHolder.checkDetailButton = convertView.findViewById(R.id.coupon_check_detail);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (CouponViewHolder) convertView.getTag();
		}

		// Both branches set visibility so a recycled row does not keep the icon from another
		// position.
		if (selectPosition == position) {
			viewHolder.selectIcon.setVisibility(View.VISIBLE);
		} else {
			viewHolder.selectIcon.setVisibility(View.GONE);
		}

		final Coupon coupon = mData.get(position);

		// INVISIBLE keeps the hidden fields' space, so the row layout does not shift for this
		// type.
		if (ticketType == 3) {
			viewHolder.useCondition.setVisibility(View.INVISIBLE);
			viewHolder.discountPrice.setVisibility(View.INVISIBLE);
			viewHolder.priceType.setVisibility(View.INVISIBLE);
		} else {
			// Example: a reachedPrice of 100 gives "满", then the currency unit string, then
			// "100可用".
			viewHolder.useCondition.setText(
					"满" + context.getResources().getString(R.string.currency_unit) + coupon.getProps().getReachedPrice() + "可用");

			// Appending an empty string turns the fee into text, so the CharSequence overload of
			// setText is used.
			viewHolder.discountPrice.setText(coupon.getProps().getFee() + "");
			viewHolder.useCondition.setVisibility(View.VISIBLE);
			viewHolder.discountPrice.setVisibility(View.VISIBLE);
			viewHolder.priceType.setVisibility(View.VISIBLE);
		}

		// 1 shows the used seal and -1 the invalid seal; both grey out the name and price and hide
		// the share and use buttons.
		if (mType == 1 || mType == -1) {
			viewHolder.sealIcon.setBackgroundResource((mType == 1 ? R.drawable.pic_coupon_item_used
					: R.drawable.pic_coupon_item_invalid));
			viewHolder.sealIcon.setVisibility(View.VISIBLE);
			viewHolder.shareButton.setVisibility(View.GONE);
			viewHolder.useNowButton.setVisibility(View.INVISIBLE);
			viewHolder.couponName.setTextColor(context.getResources().getColor(R.color.cl666666));
			viewHolder.discountPrice.setTextColor(context.getResources().getColor(R.color.cl666666));
			viewHolder.priceType.setTextColor(context.getResources().getColor(R.color.cl666666));
		} else if (mType == 0) {
			viewHolder.couponName.setTextColor(context.getResources().getColor(R.color.cl333333));
			viewHolder.discountPrice.setTextColor(context.getResources().getColor(R.color.cl2fc78e));
			viewHolder.priceType.setTextColor(context.getResources().getColor(R.color.cl2fc78e));
			viewHolder.sealIcon.setVisibility(View.GONE);
			if (isSelect) {
				viewHolder.shareButton.setVisibility(View.GONE);
				viewHolder.useNowButton.setVisibility(View.INVISIBLE);
			} else {
				// Giftable values 1 and 2 show a share button wired to onCouponShare; 0 hides it.
				if (coupon.getGiftable() == 1 || coupon.getGiftable() == 2) {
					viewHolder.shareButton.setVisibility(View.VISIBLE);
					viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (null != mCouponClickListener) {
								mCouponClickListener.onCouponShare(coupon);
							}
						}
					});
				} else if (coupon.getGiftable() == 0) {
					viewHolder.shareButton.setVisibility(View.GONE);
				}
			}
		}

		viewHolder.validTime.setText(
				context.getResources().getString(R.string.coupon_expire_time_label) + TimeUtil.formatTime(coupon.getExpireTime()));
		viewHolder.couponType.setText("");

		// Replaces the Chinese day, hour and minute units with English words and removes the 兑换券
		// text before display.
		String couponTitle = coupon.getTitle().replace("天", "days ").replace("小时", "hours ").replace("分钟", "minutes ")
				.replace("兑换券", "");

		viewHolder.couponName.setText(couponTitle);

		// Rebuilt on every call so the click reports this call's final position, not the one the
		// recycled view last showed.
		viewHolder.useNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (null != mCouponClickListener) {
					AppLogger.logError("------>", "     position=" + position);

					mCouponClickListener.onPositionClick(position);
				}
			}
		});

		// Restores the stored expand state on each bind, so recycled rows show the right detail
		// visibility and arrow.
		if (couponDetailShowMap.containsKey(position)) {
			boolean isShow = couponDetailShowMap.get(position);
			viewHolder.detailText.setVisibility(isShow ? View.VISIBLE : View.GONE);
			viewHolder.detailPic.setImageResource(isShow ? R.drawable.pic_coupon_item_up : R.drawable.pic_coupon_item_show);
		} else {
			viewHolder.detailText.setVisibility(View.GONE);
			viewHolder.detailPic.setImageResource(R.drawable.pic_coupon_item_show);
		}

		viewHolder.detailText.setText(coupon.getProps().getDesc());

		// The holder is copied into a final variable so the click handler updates the row it was
		// bound with.
		final CouponViewHolder clickHolder = viewHolder;
		viewHolder.checkDetailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Example: a first tap at a position with no entry expands and stores true, the
				// next tap reads true, collapses and stores false.
				if (couponDetailShowMap.containsKey(position)) {
					boolean isShow = couponDetailShowMap.get(position);
					clickHolder.detailText.setVisibility(isShow ? View.GONE : View.VISIBLE);
					couponDetailShowMap.put(position, !isShow);
					clickHolder.detailPic.setImageResource(!isShow ? R.drawable.pic_coupon_item_up : R.drawable.pic_coupon_item_show);
				} else {
					clickHolder.detailText.setVisibility(View.VISIBLE);
					clickHolder.detailPic.setImageResource(R.drawable.pic_coupon_item_up);
					couponDetailShowMap.put(position, true);
				}
			}
		});

		return convertView;
	}

	private class CouponViewHolder {
		private TextView couponType;
		private TextView couponName;
		private TextView validTime;
		private TextView useCondition;
		private TextView discountPrice;
		private TextView priceType;
		private TextView detailText;
		private ImageView selectIcon;
		private ImageView detailPic;
		private View shareButton;
		private View checkDetailButton;
		private View useNowButton;
		private ImageView sealIcon;
	}
}
