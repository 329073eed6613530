/*
 * Bottom-sheet dialog that lists payment methods and reports the chosen one to an
 * OnPayWaySelectListener. newInstance packs the names, the preselected way and the place into
 * arguments, and onCreate unpacks them. onCreateDialog builds the window, then setupWayList keeps
 * only the five supported upper-case names, orders them by the locally stored "pay_way_order" list
 * when there is one, and binds PayWayAdp. The place decides the flow: for PLACE_STORE a tap
 * reports the choice and dismisses at once, while for PLACE_VIP a tap only marks and stores the
 * pick and the confirm button reports it.
 */
package cc.dorledex.major1.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cc.dorledex.major1.R;
import cc.dorledex.major1.adapter.PayWayAdp;
import cc.dorledex.major1.common.util.AppLogger;
import cc.dorledex.major1.common.util.JsonUtils;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.entity.PayWay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <pre>
 *      desc   : 选择支付方式对话框时
 * </pre>
 */
public class PayWaySelectFrag extends DialogFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = PayWaySelectFrag.class.getSimpleName();
    /**
     * Keys for the arguments bundle written by newInstance and read in onCreate.
     */
    private static String PAY_LIST_KEY = "payListTag";
    private static String SELECTED_WAY_KEY = "selectedWay";
    private static String PLACE_KEY = "argPlace";
    /**
     * Place values are compared case-insensitively; any other value leaves tapping with no
     * reporting action.
     */
    public final static String PLACE_STORE = "place_store";
    public final static String PLACE_VIP = "place_vip";

    /**
     * Raw names from the arguments; payWays holds the built entries in row order, so a list
     * position indexes it directly.
     */
    private ArrayList<String> payWayNames = new ArrayList<>();
    private List<PayWay> payWays = new ArrayList<>();
    private String selectedWayName = "";
    private String place = "";
    private PayWayAdp payWayAdapter;
    private Button confirmButton;


    /**
     * Held only in this field and not in the arguments, so it must be set through
     * setOnPayWaySelectListener on each instance.
     */
    private OnPayWaySelectListener listener;

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    /**
     * Reports the adapter's current selection with an empty display name, unlike the store path,
     * which passes the real display name.
     */
    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(listener!=null)
                listener.onPayWaySelected(payWayAdapter.getSelectWayName(),"");
            dismiss();
        }
    };

    /**
     * create a new fragment instance, with means required
     * @param payWays names of the pay ways to offer
     * @return frag
     */
    public static PayWaySelectFrag newInstance(ArrayList<String> payWays, String selectedWay, String place){

        // The list travels as a Serializable extra; ArrayList is Serializable.
        AppLogger.logError(TAG, "payWays:" + payWays);
        Bundle args = new Bundle();
        args.putSerializable(PAY_LIST_KEY, payWays);
        args.putString(SELECTED_WAY_KEY, selectedWay);
        args.putString(PLACE_KEY, place);
        PayWaySelectFrag frag = new PayWaySelectFrag();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args!=null){
            // A missing list leaves payWayNames empty, which yields an empty dialog list.
            ArrayList<String> tempList = (ArrayList<String>) args.getSerializable(PAY_LIST_KEY);
            if(tempList!=null){
                payWayNames.addAll(tempList);
            }

            // Either value may be null when absent; later checks use TextUtils.isEmpty or a
            // constant-first equalsIgnoreCase, which both accept null.
            selectedWayName = args.getString(SELECTED_WAY_KEY);
            place = args.getString(PLACE_KEY);
        }
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        // Untitled dialog using the bottom style; touching outside cancels it.
        Dialog dialog = new Dialog(getActivity(),R.style.BottomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.frag_select_pay_way);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.AnimBottom);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Anchored to the bottom edge and stretched to full width.
        lp.gravity= Gravity.BOTTOM;
        lp.width=WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        // Must run before setupActionsForPlace, because it assigns confirmButton, which that
        // method uses.
        setupWayList(dialog);

        setupActionsForPlace(dialog, place);

        return dialog;
    }

    private void setupWayList(Dialog dialog){
        ListView wayListView = (ListView) dialog.findViewById(R.id.id_lv_pay_way);
        confirmButton = (Button) dialog.findViewById(R.id.id_btn_confirm_buy);
        wayListView.setOnItemClickListener(this);
        // Names are upper-cased, then filtered against this set. Example: ["alipay", "Stripe", ""]
        // becomes ["ALIPAY"].
        List<String> supportedNames = Arrays.asList("ALIPAY", "PAYPAL", "WEIXIN", "PAYPAL_CREDIT", "GOOGLE");
        List<String> nameList = new ArrayList<>();
        if(payWayNames.size()>0){
            for(String name:payWayNames){
                if(!TextUtils.isEmpty(name)){
                    String tempName = name.toUpperCase();
                    if(supportedNames.contains(tempName))
                        nameList.add(tempName);
                }
            }
        }

        //按本地保存的顺序显示支付方式
        String localOrderJson = PrefsUtil.getString(getContext(), "pay_way_order", "");
        AppLogger.logError(TAG, "本地存储顺序：" + localOrderJson);
        List<String> localOrder = null;
        if(!TextUtils.isEmpty(localOrderJson)){
            // The stored value is parsed as a JSON string array.
            localOrder = JsonUtils.jsonToList(localOrderJson, String[].class);
        }

        // With a stored order, only names present in both lists are shown, in the stored order.
        // Example: nameList [ALIPAY, PAYPAL] and stored ["paypal"] shows only PAYPAL.
        if(localOrder!=null&&localOrder.size()>0){
            for(String n:localOrder){
                if(!TextUtils.isEmpty(n)){
                    String tempName = n.toUpperCase();
                    if(nameList.contains(tempName)){
                        PayWay way = new PayWay();
                        way.setName(tempName);
                        way.setDisplayName(PrefsUtil.getPayWayDisplayName(way.getName()));
                        way.setLogoResId(PrefsUtil.getPayWayLogoResId(way.getName()));

                        payWays.add(way);
                    }
                }
            }
        }
        else{
            // With no stored order, the order received in the arguments is kept.
            for(String n:nameList){
                if(!TextUtils.isEmpty(n)){
                    PayWay way = new PayWay();
                    way.setName(n);
                    way.setDisplayName(PrefsUtil.getPayWayDisplayName(way.getName()));
                    way.setLogoResId(PrefsUtil.getPayWayLogoResId(way.getName()));

                    payWays.add(way);
                }
            }
        }


        AppLogger.logError(TAG, "way List:" + payWays);
        payWayAdapter = new PayWayAdp(getContext(), payWays);
        wayListView.setAdapter(payWayAdapter);

        // A passed-in name is preselected; otherwise the first row is preselected when the list is
        // not empty.
        if(!TextUtils.isEmpty(selectedWayName))
            payWayAdapter.setSelectWay(selectedWayName);
        else{
            if(payWays.size()>0){
                PayWay defaultWay = payWays.get(0);
                if(defaultWay!=null)
                    payWayAdapter.setSelectWay(defaultWay.getName());
                else
                    payWayAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * An empty place leaves the cancel icon and confirm button as the layout defines them. Store
     * hides both because a tap completes the choice, and VIP shows both and wires their listeners.
     */
    private void setupActionsForPlace(Dialog dialog, String argPlace){
        if(!TextUtils.isEmpty(argPlace)){
            View cancel = dialog.findViewById(R.id.id_iv_cancel_select);

            if(PLACE_STORE.equalsIgnoreCase(argPlace)){
                cancel.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
            }
            else if(PLACE_VIP.equalsIgnoreCase(argPlace)){
                cancel.setVisibility(View.VISIBLE);
                cancel.setOnClickListener(cancelClickListener);

                confirmButton.setVisibility(View.VISIBLE);
                confirmButton.setOnClickListener(confirmClickListener);
                confirmButton.setClickable(true);
                confirmButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.cl3ebfa6));
            }

        }
    }

    public void setOnPayWaySelectListener(OnPayWaySelectListener argListener){
        listener = argListener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards against positions outside payWays.
        if(position>=0&&position<payWays.size()){
            PayWay selectedWay = payWays.get(position);
            payWayAdapter.setSelectWay(selectedWay.getName());
            
            // The store flow reports the name and display name, then closes immediately.
            if(PLACE_STORE.equalsIgnoreCase(place)){
                //选完支付方式直接进行购买，不需要点击确定购买
                if(listener!=null)
                    listener.onPayWaySelected(selectedWay.getName(),selectedWay.getDisplayName());
                dismiss();
            }
            else if(PLACE_VIP.equalsIgnoreCase(place)){
                payWayAdapter.setSelectWay(selectedWay.getName());
                // The VIP flow remembers the pick under "buy_vip_select_way" and waits for the
                // confirm button.
                PrefsUtil.putString(getContext(), "buy_vip_select_way", selectedWay.getName());

                confirmButton.setClickable(true);
                confirmButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.cl3ebfa6));
            }
        }
    }

    /**
     * Receives the upper-case way name; displayName is empty when the choice comes from the
     * confirm button.
     */
    public interface OnPayWaySelectListener{
        public void onPayWaySelected(String selectedWayName, String displayName);
    }
}
