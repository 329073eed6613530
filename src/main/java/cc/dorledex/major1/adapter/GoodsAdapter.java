/*
 * Binds a list of Goods to a RecyclerView, one item_goods row per entry, showing an image loaded
 * by Glide, the category name and the description. onCreateViewHolder and onBindViewHolder only
 * delegate to createItemViewHolder and bindItemViewHolder, which do the work.
 */
package cc.dorledex.major1.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.dorledex.major1.R;
import cc.dorledex.major1.entity.Goods;

import com.bumptech.glide.Glide;

import java.util.List;

public class GoodsAdapter extends RecyclerView.Adapter {

    public static final int TYPE_ITEM = 0;
    public static final int TYPE_HEADER = 1;

    private Context context;
    private List<Goods> goodsList;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {

        // The cast holds because createItemViewHolder is the only source of holders and builds a
        // GoodsViewHolder for every view type.
        bindItemViewHolder((GoodsViewHolder) viewHolder, pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createItemViewHolder(parent, type);
    }

    public GoodsAdapter(Context context, List<Goods> goodsList) {
        this.context = context;
        this.goodsList = goodsList;

    }

    @Override
    public int getItemViewType(int position) {
        // The superclass default returns 0 (TYPE_ITEM) for each position, so only one kind of row
        // is ever created.
        return super.getItemViewType(position);
    }

    /**
     * 创建商品视图
     */
    public GoodsViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row the parent's layout parameters
        // while leaving the attaching to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_goods, parent, false);
        return new GoodsViewHolder(view);
    }

    /**
     * 绑定
     */
    public void bindItemViewHolder(GoodsViewHolder viewHolder, int position) {

        Goods goods = goodsList.get(position);
        // A null entry is skipped, so a recycled row keeps whatever it showed last.
        if (goods != null) {
            Glide.with(context).load(goods.getImageUrl()).into(viewHolder.imageView);

            // The title view receives the category name, not the goods name.
            viewHolder.titleView.setText(goods.getCategoryName());
            viewHolder.descView.setText(goods.getDesc());
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return goodsList != null ? goodsList.size() : 0;
    }

    class GoodsViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView titleView;
        private TextView descView;
        private TextView priceView;
        private LinearLayout tagsLayout;

        public GoodsViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.id_img_goods);
            titleView = (TextView) itemView.findViewById(R.id.id_tv_goods_title);
            descView = (TextView) itemView.findViewById(R.id.id_tv_goods_desc);
            priceView = (TextView) itemView.findViewById(R.id.id_tv_goods_price);
            tagsLayout = (LinearLayout) itemView.findViewById(R.id.id_item_tags);
        }
    }
}
