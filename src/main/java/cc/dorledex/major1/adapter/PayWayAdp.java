/*
 * Feeds a list view with one row per PayWay from the list passed at construction. The adapter
 * keeps that list reference, so changes to it show after the next redraw. setSelectWay stores a
 * name and asks for a redraw. getView then compares each way's name with that name to choose the
 * selected or unselected mark, so only the matching rows, possibly none, look selected.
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
import cc.dorledex.major1.entity.PayWay;

import java.util.List;

/**
 * List adapter for pay-way rows: logo, display name and a mark on the selected way. Names are
 * matched without regard to case.
 */
public class PayWayAdp extends BaseAdapter {

    private Context context;
    private List<PayWay> payWays;
    /**
     * The empty string matches no way, so no row is marked until setSelectWay is called. A null
     * name passed in also marks none, because equalsIgnoreCase of null is false.
     */
    private String selectWayName = "";

    public PayWayAdp(Context context, List<PayWay> payWays) {
        this.context = context;
        this.payWays = payWays;
    }

    /**
     * Marks the way with this name and redraws the rows.
     */
    public void setSelectWay(String name) {
        selectWayName = name;
        notifyDataSetChanged();
    }

    public String getSelectWayName() {
        return selectWayName;
    }

    @Override
    public int getCount() {
        // A null list gives an empty list view instead of a crash.
        return payWays != null ? payWays.size() : 0;
    }

    @Override
    public PayWay getItem(int position) {
        return payWays.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when there is none to reuse. The holder kept in the tag lets
        // later binds skip the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_pay_way, parent, false);
            holder = new ViewHolder();
            holder.logo = (ImageView) convertView.findViewById(R.id.id_iv_pay_way_logo);
            holder.name = (TextView) convertView.findViewById(R.id.id_tv_pay_way_name);
            holder.selected = (ImageView) convertView.findViewById(R.id.id_iv_pay_way_selected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PayWay way = payWays.get(position);
        holder.logo.setImageResource(way.getLogoResId());
        holder.name.setText(way.getDisplayName());
        // A way with a null name is never marked.
        boolean selected = way.getName() != null && way.getName().equalsIgnoreCase(selectWayName);
        holder.selected.setImageResource(selected ? R.drawable.pay_way_selected : R.drawable.pay_way_unselected);
        return convertView;
    }

    private static class ViewHolder {
        private ImageView logo;
        private TextView name;
        private ImageView selected;
    }
}
