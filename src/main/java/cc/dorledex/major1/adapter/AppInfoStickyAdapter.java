/*
 * Shows apps in a RecyclerView, each row with an icon, a name and an add-or-remove button, plus a
 * category header above the first row of each run of equal sort keys. A sort key of 1 marks an app
 * as selected. Tapping the button flips the key (removal only after a confirmation dialog),
 * re-sorts the shared list in place, redraws every row and then tells the listener. Headers are
 * worked out at bind time by comparing each row's sort key with the row before it, so they depend
 * on the list's sorted order.
 */
package cc.dorledex.major1.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.dorledex.major1.R;
import cc.dorledex.major1.common.util.AppLogger;
import cc.dorledex.major1.entity.AppInfo;
import cc.dorledex.major1.ui.intelligentmodel.SmartAppCache;
import cc.dorledex.major1.view.sweetalert.CommonDlg;

import java.util.Collections;
import java.util.List;

public class AppInfoStickyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Values stored as the item view's tag in onBindViewHolder: TAG_FIRST for position 0,
     * TAG_CHANGED when the sort key differs from the previous row's, and TAG_SAME when it matches.
     */
    public static final int TAG_FIRST = 1;  // 第一次出现的
    public static final int TAG_CHANGED = 2; // 第一次出现的
    public static final int TAG_SAME = 3; // 相同的

    private static final String TAG = AppInfoStickyAdapter.class.getSimpleName();

    private Context context;
    /**
     * The caller's list reference is kept as is, so the in-place sorts below reorder the caller's
     * list as well.
     */
    private List<AppInfo> appInfos;
    private OnAppInfoClickListener listener;

    public AppInfoStickyAdapter(Context context, List<AppInfo> infos, OnAppInfoClickListener listener) {
        this.context = context;
        this.appInfos = infos;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_app_info, parent, false);
        return new AppInfoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof AppInfoViewHolder) {

            final AppInfoViewHolder viewHolder = (AppInfoViewHolder) holder;
            final AppInfo appInfo = appInfos.get(position);

            String appName = appInfo.getAppName();
            viewHolder.nameView.setText(appName);

            // Icons are looked up through the SmartAppCache singleton by package name rather than
            // loaded here.
            viewHolder.logoView.setImageDrawable(SmartAppCache.getInstance().getIcon(context, appInfo.getPackageName()));

            // Key 1 shows the delete icon and any other value shows the add icon; a tap moves the
            // app into the other state.
            if (appInfo.getSortKey() == 1) {
                viewHolder.selectedView.setBackgroundResource(R.drawable.pic_item_del);
            } else {
                viewHolder.selectedView.setBackgroundResource(R.drawable.pic_item_add);
            }

            // The listener is attached again on every bind so that it captures this row's AppInfo,
            // since holders are recycled across positions.
            viewHolder.selectedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (appInfo.getSortKey() == 1) {
                        new CommonDlg(context)
                                .setTitleText(String.format(context.getString(R.string.is_confirm_remove), appInfo.getAppName()))
                                .setCancelText(context.getString(R.string.common_cancel))
                                .setConfirmText(context.getString(R.string.common_confirm))
                                .setSureClickListener(new CommonDlg.OnSureClickListener() {
                                    @Override
                                    public void onSure(String tag) {

                                        AppLogger.logError(TAG, "删除信息");

                                        // Clearing the key and re-sorting moves the app out of the
                                        // selected group; notifyDataSetChanged then rebinds every
                                        // row so all headers and tags are recomputed for the new
                                        // order.
                                        appInfo.setSortKey(0);
                                        Collections.sort(appInfos);
                                        notifyDataSetChanged();

                                        if (listener != null) {
                                            listener.onAppRemoved(appInfo);
                                        }
                                    }
                                })
                                .show();
                    } else {
                        // Adding needs no confirmation and takes effect at once.
                        appInfo.setSortKey(1);
                        Collections.sort(appInfos);
                        notifyDataSetChanged();
                        if (listener != null) {
                            listener.onAppSelected(appInfo);
                        }
                    }
                }
            });

            if (position == 0) {
                viewHolder.categoryView.setVisibility(View.VISIBLE);
                viewHolder.categoryView.setText(appInfo.getCategoryName(context));


                viewHolder.itemView.setTag(TAG_FIRST);
            } else {
                // Example with keys [1, 1, 0]: row 0 shows its header with TAG_FIRST, row 1
                // matches row 0 and hides it with TAG_SAME, and row 2 differs and shows a new
                // header with TAG_CHANGED.
                long preCategory = appInfos.get(position - 1).getSortKey();

                if (appInfo.getSortKey() != preCategory) {
                    viewHolder.categoryView.setVisibility(View.VISIBLE);
                    viewHolder.categoryView.setText(appInfo.getCategoryName(context));

                    viewHolder.itemView.setTag(TAG_CHANGED);
                } else {
                    // GONE rather than INVISIBLE, so a hidden header takes no space; the visible
                    // branches must set it back because a recycled holder may arrive with it
                    // hidden.
                    viewHolder.categoryView.setVisibility(View.GONE);

                    viewHolder.itemView.setTag(TAG_SAME);
                }
            }
            // Every row carries its category name as content description, even when its header is
            // hidden.
            viewHolder.itemView.setContentDescription(appInfo.getCategoryName(context));
        }

    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return appInfos == null ? 0 : appInfos.size();
    }

    public class AppInfoViewHolder extends RecyclerView.ViewHolder {

        public TextView categoryView;
        private final ImageView logoView;
        public TextView nameView;
        public ImageView selectedView;

        public AppInfoViewHolder(View itemView) {
            super(itemView);

            categoryView = (TextView) itemView.findViewById(R.id.tv_sticky_header_view);
            logoView = (ImageView) itemView.findViewById(R.id.id_iv_app_logo);
            nameView = (TextView) itemView.findViewById(R.id.id_tv_app_name);
            selectedView = (ImageView) itemView.findViewById(R.id.id_iv_app_selected);
        }
    }

    public interface OnAppInfoClickListener {
        void onAppSelected(AppInfo appInfo);

        void onAppRemoved(AppInfo appInfo);
    }
}
