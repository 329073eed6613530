/*
 * Parses server JSON into the entity classes and checks the rules the screens rely on. These cover
 * SKU prop ids split from a string, VpnLine equality after a save and reload, the sort orders of
 * Goods and AppInfo, and the two gson adapters in JsonUtils for property values and pay data.
 */
package cc.dorledex.major1.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cc.dorledex.major1.AppHost;
import cc.dorledex.major1.common.util.AppConstants;
import cc.dorledex.major1.common.util.JsonUtils;
import cc.dorledex.major1.common.util.PrefsUtil;
import cc.dorledex.major1.common.util.PropertyUtils;
import cc.dorledex.major1.ui.intelligentmodel.SmartAppCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Rules of the server data the screens rest on: SKU prop ids, line equality across the saved
 * selection, the goods and app orders, and the two gson adapters.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityRulesTest {

  @Rule public AppHost host = new AppHost();

  private static <T> T parse(String json, Class<T> cls) {
    return JsonUtils.fromJson2(json.replace('\'', '"'), cls);
  }

  @Test public void skuPropIdsComeFromPropIds() {
    // propIds is a list separated by the bar character; the second SKU has a part that is not a
    // number.
    Goods goods = parse("{'skues':[{'id':5,'propIds':'3|7'},{'id':6,'propIds':'3|x'}]}", Goods.class);
    Sku sku = goods.getSkues().get(0);
    sku.convertPropIdArr();
    assertEquals(Arrays.asList(3L, 7L), sku.getClientPropIdsZ());
    Sku bad = goods.getSkues().get(1);
    bad.convertPropIdArr();
    // One bad part empties the whole list rather than keeping the parts that parse.
    assertTrue(bad.getClientPropIdsZ().isEmpty());
  }

  @Test public void savedLineEqualsTheSameLineOfAFreshList() {
    Context context = host.app;
    String json = "{'host':'h1','port':443,'groupId':2,'mode':1,'ruleUrl':'r',"
        + "'lineName':[{'language':'zh','name':'东京'}]}";
    VpnLine picked = parse(json, VpnLine.class);
    // These client-side fields are not in the JSON, so equality with a freshly parsed line shows
    // that equals and hashCode ignore them after the save and reload.
    picked.setClientTestSpeed("35ms");
    picked.setClientSignal(3);
    picked.setDefaultOrder(4);
    PrefsUtil.saveSelectedLine(context, picked);

    VpnLine saved = PrefsUtil.getSelectedLine(context);
    VpnLine fresh = parse(json, VpnLine.class);
    assertEquals(fresh, saved);
    assertEquals(fresh.hashCode(), saved.hashCode());
    // The port and the line name both take part in equality.
    assertNotEquals(parse(json.replace("443", "444"), VpnLine.class), saved);
    assertNotEquals(parse(json.replace("东京", "大阪"), VpnLine.class), saved);
  }

  @Test public void goodsSortByPriceAsNumberMissingLast() {
    List<Goods> goods = new ArrayList<>(Arrays.asList(parse(
        "[{'goodsId':1,'discountPrice':'10'},{'goodsId':2},{'goodsId':3,'discountPrice':'9.99'},"
            + "{'goodsId':4,'discountPrice':'0.5'}]", Goods[].class)));
    // Prices compare as numbers: 0.5 < 9.99 < 10, while as text "10" would come before "9.99";
    // goods 2 has no price and goes last, giving 4, 3, 1, 2.
    Collections.sort(goods);
    long[] ids = new long[goods.size()];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = goods.get(i).getGoodsId();
    }
    assertArrayEquals(new long[] {4, 3, 1, 2}, ids);
  }

  @Test public void appsAreOneByPackageSortedSelectedFirstAndKeptWhenSaved() {
    SmartAppCache cache = SmartAppCache.getInstance();
    cache.addSelectedApp(host.app, app("Zoom", "us.zoom", 1));
    // Same package as the first, so the cache keeps one entry per package; the expected names show
    // that the first name added, Zoom, is the one kept.
    cache.addSelectedApp(host.app, app("zoom (copy)", "us.zoom", 1));
    cache.addSelectedApp(host.app, app("apple", "com.apple", 1));
    assertEquals(2, cache.getSelectedApps().size());

    // restored the way StartupTasks reads the saved selection
    List<AppInfo> restored = new ArrayList<>(JsonUtils.jsonToList(
        PrefsUtil.getString(host.app, AppConstants.accelerateAppList, ""), AppInfo[].class));
    restored.add(app("Bee", "org.bee", 0));
    restored.add(app("ant", "org.ant", 0));
    // Sort key 1 comes before 0, then names compare without case: apple before Zoom, ant before
    // Bee.
    Collections.sort(restored);
    List<String> names = new ArrayList<>();
    for (AppInfo a : restored) {
      names.add(a.getAppName() + "/" + a.getPackageName() + "/" + a.getSortKey());
    }
    assertEquals(Arrays.asList("apple/com.apple/1", "Zoom/us.zoom/1", "ant/org.ant/0", "Bee/org.bee/0"),
        names);
  }

  private static AppInfo app(String name, String pkg, int sortKey) {
    AppInfo app = new AppInfo();
    app.setAppName(name);
    app.setPackageName(pkg);
    app.setSortKey(sortKey);
    return app;
  }

  @Test public void adaptersReadEachFormTheServerSends() {
    // propertyValue arrives as a plain string, an object, an object written inside a string, or
    // null; the adapter must read valueA from each.
    ServiceData list = JsonUtils.fromJsonWithPropertyValue(("{'status':1,'fields':{'goods':[{'properties':["
        + "{'propertyType':'SINGLE_SELECT','propertyValue':'30天'},"
        + "{'propertyType':'SINGLE_SELECT','propertyValue':{'valueA':'自动续费'}},"
        + "{'propertyType':'SINGLE_SELECT','propertyValue':'{\\'valueA\\':\\'VIP\\'}'},"
        + "{'propertyType':'SINGLE_SELECT','propertyValue':null}]}]}}").replace('\'', '"'),
        ServiceData.class);
    assertNotNull(list);
    // Each value is followed by a space and null adds nothing, hence the single trailing space.
    assertEquals("30天 自动续费 VIP ",
        PropertyUtils.joinPropertyValueA(list.getFields().getGoods().get(0).getProperties()));

    // payData may be a string, object, array or null; each form must parse and leave the order
    // code readable.
    for (String payData : new String[] {"'tok-1'", "{'k':1}", "[1,2]", "null"}) {
      ServiceData order = JsonUtils.fromJsonWithPayData(
          ("{'status':1,'fields':{'orderCode':'A1','payData':" + payData + "}}").replace('\'', '"'),
          ServiceData.class);
      assertNotNull(payData, order);
      assertEquals("A1", order.getFields().getOrderCode());
    }
  }
}
