/*
 * Robolectric tests of the customer's order path: posting a demand, paying for it from the balance
 * or through Billing, listing, cancelling, timing out, completing and rating an order, and topping
 * up the wallet. Screens are chained by hand. Each activity is built from the intent its
 * predecessor queued, and answers to started-for-result screens are handed back with
 * receiveResult. Server state is seeded and checked through api(), and rules that depend on time
 * are reached by shifting Host.server's clock. Order status is checked as a number: 2 while
 * unpaid, 4 once paid, 3 after cancelling and 8 after rating.
 */
package com.zalderia.ezj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapapi.map.MyLocationData;
import com.zalderia.ezj.ui.LoginActivity;
import com.zalderia.ezj.ui.fragment.MainUIActivity;
import com.zalderia.ezj.utils.MyApp;
import com.zalderia.ezj.utils.SelectPopupWindow;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Billing;

/** A customer posts a demand, pays, follows and rates it; the wallet. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    /**
     * Milliseconds in a day, 86,400,000, used to move the server clock past an order's validity.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Before public void setUp() { Host.start(); }
    /**
     * Billing goes back to unpaid before Host stops, because the top-up and payment tests expect
     * the unpaid answer first.
     */
    @After public void tearDown() { Billing.setPaid(false); Host.stop(); }

    @Test
    public void postDemandFromHomeOpensPayWithTheStoredOrder() throws Exception {
        // Sets a position, address and city before the home starts, so the post screen can prefill
        // the address.
        Host.place(39.915, 116.404, "北京市东城区东长安街1号", "北京市");
        MainUIActivity home = Robolectric.buildActivity(MainUIActivity.class, new Intent().putExtra("init", "{\"data\":{}}")).setup().get();
        // Waits for both the post button and MyApp.locData, the position the post screen reads.
        Host.waitFor(() -> home.findViewById(R.id.main_post_btn).isEnabled() && MyApp.locData != null);
        click(home, R.id.main_post_btn);
        // While logged out, the post button leads to LoginActivity. The login that follows does
        // not use that intent.
        assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
        login("13800000001");
        click(home, R.id.main_post_btn);
        PostDemandActivity post = Robolectric.buildActivity(PostDemandActivity.class, next(home)).setup().get();
        assertEquals("张三", text(post, R.id.d_name_edit));
        assertEquals("13800000001", text(post, R.id.d_tel_edit));
        assertEquals("北京市东城区东长安街1号", text(post, R.id.d_add_edit));
        pick(post, R.id.imageView4);
        // A fixed-price type hides the price field; only the custom type in slot 9 shows it.
        assertEquals("你选择了：家庭保洁\n费用： 100元", text(post, R.id.d_text_name));
        assertEquals(View.GONE, post.findViewById(R.id.d_price_layout).getVisibility());
        click(post, R.id.d_message_laytou);
        assertEquals(View.VISIBLE, post.findViewById(R.id.d_mono_edit).getVisibility());
        ((EditText) post.findViewById(R.id.d_mono_edit)).setText("两居室");
        // The three-day option is stored as orderTimed "3".
        click(post, R.id.d_three_radio);
        click(post, R.id.d_post_btn);
        Host.waitFor(post::isFinishing);
        assertEquals("发布成功，进入付款页", ShadowToast.getTextOfLatestToast());
        Intent pay = next(post);
        assertEquals(UserPayActivity.class.getName(), pay.getComponent().getClassName());
        // The order just posted is expected at index 0, ahead of the seeded order 1.
        JSONObject o = myOrders().getJSONObject(0);
        assertEquals(2, o.getInt("status"));
        assertEquals("家庭保洁", o.getString("serviceTypeName"));
        assertEquals("3", o.getString("orderTimed"));
        assertEquals("两居室", o.getString("message"));
        assertFalse(o.getString("pubTime").isEmpty());
        UserPayActivity screen = Robolectric.buildActivity(UserPayActivity.class, pay).setup().get();
        assertEquals(o.getString("orderNum"), text(screen, R.id.pay_no_text));
        assertEquals("家庭保洁", text(screen, R.id.pay_servicename_text));
    }

    @Test
    public void unpaidOrderIsPaidFromTheBalance() throws Exception {
        login("13800000001");
        // A new unpaid order priced 100, within the customer's balance of 200.
        JSONObject o = order("100");
        MyDemandInfoActivity info = details(o.getString("id"));
        assertEquals("未付款", text(info, R.id.mmdi_status_text));
        click(info, R.id.mmdi_type_btn);
        UserPayActivity pay = Robolectric.buildActivity(UserPayActivity.class, next(info)).setup().get();
        assertEquals("家庭保洁", text(pay, R.id.pay_servicename_text));
        assertEquals("100 元", text(pay, R.id.pay_price_text));
        assertEquals(o.getString("orderNum"), text(pay, R.id.pay_no_text));
        assertEquals("3天", text(pay, R.id.pay_valid_text));
        assertEquals("北京市东城区东长安街1号", text(pay, R.id.pay_add_text));
        // There are three payment choices. The default one pays from the balance without any
        // selection.
        assertEquals(3, ((RadioGroup) pay.findViewById(R.id.pay_type)).getChildCount());
        click(pay, R.id.pay_post_btn);
        Host.waitFor(pay::isFinishing);
        PayFinishActivity done = Robolectric.buildActivity(PayFinishActivity.class, next(pay)).setup().get();
        assertEquals("订单号：" + o.getString("orderNum"), text(done, R.id.pf_no_text));
        assertEquals("家庭保洁", text(done, R.id.pf_service_text));
        assertEquals(4, api("order/get/" + o.getString("id"), "").getJSONObject("data").getInt("status"));
        // Once paid, the balance is 200 − 100 = 100, and a new home shows it straight away.
        assertEquals(100.0, balance("1"), 0);
        MainUIActivity home = Robolectric.buildActivity(MainUIActivity.class, new Intent().putExtra("init", "{\"data\":{}}")).setup().get();
        assertEquals("100", text(home, R.id.p_yue_text));
    }

    @Test
    public void myOrdersListsTheCustomersOrdersAndOpensOne() throws Exception {
        login("13800000001");
        order("100");
        DemandActivity list = Robolectric.setupActivity(DemandActivity.class);
        ListView lv = list.findViewById(R.id.xListView1);
        // The count includes the list's header and footer, so two orders give 4.
        Host.waitFor(() -> lv.getAdapter().getCount() == 4); // header, two orders, footer
        // Position 1 is the unpaid order just created, and position 2 is the seeded order 1, still
        // waiting for a provider.
        View unpaid = lv.getAdapter().getView(1, null, lv), waiting = lv.getAdapter().getView(2, null, lv);
        assertEquals("等待付款", text(unpaid, R.id.ud_status_text));
        // Each status has its own colour: yellow while awaiting payment, green while awaiting a
        // taker.
        assertEquals(Color.YELLOW, ((TextView) unpaid.findViewById(R.id.ud_status_text)).getCurrentTextColor());
        assertEquals("等待抢单", text(waiting, R.id.ud_status_text));
        assertEquals(Color.GREEN, ((TextView) waiting.findViewById(R.id.ud_status_text)).getCurrentTextColor());
        assertEquals("家电维修", text(waiting, R.id.ud_service_text));
        assertTrue(text(waiting, R.id.ud_time_text).startsWith("发布日期:20"));
        lv.performItemClick(waiting, 2, 0);
        Intent open = next(list);
        assertEquals(MyDemandInfoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("id"));
    }

    @Test
    public void takenOrderIsCompletedRatedAndScoresTheProvider() throws Exception {
        login("13800000001");
        // Order 1 is given to provider 3 on the server, so the details show it as taken.
        api("order/fw/1", "{\"fwsId\":\"3\"}");
        MyDemandInfoActivity info = details("1");
        assertEquals("等待上门服务", text(info, R.id.mmdi_status_text));
        // The first tap confirms the service, and the button then turns into the rating action.
        click(info, R.id.mmdi_type_btn);
        Host.waitFor(() -> text(info, R.id.mmdi_type_btn).trim().equals("评   价"));
        assertEquals(100.0, balance("3"), 0);
        click(info, R.id.mmdi_type_btn);
        PostContentActivity rate = Robolectric.buildActivity(PostContentActivity.class, next(info)).setup().get();
        click(rate, R.id.post_btn);
        assertEquals("请填写评论内容", ShadowToast.getTextOfLatestToast());
        ((RatingBar) rate.findViewById(R.id.post_ratingBar1)).setRating(3);
        ((EditText) rate.findViewById(R.id.post_edit)).setText("准时，干净");
        click(rate, R.id.post_btn);
        Host.waitFor(rate::isFinishing);
        assertEquals("发布评论成功", ShadowToast.getTextOfLatestToast());
        // The rating moves order 1 to status 8.
        assertEquals(8, api("order/get/1", "").getJSONObject("data").getInt("status"));
        click(info, R.id.mmdi_service_layout);
        ServiceInfoActivity provider = Robolectric.buildActivity(ServiceInfoActivity.class, next(info)).setup().get();
        RatingBar stars = provider.findViewById(R.id.si_ratingBar1);
        Host.waitFor(() -> stars.getRating() == 4.0f); // (5 + 4 + 3) / 3
    }

    @Test
    public void walletTopUpThatBillingLeavesUnpaidKeepsTheBalance() throws Exception {
        login("13800000001");
        BalanceActivity wallet = Robolectric.setupActivity(BalanceActivity.class);
        assertEquals("200", text(wallet, R.id.balance_text));
        ((EditText) wallet.findViewById(R.id.balance_price_edit)).setText("50");
        click(wallet, R.id.balance_wechat_radio);
        click(wallet, R.id.balance_btn);
        // While Billing is unpaid, the top-up fails and neither the screen nor the server balance
        // changes.
        Host.waitFor(() -> "充值未完成".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("200", text(wallet, R.id.balance_text));
        assertEquals(200.0, balance("1"), 0);
        Billing.setPaid(true);
        // Once Billing reports paid, the same tap succeeds: 200 + 50 = 250, shown on screen and
        // held in MyApp.balance as the string "250".
        click(wallet, R.id.balance_btn);
        Host.waitFor(() -> "充值成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("250", text(wallet, R.id.balance_text));
        assertEquals("250", MyApp.balance);
    }

    // Rules and error paths.

    @Test
    public void postingNeedsATypeAndAPositionAndType9TakesItsOwnPrice() throws Exception {
        login("13800000001");
        // The city's service list is fetched straight from the server and passed as listType, so
        // the screen opens without the home.
        Intent in = new Intent().putExtra("listType", api("st/get", "{\"cityName\":\"北京市\"}").toString());
        PostDemandActivity post = Robolectric.buildActivity(PostDemandActivity.class, in).setup().get();
        click(post, R.id.d_post_btn);
        assertEquals("请选择服务种类", ShadowToast.getTextOfLatestToast());
        pick(post, R.id.imageView9);
        assertEquals("你选择了：其他服务\n费用： 自定", text(post, R.id.d_text_name));
        assertEquals(View.VISIBLE, post.findViewById(R.id.d_price_layout).getVisibility());
        ((EditText) post.findViewById(R.id.d_price_edit)).setText("88");
        click(post, R.id.d_post_btn); // no fix yet: no position
        assertEquals("请填写完整", ShadowToast.getTextOfLatestToast());
        // The position is set directly, before the map screen is opened.
        MyApp.locData = new MyLocationData.Builder().latitude(39.91).longitude(116.37).build();
        click(post, R.id.d_add_layout);
        Intent req = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals("0", req.getStringExtra("type"));
        MapActivity map = Robolectric.buildActivity(MapActivity.class, req).setup().get();
        ((EditText) map.findViewById(R.id.map_adder_edit)).setText("北京市西城区西单北大街120号");
        click(map, R.id.map_search_btn);
        // The map's result code and intent go back to the post screen as a started-for-result
        // answer.
        shadowOf(post).receiveResult(req, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals("北京市西城区西单北大街120号", text(post, R.id.d_add_edit));
        click(post, R.id.d_post_btn);
        Host.waitFor(post::isFinishing);
        JSONObject o = myOrders().getJSONObject(0);
        // The custom price 88 is stored as the order's price. lat comes from MyApp.locData and
        // addr from the map search.
        assertEquals(88.0, o.getDouble("price"), 0);
        assertEquals(39.91, o.getDouble("lat"), 1e-9);
        assertEquals("北京市西城区西单北大街120号", o.getString("addr"));
    }

    @Test
    public void payThatFailsLeavesTheOrderUnpaid() throws Exception {
        login("13800000001");
        // Priced at 500, above the balance of 200, so paying from the balance has to fail.
        JSONObject o = order("500");
        JSONObject data = api("order/get/" + o.getString("id"), "").getJSONObject("data");
        // The pay screen is built from the order data with "time" copied from pubTime, instead of
        // being opened from the details screen.
        Intent in = new Intent().putExtra("data", data.put("time", data.getString("pubTime")).toString());
        UserPayActivity pay = Robolectric.buildActivity(UserPayActivity.class, in).setup().get();
        click(pay, R.id.pay_post_btn);
        Host.waitFor(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
        click(pay, R.id.pay_ali_radio);
        click(pay, R.id.pay_post_btn);
        Host.waitFor(() -> "支付未完成".equals(ShadowToast.getTextOfLatestToast()));
        // After the unfinished payment the screen stays open with its button enabled, so the same
        // order can be tried again.
        assertFalse(pay.isFinishing());
        assertTrue(pay.findViewById(R.id.pay_post_btn).isEnabled());
        assertEquals(2, api("order/get/" + o.getString("id"), "").getJSONObject("data").getInt("status"));
        assertEquals(200.0, balance("1"), 0);
        Billing.setPaid(true); // the same Alipay payment, once billing says paid, goes through
        click(pay, R.id.pay_post_btn);
        Host.waitFor(pay::isFinishing);
        assertEquals(4, api("order/get/" + o.getString("id"), "").getJSONObject("data").getInt("status"));
        // Paying through pay_ali_radio leaves the balance at 200.
        assertEquals(200.0, balance("1"), 0);
    }

    @Test
    public void cancellingAWaitingOrderPutsThePriceBack() throws Exception {
        login("13800000001");
        MyDemandInfoActivity info = details("1");
        assertEquals("等待抢单", text(info, R.id.mmdi_status_text));
        // Order 1 is still waiting for a provider, so this tap cancels it.
        click(info, R.id.mmdi_type_btn);
        Host.waitFor(() -> text(info, R.id.mmdi_type_btn).equals("已取消"));
        assertFalse(info.findViewById(R.id.mmdi_type_btn).isEnabled());
        assertEquals(3, api("order/get/1", "").getJSONObject("data").getInt("status"));
        // 200 + 50 = 250, so order 1's price of 50 has gone back to the balance.
        assertEquals(250.0, balance("1"), 0);
    }

    @Test
    public void anOrderPastItsValidityIsTimedOutAndRefunded() throws Exception {
        login("13800000001");
        // 3 × 86,400,000 + 60,000 = 259,260,000 ms, one minute past the validity.
        Host.server.setClockOffset(3 * DAY + 60000); // order 1 is valid for 3 days
        MyDemandInfoActivity info = details("1");
        // Opening the details is enough for the timeout and the refund to show; no tap is needed.
        assertEquals("订单超时，钱已退回余额", text(info, R.id.mmdi_status_text));
        assertFalse(info.findViewById(R.id.mmdi_type_btn).isEnabled());
        assertEquals(250.0, balance("1"), 0);
    }

    // Helpers.

    private static void login(String account) {
        // LoginActivity is started on its own, so no other screen's queue of started intents is
        // touched.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_user_edit)).setText(account);
        ((EditText) login.findViewById(R.id.login_psw_edit)).setText("123456");
        click(login, R.id.login_btn);
        Host.waitFor(login::isFinishing);
    }

    /** Taps a slot in the service picker PostDemandActivity opens, then OK, and hands the answer back. */
    private static void pick(PostDemandActivity post, int slot) {
        click(post, R.id.d_sel_layout);
        // The picker is started for a result, and this intent is also the request its answer is
        // matched to.
        Intent req = shadowOf(post).getNextStartedActivityForResult().intent;
        SelectPopupWindow picker = Robolectric.buildActivity(SelectPopupWindow.class, req).setup().get();
        click(picker, slot);
        click(picker, R.id.imageView10);
        shadowOf(post).receiveResult(req, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static MyDemandInfoActivity details(String id) {
        MyDemandInfoActivity info = Robolectric.buildActivity(MyDemandInfoActivity.class, new Intent().putExtra("id", id)).setup().get();
        // The order number filling in marks the details request as finished.
        Host.waitFor(() -> !text(info, R.id.mmdi_no_text).isEmpty());
        return info;
    }

    /** An unpaid order of customer 1, as PostDemandActivity posts it: {id, orderNum}. */
    private static JSONObject order(String price) throws Exception {
        // Sends the same fields the post screen sends: service type 4, the placed address and
        // orderTimed "3". The data in the response carries the id and orderNum the tests use.
        return api("order/create", "{\"userId\":\"1\",\"userAccount\":\"13800000001\",\"contactPerson\":\"张三\","
                + "\"tel\":\"13800000001\",\"serviceTypeId\":\"4\",\"price\":\"" + price + "\",\"addr\":\"北京市东城区东长安街1号\","
                + "\"lng\":\"116.404\",\"lat\":\"39.915\",\"message\":\"\",\"orderNum\":\"\",\"orderTimed\":\"3\"}").getJSONObject("data");
    }

    private static org.json.JSONArray myOrders() throws Exception {
        return api("order/my", "{\"userId\":\"1\"}").getJSONArray("data");
    }

    private static double balance(String userId) throws Exception {
        // Reads data.balance as a number, while the screens show it as text such as "200".
        return api("user/get/" + userId, "").getJSONObject("data").getDouble("balance");
    }

    /** Asks the server stand-in directly, to read or set up its state. */
    private static JSONObject api(String call, String body) throws Exception {
        // A call such as "order/get/1" becomes MyApp.serverUrl + "api/order/get/1.do".
        HttpURLConnection c = (HttpURLConnection) new URL(MyApp.serverUrl + "api/" + call + ".do").openConnection();
        // Every call is a POST, reads included, with "" as the body when nothing needs to be sent.
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Overload for views such as adapter rows, which are not inside an activity.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
