/*
 * Checks whether each goods item's chosen SKU is still in stock by fetching the goods detail from
 * the service, one background request per item, and reports the items split into available and
 * unavailable lists through a callback. Worker tasks append to two shared lists and raise a shared
 * counter, all under the lock on the loader. The last counted response posts message 4097, while a
 * null response or a status other than 1 posts 4096 with an error text. A Handler created in load
 * turns these messages into callback calls.
 */
package cc.dorledex.major1.ui.shop;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cc.dorledex.major1.R;
import cc.dorledex.major1.common.ServiceClient;
import cc.dorledex.major1.common.util.ServicePath;
import cc.dorledex.major1.common.util.TaskExecutor;
import cc.dorledex.major1.common.util.TimeUtil;
import cc.dorledex.major1.entity.Goods;
import cc.dorledex.major1.entity.ServiceDataGoods;
import cc.dorledex.major1.entity.Sku;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 检查商品是否可用
 */
public class GoodsDetailLoader {

    /**
     * Set by the first failing response of a load.
     */
    private boolean failed = false;
    /**
     * The callback receives this same list instance, not a copy.
     */
    private List<Goods> availableGoods = new ArrayList<>();
    private List<Goods> unavailableGoods = new ArrayList<>();
    /**
     * Counts handled responses; on success completion fires when it equals the input size, e.g.
     * with three goods the third successful response sends 4097.
     */
    private int completedCount;

    /**
     * code is 1 with both lists on success, or 0 with an error message and null lists on failure.
     */
    public interface LoadCallback {
        void onResult(int code, String msg, List<Goods> availableGoods, List<Goods> unavailableGoods);
    }

    public void load(final Context context, final List<Goods> goodsList, final LoadCallback callback) {

        // Handler(Callback) binds to the Looper of the calling thread, so load must run on a
        // thread that has one, and the callback runs on that thread.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // 检查失败
                    case 4096:
                        if (callback != null) {
                            callback.onResult(0, (String) msg.obj, null, null);
                        }
                        break;
                    // 检查完成
                    case 4097: {
                        if (callback != null) {
                            callback.onResult(1, null, availableGoods, unavailableGoods);
                        }
                    }
                    break;
                }
                return true;
            }
        });
        // A null or empty list returns before any task starts, so the callback is never called.
        if (goodsList == null || goodsList.size() <= 0) {
            return;
        }
        // Reset before any task is submitted, because the workers update these fields under the
        // lock on this loader. A failure of an earlier load no longer counts.
        failed = false;
        completedCount = 0;
        availableGoods.clear();
        unavailableGoods.clear();
        // Entries land in the result lists in the order their responses take the lock, not in
        // input order.
        for (final Goods goods : goodsList) {
            TaskExecutor.execute2(new Runnable() {
                @Override
                public void run() {
                    TaskExecutor.execute2(new Runnable() {
                        @Override
                        public void run() {
                            // 检查是否还有货
                            Map<String, Object> params = new HashMap<>(2);
                            params.put("goodsId", goods.getGoodsId());
                            params.put("time", TimeUtil.currentTime());
                            // A null result is treated as a network failure and a status other
                            // than 1 as a server failure, each reported with its own string
                            // resource.
                            ServiceDataGoods response = new ServiceClient()
                                    .request(context, ServicePath.UrlTypeEnum.GoodsDetail,
                                            params, ServiceDataGoods.class);
                            synchronized (GoodsDetailLoader.this) {
                                // Once a failure is flagged, later responses are dropped without
                                // being counted, so the completion message cannot follow a failure
                                // message. The flag is read under the lock it is set under.
                                if (failed) return;
                                // The count rises before the response is checked, but after a
                                // failure no completion message follows because failed is set.
                                completedCount++;
                                Message msg = handler.obtainMessage();

                                if (response != null) {
                                    if (response.getStatus() == 1) {
                                        Goods goodsInfo = response.getFields();

                                        // hasStock starts false, so goods whose detail has no SKU
                                        // list, or no SKU with the same id and inventory above
                                        // zero, go to the unavailable list.
                                        boolean hasStock = false;
                                        boolean isVirtualGoods = true;

                                        if (goodsInfo.getSkues() != null) {

                                            isVirtualGoods = goodsInfo.isVirtual();

                                            for (Sku sku : goodsInfo.getSkues()) {
                                                if (sku.getId() == goods.getSkuId() && sku.getInventory() > 0) {
                                                    hasStock = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (hasStock) {
                                            // The virtual flag from the detail is copied onto the
                                            // caller's goods object only when it is in stock.
                                            goods.setVirtual(isVirtualGoods);
                                            availableGoods.add(goods);
                                        } else {
                                            unavailableGoods.add(goods);
                                        }
                                        //检查完成
                                        if (completedCount == goodsList.size()) {
                                            msg.what = 4097;
                                            handler.sendMessage(msg);
                                        }
                                    } else {
                                        failed = true;
                                        msg.what = 4096;
                                        msg.obj = context.getString(R.string.common_bad_server);
                                        handler.sendMessage(msg);
                                    }
                                } else {
                                    failed = true;
                                    msg.what = 4096;
                                    msg.obj = context.getString(R.string.common_bad_net);
                                    handler.sendMessage(msg);
                                }
                            }
                        }
                    });
                }
            });
        }
    }
}
