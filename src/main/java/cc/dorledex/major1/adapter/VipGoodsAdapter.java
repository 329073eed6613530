/*
 * Binds a list of Goods into RecyclerView rows showing name, description, a split original price,
 * a discounted total and a tag image, and forwards row clicks to an optional listener. The list
 * and context come from the constructor, and the list is read on each bind and count rather than
 * copied, so later changes to it appear once the adapter is notified. Only the first Sku and the
 * first GoodsTag of each item are used.
 */
package cc.dorledex.major1.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.dorledex.major1.R;
import cc.dorledex.major1.entity.Goods;
import cc.dorledex.major1.entity.GoodsTag;
import cc.dorledex.major1.entity.Sku;

import com.bumptech.glide.Glide;

import java.util.List;

public class VipGoodsAdapter extends RecyclerView.Adapter<VipGoodsAdapter.VipGoodsViewHolder> {

    private Context context;
    /**
     * Backing list shared with the caller; it may be null, in which case getItemCount reports zero
     * rows.
     */
    private List<Goods> goods;

    /**
     * Set through setListener; while it is null, row clicks do nothing.
     */
    private OnGoodsClickListener listener;

    public VipGoodsAdapter(Context context, List<Goods> goodsList) {
        this.context = context;
        this.goods = goodsList;
    }

    @Override
    public VipGoodsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the layout_* attributes on the item layout's root are
        // not applied from the RecyclerView at this point.
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vip_goods, null);
        return new VipGoodsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VipGoodsViewHolder goodsViewHolder, int position) {
        final Goods goods = this.goods.get(position);

        goodsViewHolder.nameView.setText(goods.getName());
        goodsViewHolder.descView.setText(goods.getDesc());
        // The first row always hides the total price but keeps its space, and every other row
        // shows it; the visibility is set again on every bind, so a reused row never carries over
        // the wrong state.
        goodsViewHolder.totalPriceView.setVisibility(position != 0 ? View.VISIBLE : View.INVISIBLE);
        if (goods.getSkues() != null && goods.getSkues().size() > 0) {
            // Only the first Sku drives the price; for example, an original price "12.50" shows as
            // "12." in the leading view and "50" in the trailing one.
            Sku sku = goods.getSkues().get(0);
            StringBuilder proBuilder = new StringBuilder();
            StringBuilder endBuilder = new StringBuilder();
            splitPrice(sku.getOriginalPrice(), proBuilder, endBuilder);
            goodsViewHolder.priceProView.setText(proBuilder.toString());
            goodsViewHolder.priceEndView.setText(endBuilder.toString());

            // The total price text is the vip_unit_price string followed directly by the discount
            // price, with nothing between them.
            goodsViewHolder.totalPriceView.setText(String.valueOf(context.getString(R.string.vip_unit_price) + sku.getDiscountPrice()));
        } else {
            // A reused row keeps no price of the goods it showed before.
            goodsViewHolder.priceProView.setText("");
            goodsViewHolder.priceEndView.setText("");
            goodsViewHolder.totalPriceView.setText("");
        }

        if (goods.getTags() != null && goods.getTags().size() > 0) {
            GoodsTag tag = goods.getTags().get(0);
            if (tag != null) {
                goodsViewHolder.goodsImage.setVisibility(View.VISIBLE);
                Glide.with(context).load(tag.getTitleImageUrl()).into(goodsViewHolder.goodsImage);
            }
        } else {
            goodsViewHolder.goodsImage.setVisibility(View.INVISIBLE);
        }

        goodsViewHolder.goodsItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read when the click happens, so it reflects any moves since
                    // binding, while goods is the item captured at bind time.
                    listener.onGoodsClick(goodsViewHolder.getAdapterPosition(), goods);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return this.goods != null ? goods.size() : 0;
    }

    // Splits the price into the part up to and including the decimal point and the digits after it.
    private void splitPrice(String original, @NonNull StringBuilder proBuilder, @NonNull StringBuilder endBuilder) {
        // A null price leaves both builders empty, so both price views show empty text.
        if (original == null)
            return;
        // Only the first point splits the string; a price such as "30" has no point, so it all
        // goes to proBuilder and endBuilder stays empty.
        if (original.contains(".")) {
            int pointIndex = original.indexOf(".");
            proBuilder.append(original.substring(0, pointIndex + 1));
            endBuilder.append(original.substring(pointIndex + 1, original.length()));
        } else {
            proBuilder.append(original);
        }
    }

    public void setListener(OnGoodsClickListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up each row view once, so binding does not search the view hierarchy again for every
     * item.
     */
    class VipGoodsViewHolder extends RecyclerView.ViewHolder {

        private View goodsItemView;
        private ImageView goodsImage;
        private TextView nameView;
        private TextView descView;
        private TextView priceProView;
        private TextView priceEndView;
        private TextView totalPriceView;

        public VipGoodsViewHolder(View itemView) {
            super(itemView);
            this.priceProView = itemView.findViewById(R.id.id_goods_price_pro);
            this.priceEndView = itemView.findViewById(R.id.id_goods_price_end);
            this.goodsImage = itemView.findViewById(R.id.id_iv_goods);
            this.nameView = itemView.findViewById(R.id.id_tv_goods_name);
            this.descView = itemView.findViewById(R.id.id_tv_vip_goods_desc);
            this.totalPriceView = itemView.findViewById(R.id.id_tv_total_price);
            this.goodsItemView = itemView.findViewById(R.id.id_item_vip_goods);
        }
    }

    /**
     * Receives the clicked row's current position and the Goods bound to that row.
     */
    public interface OnGoodsClickListener {
        void onGoodsClick(int position, Goods goods);
    }
}
