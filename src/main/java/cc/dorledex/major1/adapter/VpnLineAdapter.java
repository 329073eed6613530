/*
 * Shows VPN lines grouped under headers in one flat RecyclerView list, where each GroupLine is
 * either a group header (name, optional description, icon, expand arrow) or a single line row
 * (English name, checked mark, signal icon or ping progress, VIP badge). Both kinds use one
 * layout, and binding hides whichever half does not apply. Taps on headers, switch areas and lines
 * go to an optional listener, and the adapter never changes the list itself. Whether a line is
 * marked checked comes from saved preferences that are read on every bind.
 */
package cc.dorledex.major1.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cc.dorledex.major1.R;
import cc.dorledex.major1.common.util.AppLogger;
import cc.dorledex.major1.common.util.DensityUtil;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.entity.GroupLine;
import cc.dorledex.major1.entity.VpnLine;
import cc.dorledex.major1.entity.VpnLineName;

import com.bumptech.glide.Glide;

import java.util.List;

public class VpnLineAdapter extends RecyclerView.Adapter<VpnLineAdapter.VpnLineViewHolder> {

    /**
     * Log tag used when a group icon fails to load.
     */
    private static final String TAG = VpnLineAdapter.class.getSimpleName();

    private Context context;
    /**
     * Flat list of headers and lines shared with the caller; a null list gives zero rows.
     */
    private List<GroupLine> groupLines;

    private OnVpnLineClickListener listener;

    public VpnLineAdapter(Context context, List<GroupLine> groupLines) {
        this.context = context;
        this.groupLines = groupLines;
    }

    @Override
    public VpnLineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        @SuppressLint("InflateParams") View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_line, null);
        return new VpnLineViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VpnLineViewHolder lineViewHolder, final int position) {
        // The item is fetched by the holder's current adapter position, while the click handlers
        // below capture the position argument given to this bind.
        final GroupLine groupLine = groupLines.get(lineViewHolder.getAdapterPosition());
        // isClientParentZ marks a header row; every other item is bound as a line row using
        // getClientLineZ.
        if (groupLine.isClientParentZ()) {
            lineViewHolder.titleView.setVisibility(View.VISIBLE);
            lineViewHolder.contentView.setVisibility(View.GONE);
            lineViewHolder.groupNameView.setText(groupLine.getGroupName());
            // A description that is null or only whitespace hides the view with GONE, so it takes
            // no space in the header.
            if (groupLine.getGroupDesc() == null || TextUtils.isEmpty(groupLine.getGroupDesc().trim())) {
                lineViewHolder.groupDescView.setVisibility(View.GONE);
            } else {
                lineViewHolder.groupDescView.setVisibility(View.VISIBLE);
                lineViewHolder.groupDescView.setText(groupLine.getGroupDesc());
            }
            // Image load errors are caught and logged, so one bad icon does not stop the rest of
            // the header from binding.
            try {
                Glide.with(this.context).load(groupLine.getIconUrl()).into(lineViewHolder.groupImage);
            } catch (Exception e) {
                AppLogger.logError(TAG, "load Error");
            }
            // The arrow points down when the group is expanded and right when it is collapsed; the
            // adapter only reads this flag.
            if (groupLine.isClientExpandZ()) {
                lineViewHolder.expandArrow.setBackgroundResource(R.drawable.line_group_arrow_down);
            } else {
                lineViewHolder.expandArrow.setBackgroundResource(R.drawable.line_group_arrow_right);
            }
            // A tap on the header raises a toggle event and a tap on the switch area raises a
            // separate switch event; both pass the group and its bind-time position.
            lineViewHolder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onGroupToggle(groupLine, position);
                    }
                }
            });

            lineViewHolder.groupSwitchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onGroupSwitch(groupLine, position);
                    }
                }
            });
        } else {
            lineViewHolder.titleView.setVisibility(View.GONE);
            lineViewHolder.contentView.setVisibility(View.VISIBLE);
            // The first name whose language is "en" (case ignored) is shown, and the loop stops
            // there.
            for (VpnLineName lineName : groupLine.getClientLineZ().getLineName()) {
                if ("en".equalsIgnoreCase(lineName.getLanguage())) {
                    lineViewHolder.lineNameView.setText(lineName.getName());
                    break;
                }
            }
            lineViewHolder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Line clicks pass a null view together with the bind-time position and
                        // the line.
                        listener.onLineClick(null, position, groupLine.getClientLineZ());
                    }
                }
            });
            // A line is marked checked only when the saved tab is "TabUser" (the default is
            // "TabChina") and the saved selected line equals this one by equals; with any other
            // tab, every line shows unchecked.
            String selectTab = PrefsUtil.getString(context, "auto_select_tab", "TabChina");
            if ("TabUser".equalsIgnoreCase(selectTab)) {
                VpnLine selLine = PrefsUtil.getSelectedLine(context);
                if (selLine != null && selLine.equals(groupLine.getClientLineZ())) {
                    lineViewHolder.checkedImage.setBackgroundResource(R.drawable.line_checked);
                } else {
                    lineViewHolder.checkedImage.setBackgroundResource(R.drawable.line_unchecked);
                }
            } else {
                lineViewHolder.checkedImage.setBackgroundResource(R.drawable.line_unchecked);
            }

            updateSignal(groupLine.getClientLineZ(), lineViewHolder);

            // Mode 0 hides the VIP badge and mode 1 shows it; any other mode leaves the badge's
            // visibility as it was.
            if (groupLine.getClientLineZ().getMode() == 0) {
                lineViewHolder.vipImage.setVisibility(View.GONE);
            } else if (groupLine.getClientLineZ().getMode() == 1) {
                lineViewHolder.vipImage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.groupLines != null ? groupLines.size() : 0;
    }

    /**
     * Returns null when the list is null or empty, or when the position is at or past its end.
     */
    public GroupLine getGroupLine(int position) {
        if (this.groupLines != null && this.groupLines.size() > 0) {
            if (position < groupLines.size()) {
                return groupLines.get(position);
            }
        }
        return null;
    }

    // Picks the signal icon from the line's signal rank relative to the list size.
    private void updateSignal(VpnLine vpnLine, VpnLineViewHolder lineViewHolder) {
        // When there is no list or no line, the signal and progress views are left as they are.
        if (this.groupLines == null || this.groupLines.size() <= 0 || vpnLine == null) {
            return;
        }
        int signalRank = vpnLine.getClientSignal();
        String time = vpnLine.getClientTestSpeed();
        // A test result that contains "P" shows the signal icon and hides the progress view; any
        // other value, including null, shows the progress view instead. The last character is
        // dropped before the value is compared with the marker string that selects the no-signal
        // icon.
        if (time != null && time.contains("P")) {
            lineViewHolder.pingProgress.setVisibility(View.GONE);
            lineViewHolder.signalImage.setVisibility(View.VISIBLE);
            String value = time.substring(0, time.length() - 1);
            if (!value.equalsIgnoreCase("超时")) {
                // Ranks are compared against the list size plus one; for example, 9 items give 10,
                // so a rank of 2 or less shows icon a, 3 to 6 show b, and 7 or more show c.
                int showLinesSize = groupLines.size() + 1;
                if (signalRank <= showLinesSize * 0.2) {
                    lineViewHolder.signalImage.setImageResource(R.drawable.delay_signal_a);
                } else if (signalRank > showLinesSize * 0.2 && signalRank < showLinesSize * 0.7) {
                    lineViewHolder.signalImage.setImageResource(R.drawable.delay_signal_b);
                } else {
                    lineViewHolder.signalImage.setImageResource(R.drawable.delay_signal_c);
                }
            } else {
                lineViewHolder.signalImage.setImageResource(R.drawable.delay_signal_no);
            }
        } else {
            lineViewHolder.pingProgress.setVisibility(View.VISIBLE);
            lineViewHolder.signalImage.setVisibility(View.GONE);
        }
    }

    public void setListener(OnVpnLineClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the drawable at a fixed 34 by 14 dp on the view's right side; setCompoundDrawables
     * uses the bounds set just before it, so setBounds has to come first.
     */
    private void setDrawableRight(TextView view, @DrawableRes int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        drawable.setBounds(0, 0, DensityUtil.dpToPx(context, 34f), DensityUtil.dpToPx(context, 14f));
        view.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * Holds both the header views and the line views, because every row inflates the same layout.
     */
    class VpnLineViewHolder extends RecyclerView.ViewHolder {

        private View titleView;
        private View contentView;
        private TextView groupNameView;
        private ImageView groupImage;
        private TextView groupDescView;
        private View groupSwitchView;
        private ImageView expandArrow;

        private TextView lineNameView;
        private ImageView signalImage;
        private ImageView vipImage;
        private View pingProgress;
        private ImageView checkedImage;

        VpnLineViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.id_item_rl_line_title);
            this.contentView = itemView.findViewById(R.id.id_item_rl_line_content);
            this.groupNameView = itemView.findViewById(R.id.id_tv_group_name);
            this.groupDescView = itemView.findViewById(R.id.id_tv_group_desc);
            this.groupImage = itemView.findViewById(R.id.id_group_img);
            this.groupSwitchView = itemView.findViewById(R.id.id_rl_group_switch);
            this.expandArrow = itemView.findViewById(R.id.id_iv_expand_arrow);

            this.lineNameView = itemView.findViewById(R.id.id_tv_line_name);
            this.signalImage = itemView.findViewById(R.id.id_iv_line_signal);
            this.pingProgress = itemView.findViewById(R.id.id_progress_ping);
            this.checkedImage = itemView.findViewById(R.id.id_iv_line_checked);
            this.vipImage = itemView.findViewById(R.id.id_iv_is_vip);
        }
    }

    /**
     * One callback for each tap target; the adapter only reports taps and leaves expanding,
     * collapsing and selection to the implementer.
     */
    public interface OnVpnLineClickListener {
        void onGroupToggle(GroupLine group, int position);

        void onGroupSwitch(GroupLine group, int position);

        void onLineClick(View view, int position, VpnLine vpnLine);
    }
}
