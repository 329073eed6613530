/*
 * Binds orders into rows whose content and buttons depend on Order.state. Button taps go to an
 * OrderActionListener and row taps to an optional OnOrderItemClickListener. getView fills the
 * texts and chooses which actions are visible. bindCountdown then starts a CountDownTimer for an
 * unpaid order and records it in timers under the row's countdown view. When a timer finishes, it
 * triggers a full redraw, which hides that row's countdown. The owner calls cancelAllTimers when
 * the list goes away, because running timers keep writing into the views and redrawing the
 * adapter.
 */
package cc.dorledex.major1.adapter;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cc.dorledex.major1.R;
import cc.dorledex.major1.common.util.AccountUtil;
import cc.dorledex.major1.entity.Goods;
import cc.dorledex.major1.entity.Order;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * List adapter for the order rows: code, state, goods, price and the actions the state allows. An
 * unpaid order offers cancel, check and pay, with a countdown to its expireTime. A paid or
 * cancelled order offers buy again when its goods are in the VIP category, or while that category
 * is not known yet.
 */
public class RechargeOrderListAdp extends BaseAdapter {

    /**
     * Values of Order.state.
     */
    public static final int STATE_UNPAID = 0;
    public static final int STATE_PAID = 1;
    public static final int STATE_CANCELLED = 2;

    private Context context;
    /**
     * Called on a tap of cancel, check, pay or buy again without a null check, so a null listener
     * throws on the first action tap.
     */
    private OrderActionListener actionListener;
    /**
     * Optional: row taps are dropped while it is null.
     */
    private OnOrderItemClickListener itemClickListener;
    private List<Order> orders;

    /**
     * Running countdowns, keyed by the countdown view of the row they draw into. A reused row stops
     * the countdown of the order it showed before.
     */
    private Map<TextView, CountDownTimer> timers = new HashMap<>();

    public RechargeOrderListAdp(Context context, OrderActionListener actionListener, List<Order> orders) {
        this.context = context;
        this.actionListener = actionListener;
        this.orders = orders;
    }

    public void setOnOrderItemClickListener(OnOrderItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Stops every countdown, e.g. when the screen closes.
     */
    public void cancelAllTimers() {
        // Cancelling stops both the ticks and the onFinish redraw. Clearing the map drops the view
        // references, so no stale timer is looked up again on a later bind.
        for (CountDownTimer timer : timers.values()) {
            timer.cancel();
        }
        timers.clear();
    }

    @Override
    public int getCount() {
        return orders != null ? orders.size() : 0;
    }

    @Override
    public Order getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_recharge_order, parent, false);
            holder = new ViewHolder();
            holder.code = (TextView) convertView.findViewById(R.id.id_tv_order_code);
            holder.state = (TextView) convertView.findViewById(R.id.id_tv_order_state);
            holder.goods = (TextView) convertView.findViewById(R.id.id_tv_order_goods);
            holder.price = (TextView) convertView.findViewById(R.id.id_tv_order_price);
            holder.countdown = (TextView) convertView.findViewById(R.id.id_tv_order_countdown);
            holder.cancel = convertView.findViewById(R.id.id_tv_order_cancel);
            holder.check = convertView.findViewById(R.id.id_tv_order_check);
            holder.pay = convertView.findViewById(R.id.id_tv_order_pay);
            holder.buyAgain = convertView.findViewById(R.id.id_tv_order_buy_again);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Final so the click listeners below capture the order bound now, not whatever the row
        // shows later.
        final Order order = orders.get(position);
        holder.code.setText(context.getString(R.string.order_item_code, order.getOrderCode()));
        holder.goods.setText(goodsText(order.getGoods()));
        holder.price.setText(context.getString(R.string.order_item_price, order.getSalePrice()));

        int state = order.getState();
        // An unknown state leaves the state text empty. The flags below then hide all four actions
        // and the countdown for it.
        switch (state) {
            case STATE_UNPAID:
                holder.state.setText(R.string.order_state_unpaid);
                holder.state.setTextColor(ContextCompat.getColor(context, R.color.order_color_unpaid));
                break;
            case STATE_PAID:
                holder.state.setText(R.string.order_state_paid);
                holder.state.setTextColor(ContextCompat.getColor(context, R.color.order_color_done));
                break;
            case STATE_CANCELLED:
                holder.state.setText(R.string.order_state_cancelled);
                holder.state.setTextColor(ContextCompat.getColor(context, R.color.order_color_closed));
                break;
            default:
                holder.state.setText("");
                break;
        }

        boolean unpaid = state == STATE_UNPAID;
        // finished covers both closed states. Any other value is neither unpaid nor finished,
        // which hides every action.
        boolean finished = state == STATE_PAID || state == STATE_CANCELLED;
        holder.cancel.setVisibility(unpaid ? View.VISIBLE : View.GONE);
        holder.check.setVisibility(unpaid ? View.VISIBLE : View.GONE);
        holder.pay.setVisibility(unpaid ? View.VISIBLE : View.GONE);
        // Buy again also needs at least one goods, because hasVipGoods gives false on a null or
        // empty list.
        holder.buyAgain.setVisibility(finished && hasVipGoods(order.getGoods()) ? View.VISIBLE : View.GONE);
        // Passing 0 for every other state makes bindCountdown stop any timer the reused row still
        // carried and hide the view.
        bindCountdown(holder.countdown, unpaid ? order.getExpireTime() : 0);

        // The listeners are set on every bind, so a reused row acts on the order it now shows.
        holder.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onCancelOrder(order);
            }
        });
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onCheckOrder(order);
            }
        });
        holder.pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onPayOrder(order);
            }
        });
        holder.buyAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onBuyAgain(order.getGoods());
            }
        });
        // position is captured per bind, and the listener is replaced on every bind, so a reused
        // row reports its current position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onOrderItemClick(position);
                }
            }
        });
        return convertView;
    }

    /**
     * Shows the time left until expireTime in the view, once a second. At zero the rows are
     * redrawn, which hides the view, as an expireTime of 0 does.
     */
    private void bindCountdown(final TextView view, long expireTime) {
        // Keying by view lets a recycled row's old timer be found and stopped before a new one
        // starts. Without this, two timers would write into one view.
        CountDownTimer old = timers.remove(view);
        if (old != null) {
            old.cancel();
        }
        // Example: an expireTime 90 000 ms ahead gives left = 90 000. The first text is 01:30,
        // then it counts down about once a second to zero.
        long left = expireTime - System.currentTimeMillis();
        if (expireTime <= 0 || left <= 0) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.setText(context.getString(R.string.order_item_countdown, formatLeft(left)));
        // Runs for left ms with ticks of 1000 ms. CountDownTimer delivers its callbacks on the
        // thread that created it, which is the UI thread during getView, so touching the view
        // there is allowed.
        CountDownTimer timer = new CountDownTimer(left, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                view.setText(context.getString(R.string.order_item_countdown, formatLeft(millisUntilFinished)));
            }

            @Override
            public void onFinish() {
                // The timer is removed first so the map never holds a finished timer. The redraw
                // rebinds the row, and because left is then zero or less, the countdown is hidden.
                timers.remove(view);
                notifyDataSetChanged();
            }
        };
        timers.put(view, timer);
        timer.start();
    }

    /**
     * For example 65 s gives "01:05" and 3725 s gives "1:02:05".
     */
    private static String formatLeft(long millis) {
        // Rounds up, so a nonzero remainder never shows as 00:00. 1 ms gives 1 s, 1000 ms gives 1
        // s, and 1001 ms gives 2 s.
        long seconds = (millis + 999) / 1000;
        long hours = seconds / 3600;
        // Hours appear only from 3600 s on. Below that the minutes run up to 59, so 3599 s gives
        // 59:59.
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds % 3600 / 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Each goods as "name x count", one a line.
     */
    private static String goodsText(List<Goods> goodsList) {
        StringBuilder sb = new StringBuilder();
        if (goodsList != null) {
            for (Goods goods : goodsList) {
                // The newline goes before every goods but the first, so there is no trailing
                // break. A null or empty list gives empty text.
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                // Example: goods A with count 2 gives "A x2".
                sb.append(goods.getName()).append(" x").append(goods.getCount());
            }
        }
        return sb.toString();
    }

    /**
     * True when a goods of the order is in the VIP category, or while that category id is not
     * known (OrderListAty redraws the rows once it is).
     */
    private static boolean hasVipGoods(List<Goods> goodsList) {
        if (goodsList == null || goodsList.isEmpty()) {
            return false;
        }
        // Read on every call, so rows drawn after the id is set use the real category check.
        long vipCategoryId = AccountUtil.getInstance().getVipCategoryId();
        if (vipCategoryId <= 0) {
            return true;
        }
        for (Goods goods : goodsList) {
            if (goods.getCategoryId() == vipCategoryId) {
                return true;
            }
        }
        return false;
    }

    private static class ViewHolder {
        private TextView code;
        private TextView state;
        private TextView goods;
        private TextView price;
        private TextView countdown;
        private View cancel;
        private View check;
        private View pay;
        private View buyAgain;
    }

    public interface OnOrderItemClickListener {
        void onOrderItemClick(int position);
    }

    /**
     * onBuyAgain is only reachable from a paid or cancelled row with at least one goods. It
     * receives the order's goods list as it is.
     */
    public interface OrderActionListener {
        void onCancelOrder(Order order);

        void onCheckOrder(Order order);

        void onPayOrder(Order order);

        void onBuyAgain(List<Goods> orderGoods);
    }
}
