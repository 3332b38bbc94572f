/*
 * Drives the provider side of the app through its real activities under Robolectric, with Host
 * answering the app's server requests and placing the device. home() logs in, places the device,
 * builds MainUIActivity from the init answer and waits for the order rows. It keeps the controller
 * in the home field, and openRow keeps its request in opened, so tests can pause and resume the
 * home and hand results back to it. Tests then check the effect on the server with call(), reading
 * or changing orders as another client would.
 */
package com.zalderia.ezj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalderia.ezj.ui.LoginActivity;
import com.zalderia.ezj.ui.fragment.MainUIActivity;
import com.zalderia.ezj.utils.MyApp;
import com.zalderia.ezj.utils.SelectPopupWindow;

import java.io.InputStream;
import java.io.OutputStream;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The provider's order list, taking an order, work orders and withdrawal. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    /**
     * Set by home(); tests pause it before building a child screen and resume it afterwards, so
     * the home goes through onPause and onResume as it would behind a real screen.
     */
    private ActivityController<MainUIActivity> home;
    /**
     * Set by openRow; its intent is what receiveResult needs so the home gets the answer to the
     * exact request it made.
     */
    private IntentForResult opened;

    /**
     * Host is restarted for every test, and the tests rely on each start giving the seeded data
     * again: several expect two open orders although others take one or give it to provider 4.
     */
    @Before public void setUp() { Host.start(); }
    @After public void tearDown() { Host.stop(); }

    @Test
    public void providerHomeListsOrdersAroundTheFixAndFiltersByType() throws Exception {
        MainUIActivity ui = home("13900000001");
        // For a provider the home hides the switcher and shows service_view; the address is the
        // one passed to Host.place in home().
        assertEquals(View.GONE, ui.findViewById(R.id.viewSwitcher1).getVisibility());
        assertEquals(View.VISIBLE, ui.findViewById(R.id.service_view).getVisibility());
        assertEquals("北京市东城区东长安街1号", text(ui, R.id.main_service_loc_text));
        // Nearest first, each order once, distances from the fix (not from 0,0).
        assertEquals(2, rows(ui).getCount());
        // Row 0 is order 1, the one openRow(ui, 0) later takes.
        View row = row(ui, 0);
        assertEquals("家电维修", text(row, R.id.md_service_text));
        // Order 1 lies at latitude 39.9142 (asserted on the map intent below), against the fix's
        // 39.915: a gap of 0.0008°, about 0.09 km, shown rounded to one decimal with no leading
        // zero.
        assertEquals("距离：.1公里", text(row, R.id.md_dis_text));
        assertTrue(text(row, R.id.md_time_text).startsWith("发布日期:20"));
        // getCreatedFromResId gives back the drawable resource the ImageView was set from.
        assertEquals(R.drawable.ico1, shadowOf(((ImageView) row.findViewById(R.id.md_ico_image)).getDrawable()).getCreatedFromResId());
        assertEquals("家庭保洁", text(row(ui, 1), R.id.md_service_text));

        // The title's filter: SelectPopupWindow type "1", choose 家庭保洁 (4).
        ui.findViewById(R.id.ivTitleBtnSel).performClick();
        // Robolectric records the request but does not launch it, so the test builds
        // SelectPopupWindow itself from the same intent.
        IntentForResult pick = shadowOf(ui).getNextStartedActivityForResult();
        assertEquals(2, pick.requestCode);
        assertEquals("1", pick.intent.getStringExtra("Type"));
        home.pause();
        SelectPopupWindow popup = Robolectric.buildActivity(SelectPopupWindow.class, pick.intent).setup().get();
        // After these two clicks the popup has set its result, which receiveResult hands to the
        // home's onActivityResult.
        popup.findViewById(R.id.imageView4).performClick();
        popup.findViewById(R.id.imageView10).performClick();
        shadowOf(ui).receiveResult(pick.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        home.resume();
        // The filtered reload runs asynchronously, so the wait polls until only the 家庭保洁 order is
        // left.
        Host.waitFor(() -> rows(ui).getCount() == 1);
        Host.settle();
        assertEquals(1, rows(ui).getCount());
        assertEquals("家庭保洁", text(row(ui, 0), R.id.md_service_text));
        // The title button's icon follows the chosen type.
        assertEquals(R.drawable.ico4, shadowOf(((ImageView) ui.findViewById(R.id.ivTitleBtnSel)).getDrawable()).getCreatedFromResId());
        // Back closes it with type "1"'s code: the order list reloads and its icon goes back to ico9.
        ui.findViewById(R.id.ivTitleBtnSel).performClick();
        pick = shadowOf(ui).getNextStartedActivityForResult();
        popup = Robolectric.buildActivity(SelectPopupWindow.class, pick.intent).setup().get();
        popup.onBackPressed();
        assertTrue(popup.isFinishing());
        shadowOf(ui).receiveResult(pick.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        assertEquals(R.drawable.ico9, shadowOf(((ImageView) ui.findViewById(R.id.ivTitleBtnSel)).getDrawable()).getCreatedFromResId());
        Host.waitFor(() -> rows(ui).getCount() == 1);

        // Another provider takes that order; the refresh button reloads page 1 of the same type.
        call("api/order/fw/2.do", "{\"fwsId\":\"4\"}");
        // With that order given to provider 4, the reload of the filtered page 1 finds nothing:
        // the list empties and the no-more-orders toast appears.
        ui.findViewById(R.id.main_service_refbtn).performClick();
        Host.waitFor(() -> "没有更多的订单了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows(ui).getCount());
    }

    @Test
    public void withNoTypeListYetTheFilterOpensAndChoosesNoType() {
        login("13900000001");
        Host.stop();   // api/st/get.do goes unanswered, so the home has no type list
        // The home is built from a bare init answer, an empty data object, since the server is
        // down and api/init/get.do cannot be asked.
        MainUIActivity ui = Robolectric.buildActivity(MainUIActivity.class, new Intent().putExtra("init", "{\"data\":{}}")).setup().get();
        ui.findViewById(R.id.ivTitleBtnSel).performClick();
        IntentForResult pick = shadowOf(ui).getNextStartedActivityForResult();
        SelectPopupWindow popup = Robolectric.buildActivity(SelectPopupWindow.class, pick.intent).setup().get();
        popup.findViewById(R.id.imageView4).performClick();
        popup.findViewById(R.id.imageView10).performClick();
        // The two clicks still finish the popup even though no type list was loaded.
        assertTrue(popup.isFinishing());
        shadowOf(ui).receiveResult(pick.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        // The home falls back to ico9, the same icon it shows after Back.
        assertEquals(R.drawable.ico9, shadowOf(((ImageView) ui.findViewById(R.id.ivTitleBtnSel)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void takingAnOrderGivesItToTheProviderAndDropsTheRow() throws Exception {
        MainUIActivity ui = home("13900000001");
        ServiceDemandInfoActivity info = openRow(ui, 0);
        // The customer's number 13800000001 shows as 1380000****: the first seven digits kept, the
        // last four masked. The work-order screen below dials it in full.
        assertEquals("1380000****", text(info, R.id.smdi_tel_text));
        info.findViewById(R.id.smdi_loc_layout).performClick();
        Intent map = shadowOf(info).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The map extras are strings, so the latitude is compared as "39.9142" and not as a
        // double.
        assertEquals("1", map.getStringExtra("type"));
        assertEquals("39.9142", map.getStringExtra("lat"));

        info.findViewById(R.id.smdi_post_btn).performClick();
        Host.waitFor(info::isFinishing);
        // The detail screen finishes with result code 3, the same number as its request code; the
        // server then holds status 5 and fwsId 3, the user id of account 13900000001 (see
        // balance()).
        assertEquals(3, shadowOf(info).getResultCode());
        JSONObject order = new JSONObject(call("api/order/get/1.do", null)).getJSONObject("data");
        assertEquals(5, order.getInt("status"));
        assertEquals("3", order.getString("fwsId"));
        // Delivering the result alone already drops the taken row, before the home is resumed;
        // after resume and settle the 家庭保洁 order is still the only one.
        shadowOf(ui).receiveResult(opened.intent, 3, shadowOf(info).getResultIntent());
        assertEquals(1, rows(ui).getCount());
        home.resume();
        Host.settle();
        assertEquals(1, rows(ui).getCount());
        assertEquals("家庭保洁", text(row(ui, 0), R.id.md_service_text));

        // The customer now sees the order waiting for the visit, with the provider's row.
        login("13800000001");
        // The customer's detail screen takes the order id as a string extra.
        MyDemandInfoActivity mine = Robolectric.buildActivity(MyDemandInfoActivity.class, new Intent().putExtra("id", "1")).setup().get();
        Host.waitFor(() -> "等待上门服务".equals(text(mine, R.id.mmdi_status_text)));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.mmdi_service_layout).getVisibility());
        mine.findViewById(R.id.mmdi_service_layout).performClick();
        // The provider row opens the provider's details with id "3", the fwsId stored when the
        // order was taken.
        assertEquals("3", shadowOf(mine).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void anOrderAnotherProviderTookFirstFails() throws Exception {
        MainUIActivity ui = home("13900000001");
        ServiceDemandInfoActivity info = openRow(ui, 0);
        // The order goes to provider 4 while the detail screen is open, so the take fails: a 抢单失败
        // toast, the screen stays open and fwsId stays "4".
        call("api/order/fw/1.do", "{\"fwsId\":\"4\"}");
        info.findViewById(R.id.smdi_post_btn).performClick();
        Host.waitFor(() -> "抢单失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(info.isFinishing());
        assertEquals("4", new JSONObject(call("api/order/get/1.do", null)).getJSONObject("data").getString("fwsId"));
    }

    @Test
    public void loadMorePastTheLastPageSaysSoAndKeepsTheRows() {
        MainUIActivity ui = home("13900000001");
        ListView list = (ListView) ui.findViewById(R.id.xListView2);
        // The outer adapter's last position is the load-more footer, which the
        // HeaderViewListAdapter puts after the rows.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        footer.performClick();
        Host.waitFor(() -> "没有更多的订单了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, rows(ui).getCount());
        // The footer is usable again: the next load-more answers the same way.
        ShadowToast.reset();
        footer.performClick();
        Host.waitFor(() -> "没有更多的订单了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, rows(ui).getCount());
    }

    @Test
    public void aRowTappedWhileTheRefreshLoadsIsSafe() {
        MainUIActivity ui = home("13900000001");
        ListView list = (ListView) ui.findViewById(R.id.xListView2);
        // The list has one header before the rows (openRow clicks position i + 1 for row i), so
        // child 2 is the second order row.
        View second = list.getChildAt(2);
        assertEquals("家庭保洁", text(second, R.id.md_service_text));
        ui.findViewById(R.id.main_service_refbtn).performClick();
        long t = SystemClock.uptimeMillis();
        int y = second.getTop() + second.getHeight() / 2;
        // A down and an up 50 ms apart at the middle of that row form a tap that lands while the
        // refresh is loading. The test passes if nothing throws and the list comes back with both
        // rows.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        Host.waitFor(() -> rows(ui).getCount() == 2);
    }

    @Test
    public void providersAdShowsOpensAndCloses() {
        MainUIActivity ui = home("13900000001");
        View ad = ui.findViewById(R.id.main_service_ads_layout);
        // The ad layout is shown only once its data has arrived, hence the wait.
        Host.waitFor(() -> ad.getVisibility() == View.VISIBLE);
        ad.performClick();
        // Tapping opens the ad's link as the intent's data; close hides the whole layout.
        assertEquals("http://www.example.com/ad/provider", shadowOf(ui).getNextStartedActivity().getDataString());
        ui.findViewById(R.id.main_service_ad_close).performClick();
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    public void workOrdersListTheProvidersTakenOrders() throws Exception {
        // Provider 3 takes order 1 before the home opens, so the work-order list shows it beside
        // the provider's other orders; the entry at position 1 is the 家电维修 order waiting for the
        // visit.
        call("api/order/fw/1.do", "{\"fwsId\":\"3\"}");
        MainUIActivity ui = home("13900000001");
        assertEquals("我的工单", text(ui, R.id.p_demand_text));
        ui.findViewById(R.id.left_demand).performClick();
        Activity demands = Robolectric.buildActivity(DemandActivity.class, shadowOf(ui).getNextStartedActivity()).setup().get();
        assertEquals("我的工单", text(demands, R.id.demand_title_text));
        ListView list = (ListView) demands.findViewById(R.id.xListView1);
        Host.waitFor(() -> list.getAdapter().getCount() == 3);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("等待上门服务", text(row, R.id.ud_status_text));
        assertEquals("家电维修", text(row, R.id.ud_service_text));

        // The detail opened from the work orders is the provider's view: the title reads 我的工单 and
        // the type button is hidden.
        list.performItemClick(row, 1, 0);
        Activity info = Robolectric.buildActivity(MyDemandInfoActivity.class, shadowOf(demands).getNextStartedActivity()).setup().get();
        Host.waitFor(() -> "等待上门服务".equals(text(info, R.id.mmdi_status_text)));
        assertEquals("我的工单", text(info, R.id.mmdi_title_text));
        assertEquals(View.GONE, info.findViewById(R.id.mmdi_type_btn).getVisibility());
        info.findViewById(R.id.mmdi_tel_layout).performClick();
        Intent dial = shadowOf(info).getNextStartedActivity();
        // Here the customer's full number is dialed with ACTION_CALL, unlike the masked one on the
        // screen before taking.
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:13800000001", dial.getDataString());
        info.findViewById(R.id.mmdi_loc_layout).performClick();
        Intent map = shadowOf(info).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("116.404", map.getStringExtra("lng"));
    }

    @Test
    public void withdrawalTakesTheAmountFromTheBalance() throws Exception {
        MainUIActivity ui = home("13900000001");
        ui.findViewById(R.id.p_yue_layout).performClick();
        home.pause();
        BalanceActivity bal = Robolectric.buildActivity(BalanceActivity.class, shadowOf(ui).getNextStartedActivity()).setup().get();
        // Provider 3's seeded balance is 50; withdrawing 20 leaves 30, which the balance screen
        // shows, the server stores and the home shows once it resumes.
        assertEquals("50", text(bal, R.id.balance_text));
        assertEquals(View.VISIBLE, bal.findViewById(R.id.cash_layout).getVisibility());
        assertEquals("wang@example.com", text(bal, R.id.cash_aliac_edit));
        assertEquals("王师傅", text(bal, R.id.cash_aliname_text));
        ((EditText) bal.findViewById(R.id.cash_price_text)).setText("20");
        bal.findViewById(R.id.balance_btn).performClick();
        Host.waitFor(() -> "提现成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("30", text(bal, R.id.balance_text));
        assertEquals(30, balance(), 0);
        home.resume();
        assertEquals("30", text(ui, R.id.p_yue_text));
    }

    @Test
    public void withdrawalOfNothingOrMoreThanTheBalanceTakesNothing() throws Exception {
        login("13900000001");
        BalanceActivity bal = Robolectric.setupActivity(BalanceActivity.class);
        // Both refusals show their toast at once with no wait, so they are checked before any
        // request: an empty amount, then 60 against a balance of 50. After settle the server still
        // holds 50.
        bal.findViewById(R.id.balance_btn).performClick();
        assertEquals("请输入提现金额", ShadowToast.getTextOfLatestToast());
        ((EditText) bal.findViewById(R.id.cash_price_text)).setText("60");
        bal.findViewById(R.id.balance_btn).performClick();
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        Host.settle();
        assertEquals(50, balance(), 0);
        assertEquals("50", text(bal, R.id.balance_text));
    }

    // --- helpers ---

    private static void login(String account) {
        // Every account in these tests uses the password 123456; the wait ends when the login
        // screen finishes.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_user_edit)).setText(account);
        ((EditText) login.findViewById(R.id.login_psw_edit)).setText("123456");
        login.findViewById(R.id.login_btn).performClick();
        Host.waitFor(login::isFinishing);
    }

    /** Logs the provider in, then opens the home as the splash does, at the fix near the seed orders. */
    private MainUIActivity home(String account) {
        login(account);
        // "2" is the user type of the provider account, which every test here expects.
        assertEquals("2", MyApp.UserType);
        Host.place(39.915, 116.404, "北京市东城区东长安街1号", "北京市");
        try {
            // The init answer is the raw body of api/init/get.do, read with call(); any failure
            // becomes an AssertionError, so home() needs no throws clause.
            home = Robolectric.buildActivity(MainUIActivity.class, new Intent().putExtra("init", call("api/init/get.do", null))).setup();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        MainUIActivity ui = home.get();
        // Callers start from a list with its rows loaded, two for the seeded data.
        Host.waitFor(() -> rows(ui).getCount() > 0);
        Host.settle();
        return ui;
    }

    /** Clicks list row i on the home and opens the detail screen it asks for (request code 3). */
    private ServiceDemandInfoActivity openRow(MainUIActivity ui, int i) {
        ListView list = (ListView) ui.findViewById(R.id.xListView2);
        // Position i + 1 skips the list's one header; the detail screen gets the row index back as
        // the point extra.
        list.performItemClick(row(ui, i), i + 1, 0);
        opened = shadowOf(ui).getNextStartedActivityForResult();
        assertEquals(3, opened.requestCode);
        assertEquals(i, opened.intent.getIntExtra("point", -1));
        home.pause();
        return Robolectric.buildActivity(ServiceDemandInfoActivity.class, opened.intent).setup().get();
    }

    private static ListAdapter rows(MainUIActivity ui) {
        // Unwraps the header and footer so counts and positions are those of order rows only.
        return ((HeaderViewListAdapter) ((ListView) ui.findViewById(R.id.xListView2)).getAdapter()).getWrappedAdapter();
    }

    private static View row(MainUIActivity ui, int i) {
        return rows(ui).getView(i, null, (ListView) ui.findViewById(R.id.xListView2));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static double balance() throws Exception {
        // User 3 is the provider account 13900000001.
        return new JSONObject(call("api/user/get/3.do", null)).getJSONObject("data").getDouble("balance");
    }

    /** The stand-in's answer to a GET (body null) or a JSON POST, as another client would see it. */
    private static String call(String path, String body) throws Exception {
        // path has no leading slash, so it relies on MyApp.serverUrl ending with one.
        HttpURLConnection c = (HttpURLConnection) new URL(MyApp.serverUrl + path).openConnection();
        if (body != null) {
            // setDoOutput makes HttpURLConnection send a POST; without a body the request is a
            // GET.
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        // An error status makes getInputStream throw an IOException, which reaches the test.
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }
}
