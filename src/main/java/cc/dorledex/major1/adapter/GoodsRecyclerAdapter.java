/*
 * Displays Goods entries in a RecyclerView, one item_goods row each. Glide loads the image, and
 * the category name and description fill the two text views. The adapter overrides only creation,
 * binding and count, and it delegates the first two to public helper methods that build and fill a
 * GoodsRecyclerViewHolder.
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

public class GoodsRecyclerAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<Goods> goodsList;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {

        // The cast holds because every holder this adapter creates is a GoodsRecyclerViewHolder,
        // whatever the view type.
        bindGoodsViewHolder((GoodsRecyclerViewHolder) viewHolder, pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createGoodsViewHolder(parent, type);
    }

    public GoodsRecyclerAdapter(Context context, List<Goods> goodsList) {
        this.context = context;
        this.goodsList = goodsList;

    }

    /**
     * 创建商品视图
     */
    public GoodsRecyclerViewHolder createGoodsViewHolder(ViewGroup parent, int viewType) {
        // No parent is passed to inflate, so the row root gets no layout parameters from the
        // RecyclerView at this point.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_goods, null);
        return new GoodsRecyclerViewHolder(view);
    }

    /**
     * 绑定
     */
    public void bindGoodsViewHolder(GoodsRecyclerViewHolder viewHolder, int position) {

        Goods goods = goodsList.get(position);
        // A null entry is skipped, so a recycled row keeps its previous content.
        if (goods != null) {
            // Glide is tied to the adapter's stored context, while inflation uses the parent's
            // context.
            Glide.with(context).load(goods.getImageUrl()).into(viewHolder.imageView);

            viewHolder.titleView.setText(goods.getCategoryName());
            viewHolder.descView.setText(goods.getDesc());
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return goodsList != null ? goodsList.size() : 0;
    }

    class GoodsRecyclerViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView titleView;
        private TextView descView;
        private TextView priceView;
        private LinearLayout tagsLayout;

        public GoodsRecyclerViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.id_img_goods);
            titleView = (TextView) itemView.findViewById(R.id.id_tv_goods_title);
            descView = (TextView) itemView.findViewById(R.id.id_tv_goods_desc);
            priceView = (TextView) itemView.findViewById(R.id.id_tv_goods_price);
            tagsLayout = (LinearLayout) itemView.findViewById(R.id.id_item_tags);
        }
    }
}
