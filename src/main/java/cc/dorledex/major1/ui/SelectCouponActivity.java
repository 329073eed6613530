/*
 * Lets the user pick one coupon from a list passed in as JSON and returns the choice as the
 * activity result. onCreate parses "couponListJson" and preselects the coupon whose id equals the
 * "selectCoupon" extra. Tapping a row records the position, writes the result and finishes, while
 * the action-bar back button and system back write the result for the current selection before
 * leaving.
 */
package cc.dorledex.major1.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cc.dorledex.major1.BaseActivity;
import cc.dorledex.major1.R;
import cc.dorledex.major1.adapter.TicketsLVAdapter;
import cc.dorledex.major1.common.util.JsonUtils;
import cc.dorledex.major1.entity.Coupon;

import java.util.List;

public class SelectCouponActivity extends BaseActivity implements View.OnClickListener, TicketsLVAdapter.OnCouponClickListener {
    private TextView titleView;
    private TextView backButtonView;
    private TextView cancelView;
    private TextView confirmView;
    private View titleBottomLine;
    private TicketsLVAdapter couponAdapter;

    private List<Coupon> coupons;
    private int couponStatus;
    private String emptyText = "";
    private String LAST_SHOW_PAGE_KEY = "lastShowPage";
    /**
     * -1 means no coupon is selected; putResult then omits the "RESULT" extra.
     */
    private int selectedPosition = -1;
    private long selectedCouponId = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_tickets);

        //init data
        Intent dataIntent = getIntent();
        String jsonValue = dataIntent.getStringExtra("couponListJson");
        // Defaults to -1 when the caller passes no id.
        selectedCouponId = dataIntent.getLongExtra("selectCoupon", -1);
        // A missing extra leaves coupons null; findCouponPosition then returns -1.
        if (jsonValue != null) {
            coupons = JsonUtils.jsonToList(jsonValue, Coupon[].class);
        }
        selectedPosition = findCouponPosition(selectedCouponId, coupons);

        initViews();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.actionbar_title)).setText(getString(R.string.select_coupon));
        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);
        findViewById(R.id.id_title_bottom_line).setVisibility(View.GONE);

        ListView couponListView = (ListView) findViewById(R.id.id_select_coupon_list_view);
        couponAdapter = new TicketsLVAdapter(this, coupons, 1, 0, true, this);
        // The adapter highlights the row at this position, so it is set before the list is shown.
        couponAdapter.setSelectPosition(selectedPosition);
        couponListView.setAdapter(couponAdapter);
        couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectedPosition = position;
                couponAdapter.setSelectPosition(position);
                couponAdapter.notifyDataSetChanged();
                putResult();
                finish();
            }
        });
    }

    /**
     * Linear scan where the first id match wins. Example: ids [5, 9] with id 9 gives 1, and an id
     * found in no coupon gives -1.
     */
    private int findCouponPosition(long couponId, List<Coupon> couponList) {
        if (couponList != null && couponList.size() > 0) {
            for (int i = 0; i < couponList.size(); i++) {
                Coupon coupon = couponList.get(i);
                if (coupon.getId() == couponId)
                    return i;
            }
        }
        return -1;
    }

    @Override
    public void onPositionClick(int position) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_back_btn:
                putResult();
                finish();
                break;
        }
    }

    @Override
    public void onCouponShare(Coupon coupon) {

    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, so it reaches the caller.
        putResult();
        super.onBackPressed();
    }

    /**
     * Always uses result code 1, which equals RESULT_FIRST_USER and not RESULT_OK, whether or not
     * a coupon is attached. The caller tells the cases apart by whether the "RESULT" extra is
     * present.
     */
    public void putResult() {
        Intent result = new Intent(this, SelectCouponActivity.class);
        if (selectedPosition >= 0) {
            // The selected coupon is serialized with toJsonExcludingIdFields.
            result.putExtra("RESULT", JsonUtils.toJsonExcludingIdFields(coupons.get(selectedPosition)));
        }
        setResult(1, result);
    }
}
