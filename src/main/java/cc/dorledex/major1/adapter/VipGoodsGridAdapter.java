/*
 * Fills a grid with VIP goods cells, each showing the goods name, its discount price after a "$ "
 * prefix and an image loaded by Glide. Cell views are recycled through a VipGoodsViewHolder kept
 * in the view's tag, so their child views are looked up only when a cell is first inflated.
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
import cc.dorledex.major1.entity.Goods;

import com.bumptech.glide.Glide;

import java.util.List;

public class VipGoodsGridAdapter extends BaseAdapter {

	private static String TAG = VipGoodsGridAdapter.class.getSimpleName();

	private List<Goods> mDatas;

	private Context mContext;

	private int mSelectedId = -1;

	public VipGoodsGridAdapter(Context context, List<Goods> data) {
		this.mContext = context;
		this.mDatas = data;
		this.mSelectedId = -1;
	}

	@Override
	public int getCount() {

		return mDatas != null ? mDatas.size() : 0;
	}

	@Override
	public Object getItem(int position) {

		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		VipGoodsViewHolder viewHolder = null;

		// A new cell inflates the layout once; a recycled cell reuses the holder from its tag.
		if (convertView == null) {
			viewHolder = new VipGoodsViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_vip_goods_grid, parent, false);

			viewHolder.nameView = (TextView) convertView.findViewById(R.id.id_tv_vip_goods_name);
			viewHolder.priceView = (TextView) convertView.findViewById(R.id.id_tv_vip_goods_price);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.id_iv_item_bg);
			viewHolder.itemView = convertView.findViewById(R.id.id_view_vip_item);

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (VipGoodsViewHolder) convertView.getTag();
		}

		// Name, price and image are set on every call, so a recycled cell shows the current goods.
		Goods goods = mDatas.get(position);

		viewHolder.nameView.setText(goods.getName());

		// Example: a discount price of 9.9 is shown as "$ 9.9".
		viewHolder.priceView.setText(String.valueOf("$ " + goods.getDiscountPrice()));

		AppLogger.logError(TAG, "image Url:" + goods.getImageUrl());
		// centerCrop scales the image to fill the view and crops whatever overflows.
		Glide.with(mContext).load(goods.getImageUrl()).centerCrop().into(viewHolder.imageView);

		// Logs at error level on every bind, including each scroll that rebinds a cell.
		AppLogger.logError(TAG, "显示商品" + goods.getName());

		return convertView;
	}

	private class VipGoodsViewHolder {
		private TextView nameView;
		private TextView priceView;
		private ImageView imageView;
		private View itemView;
	}

	public void refreshSelected(int selectedId) {

	}
}
