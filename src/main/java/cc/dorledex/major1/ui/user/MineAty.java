/*
 * Hub of the user's screens. onCreate binds every row and the back button to the one onClick,
 * which maps view ids to screens started with plain startActivity calls. No results come back, so
 * onResume reads the VIP state again from AccountUtil each time the screen shows. The VIP end time
 * on vipItem reflects whatever changed on the screens it opened.
 */
package cc.dorledex.major1.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cc.dorledex.major1.BaseActivity;
import cc.dorledex.major1.R;
import cc.dorledex.major1.common.util.AccountUtil;
import cc.dorledex.major1.common.util.TimeUtil;
import cc.dorledex.major1.ui.MoreLanguageActivity;
import cc.dorledex.major1.ui.MyVipActivity;
import cc.dorledex.major1.ui.intelligentmodel.SearchAppsAty;
import cc.dorledex.major1.ui.shop.OrderListAty;
import cc.dorledex.major1.ui.speedtest.SpeedTestAty;
import cc.dorledex.major1.view.SettingsItemView;

/**
 * Mine screen: rows that open the VIP, orders, smart-mode apps, language and line speed test
 * screens. The VIP row shows the VIP end time while the user is a VIP.
 */
public class MineAty extends BaseActivity implements View.OnClickListener {

    private SettingsItemView vipItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_mine);

        // Only the VIP row is kept in a field, because onResume rewrites its right text; the other
        // rows only need a listener.
        vipItem = (SettingsItemView) findViewById(R.id.id_item_vip);
        vipItem.setOnClickListener(this);
        findViewById(R.id.id_item_orders).setOnClickListener(this);
        findViewById(R.id.id_item_smart_apps).setOnClickListener(this);
        findViewById(R.id.id_item_language).setOnClickListener(this);
        findViewById(R.id.id_item_speed_test).setOnClickListener(this);
        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every return, e.g. after a purchase on the VIP screen.
        if (AccountUtil.getInstance().isVip(getApplicationContext())) {
            // For a VIP, the stored expire time is formatted by TimeUtil.formatDate and shown at
            // the right of the row.
            vipItem.setRightText(TimeUtil.formatDate(AccountUtil.getInstance().getExpireTime(getApplicationContext())));
        } else {
            // Clearing the row means a VIP status that ended while the user was away no longer
            // shows the old date.
            vipItem.clearRightText();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_item_vip:
                // The screen is opened without a result; this screen sees any change only through
                // the re-read in onResume.
                startActivity(new Intent(this, MyVipActivity.class));
                break;
            case R.id.id_item_orders:
                startActivity(new Intent(this, OrderListAty.class));
                break;
            case R.id.id_item_smart_apps:
                startActivity(new Intent(this, SearchAppsAty.class));
                break;
            case R.id.id_item_language:
                startActivity(new Intent(this, MoreLanguageActivity.class));
                break;
            case R.id.id_item_speed_test:
                startActivity(new Intent(this, SpeedTestAty.class));
                break;
            case R.id.actionbar_back_btn:
                finish();
                break;
            default:
                break;
        }
    }
}
