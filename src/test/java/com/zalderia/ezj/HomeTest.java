/*
 * Robolectric tests drive the customer home against a fresh server that setUp starts through Host,
 * which also resets MyApp's shared statics. Each test builds the home with home(), which places
 * the device, fetches the init answer and waits for the first markers. It then clicks views,
 * rebuilds each activity the app asked to start with next(), and polls the main looper with
 * Host.waitFor until the server's answers have been applied. Markers are read as the map view's
 * ImageView children, and rows from the adapter wrapped inside the list's header adapter.
 */
package com.zalderia.ezj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.baidu.mapapi.map.MapView;
import com.zalderia.ezj.ui.fragment.MainUIActivity;
import com.zalderia.ezj.utils.DatabaseHelper;
import com.zalderia.ezj.utils.MyApp;
import com.zalderia.ezj.utils.SelectPopupWindow;
import com.zalderia.ezj.utils.XListView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** The customer's home, the providers around the user and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The toast the home shows when a requested page comes back empty; tests wait for it to know
     * that such a load has finished.
     */
    private static final String NO_MORE = "你的周边没有更多的服务商了";

    /**
     * Touch mode is set before Host.start, and so before any activity is built, so every window in
     * the test sees it.
     */
    @Before public void setUp() {
        // A finger puts the window in touch mode (no list selection), as on a device.
        ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true);
        // Host.start must run before home(), because home() reads Host.server's url and the app
        // reads MyApp.serverUrl.
        Host.start();
    }
    /**
     * Stopping the server frees its port; Host.stop skips the call when no server was started.
     */
    @After public void tearDown() { Host.stop(); }

    @Test
    public void providersNearTheUserShowAsMarkersAndRowsAndPage() throws Exception {
        // With the four seed providers this makes 14, so the first page shows 10 and loading more
        // adds the last 4; the added ones lie further east, so they sort after the seed ones.
        addFarProviders(10);
        MainUIActivity home = home();
        // The dispatcher count taken now is compared at the end, after paging, filtering and a
        // refresh have all made requests.
        long threads = Host.volleyThreads();
        List<ImageView> m = markers(home);
        assertEquals(10, m.size());
        // Markers come in distance order, and each icon follows the provider's first service type
        // id.
        assertEquals(R.drawable.lico1, icon(m.get(0)));   // 王师傅 "1,3", the nearest
        assertEquals(R.drawable.lico2, icon(m.get(1)));   // 赵师傅 "2,6"
        ViewSwitcher sw = home.findViewById(R.id.viewSwitcher1);
        // This button flips the switcher between the map (child 0) and the list (child 1).
        home.findViewById(R.id.isSwitchPage).performClick();
        assertEquals(1, sw.getDisplayedChild());
        XListView list = home.findViewById(R.id.xListView1);
        // rows() skips the header, so index 0 is the nearest provider and not the pull header.
        View row = rows(list).getView(0, null, list);
        assertEquals("王师傅", text(row, R.id.list_service_name));
        assertEquals("北京市东城区王府井大街88号", text(row, R.id.list_service_adder));
        // Distance prints with no leading zero: 0.5 shows as ".5"; the pop-up adds the unit.
        assertEquals(".5", text(row, R.id.list_service_dis));
        assertEquals(4.5f, ((RatingBar) row.findViewById(R.id.list_service_ratingBar1)).getRating(), 0);
        ListAdapter all = list.getAdapter();
        // The last position of the full adapter is the footer, so a click on its view asks for the
        // next page.
        all.getView(all.getCount() - 1, null, list).performClick();   // the footer: load more
        Host.waitFor(() -> rows(list).getCount() == 14);
        assertEquals(14, markers(home).size());
        home.findViewById(R.id.isSwitchPage).performClick();
        assertEquals(0, sw.getDisplayedChild());
        // The map page has its own load-more; with all 14 loaded, the next page is empty, so only
        // the toast appears and the list keeps 14 rows.
        home.findViewById(R.id.map_load_layout).performClick();
        Host.waitFor(() -> NO_MORE.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(14, rows(list).getCount());
        // A press at y=10, a move to y=400 and a release pull past the header; the refresh goes
        // back to the first page, so rows and markers drop from 14 to 10.
        long t = SystemClock.uptimeMillis();   // pull the list down past its header and let go
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 400, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 400, 0));
        Host.waitFor(() -> rows(list).getCount() == 10);
        assertEquals(10, markers(home).size());
        assertEquals(threads, Host.volleyThreads());   // every request went through the one queue
    }

    @Test
    public void filterPicksATypeAndATouchOutsideResets() {
        MainUIActivity home = home();
        ImageView selType = home.findViewById(R.id.sel_type);
        // The filter button is waited for because it turns visible only some time after the home
        // is built.
        Host.waitFor(() -> selType.getVisibility() == View.VISIBLE);
        selType.performClick();
        // Robolectric records started activities without running them, so the popup is built from
        // the recorded intent.
        Intent open = shadowOf(home).getNextStartedActivity();
        SelectPopupWindow pick = Robolectric.buildActivity(SelectPopupWindow.class, open).setup().get();
        assertEquals("家电维修", text(pick, R.id.textView2));
        assertEquals("其他服务", text(pick, R.id.textView11));
        // The city comes from the geocoder answer that Host.place sets up.
        assertEquals("当前城市：北京市", text(pick, R.id.textView1));
        // This image picks a type, and textView9 then shows that type's description.
        pick.findViewById(R.id.imageView4).performClick();
        assertEquals("日常保洁，按次收费", text(pick, R.id.textView9));
        // The confirm button finishes the popup with a result that must be handed to the home by
        // hand.
        pick.findViewById(R.id.imageView10).performClick();
        assertTrue(pick.isFinishing());
        // With that result the home reloads for the picked type, and exactly one provider offers
        // it.
        shadowOf(home).receiveResult(open, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        Host.waitFor(() -> markers(home).size() == 1);
        // Both the filter button and the only marker switch to the picked type's icon.
        assertEquals(R.drawable.ico4, icon(selType));
        assertEquals(R.drawable.lico4, icon(markers(home).get(0)));
        XListView list = home.findViewById(R.id.xListView1);
        assertEquals("钱阿姨", text(rows(list).getView(0, null, list), R.id.list_service_name));

        selType.performClick();
        open = shadowOf(home).getNextStartedActivity();
        pick = Robolectric.buildActivity(SelectPopupWindow.class, open).setup().get();
        long t = SystemClock.uptimeMillis();
        // A press at (1,1) falls outside the popup's content and finishes it.
        pick.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(pick.isFinishing());
        shadowOf(home).receiveResult(open, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        // The result from an outside touch clears the filter: the button shows ico9 and the list
        // and markers empty at once, before the unfiltered reload refills them.
        assertEquals(R.drawable.ico9, icon(selType));
        assertEquals(0, rows(list).getCount());
        assertEquals(0, markers(home).size());   // none left to tap for a row the list no longer has
        Host.waitFor(() -> rows(list).getCount() > 0);
    }

    @Test
    public void aMarkerOrARowOpensTheProvidersDetails() {
        MainUIActivity home = home();
        // The first marker belongs to the nearest provider.
        markers(home).get(0).performClick();
        // The pop-up is looked up inside the map view, because it is added to the map.
        View pop = home.findViewById(R.id.bmapView).findViewById(R.id.pop_layout);
        assertEquals("王师傅", text(pop, R.id.pop_text_name));
        assertEquals("距离：.5公里", text(pop, R.id.pop_text_dis));
        assertEquals(4.5f, ((RatingBar) pop.findViewById(R.id.pop_rat)).getRating(), 0);
        // Clicking the pop-up opens that provider's details.
        pop.performClick();
        ServiceInfoActivity info = next(home, ServiceInfoActivity.class);
        ViewGroup reviews = info.findViewById(R.id.si_content_rootview);
        // Reviews arrive by a separate request and are added as child views, so the test waits for
        // both.
        Host.waitFor(() -> reviews.getChildCount() == 2);
        assertEquals("准时上门", text(reviews.getChildAt(0), R.id.content_msg));
        // Type icons follow the provider's type ids: "1,3" shows icons 1 and 3 and hides the
        // others.
        assertEquals(View.VISIBLE, info.findViewById(R.id.si_ico1).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.si_ico3).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.si_ico2).getVisibility());
        assertEquals("十年家电维修经验", text(info, R.id.si_des_text));
        assertEquals("13900000001", text(info, R.id.si_tel_text));
        assertEquals("北京市东城区王府井大街88号", text(info, R.id.si_addr_text));
        info.findViewById(R.id.si_tel_layout).performClick();
        Intent call = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000001", call.getDataString());
        // The address opens the map in mode "1", with the coordinates passed as strings.
        info.findViewById(R.id.si_addr_layout).performClick();
        Intent at = shadowOf(info).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), at.getComponent().getClassName());
        assertEquals("1", at.getStringExtra("type"));
        assertEquals(39.916, Double.parseDouble(at.getStringExtra("lat")), 1e-9);
        info.findViewById(R.id.si_sendmsg_layout).performClick();
        // The message screen receives the provider's id, "3", as toId.
        assertEquals("3", next(info, SendMsgActivity.class).getIntent().getStringExtra("toId"));

        home.findViewById(R.id.isSwitchPage).performClick();
        ((XListView) home.findViewById(R.id.xListView1)).performItemClick(null, 4, 0);   // 孙师傅
        ServiceInfoActivity byRow = next(home, ServiceInfoActivity.class);
        assertEquals("孙师傅", text(byRow, R.id.si_name_text));
        // An empty description is replaced by a fixed text.
        assertEquals("该服务商还没有简介", text(byRow, R.id.si_des_text));
        assertEquals(View.VISIBLE, byRow.findViewById(R.id.si_ico5).getVisibility());
        // The details screen prints the distance after an ASCII colon, while the marker pop-up
        // uses the full-width one.
        assertTrue(text(byRow, R.id.si_dis_text).startsWith("距离:5."));
    }

    @Test
    public void mapTypeOneCentresOnTheProvidersPointWithAMarker() {
        MainUIActivity home = home();
        home.findViewById(R.id.isSwitchPage).performClick();
        ((XListView) home.findViewById(R.id.xListView1)).performItemClick(null, 2, 0);   // 赵师傅
        ServiceInfoActivity info = next(home, ServiceInfoActivity.class);
        info.findViewById(R.id.si_addr_layout).performClick();
        MapActivity map = next(info, MapActivity.class);
        MapView view = map.findViewById(R.id.bmapView);
        // Mode "1" centres the map on the provider's own point, 39.9, 116.418, and not on the
        // device.
        assertEquals(39.9, view.getMap().getMapStatus().target.latitude, 1e-9);
        assertEquals(116.418, view.getMap().getMapStatus().target.longitude, 1e-9);
        assertEquals(1, markers(map).size());
        assertEquals(R.drawable.icon_gcoding, icon(markers(map).get(0)));
    }

    @Test
    public void theAdCoversTheHomeForItsTimeAndOpensTheWebPage() {
        // The ad's visible time is measured with the app clock, which only Host.advance moves.
        MainUIActivity home = home();
        View ad = home.findViewById(R.id.ad_layout);
        Host.waitFor(() -> ad.getVisibility() == View.VISIBLE);
        // The ad is shown only after its image has been downloaded and set as the background.
        assertTrue(ad.getBackground() instanceof BitmapDrawable);
        ad.performClick();
        next(home, WebActivity.class);
        // 4900 ms in the ad is still up and 200 ms later it is gone, so the hide fires between 4.9
        // and 5.1 s.
        Host.advance(4900);
        assertEquals(View.VISIBLE, ad.getVisibility());
        Host.advance(200);
        assertEquals(View.GONE, ad.getVisibility());

        MainUIActivity again = home();
        View ad2 = again.findViewById(R.id.ad_layout);
        Host.waitFor(() -> ad2.getVisibility() == View.VISIBLE);
        // The close button hides the ad at once, without the timer.
        again.findViewById(R.id.ad_close_btn).performClick();
        assertEquals(View.GONE, ad2.getVisibility());
    }

    @Test
    public void onWifiANewerVideoIsStoredAndPlayed() {
        // Wifi is switched on before the home is built, because the video check runs while the
        // home starts.
        wifi();
        MainUIActivity home = home();
        String url = Host.server.url() + "files/ad.mp4";
        // MyApp.vcount is "0" after Host.start, so the server's video counts as newer and the home
        // opens the video screen.
        VideoActivity video = next(home, VideoActivity.class);
        // The count stored in the database is what later launches compare against.
        assertEquals("1", storedVideoCount());
        VideoView v = video.findViewById(R.id.surfaceView1);
        assertEquals(url, shadowOf(v).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(v).getCurrentVideoState());
        // Completing playback finishes the screen.
        shadowOf(v).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
        // A second instance is built from the same intent to check the close button on its own.
        VideoActivity again = Robolectric.buildActivity(VideoActivity.class, video.getIntent()).setup().get();
        again.findViewById(R.id.video_close).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void theLinkOpensTheShopPage() {
        MainUIActivity home = home();
        // The link opens the web screen on a fixed shop URL.
        home.findViewById(R.id.main_link).performClick();
        WebView view = next(home, WebActivity.class).findViewById(R.id.webView1);
        assertEquals("http://shop.example/gouwu/wishmb/home.shtml?id=313", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        MainUIActivity home = home();
        // The first back only shows a toast; the second comes with no clock advance, so it lands
        // inside the window and finishes the home.
        back(home);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        back(home);
        assertTrue(home.isFinishing());
    }

    // Rules and error paths.

    @Test
    public void anEmptyPageRollsBackSoTheSamePageIsAskedAgain() throws Exception {
        MainUIActivity home = home();
        XListView list = home.findViewById(R.id.xListView1);
        // The seed gives one page of 4 rows.
        assertEquals(4, rows(list).getCount());
        // Page 2 comes back empty here, so the page counter is moved back and the next load asks
        // page 2 again.
        home.findViewById(R.id.map_load_layout).performClick();
        Host.waitFor(() -> NO_MORE.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, markers(home).size());
        addFarProviders(10);
        // Page 2 now holds providers 11 to 14, so 4 + 4 = 8 rows; had the counter stayed at 3, the
        // answer would be empty.
        home.findViewById(R.id.map_load_layout).performClick();
        Host.waitFor(() -> rows(list).getCount() == 8);
        // The markers are redrawn for the whole list: the last one opens the last row's provider.
        List<ImageView> m = markers(home);
        assertEquals(8, m.size());
        // Marker 7 matches row 7, which holds the farthest of the providers added, the one at
        // 116.6.
        m.get(7).performClick();
        assertEquals("远师傅10", text(home.findViewById(R.id.pop_layout), R.id.pop_text_name));
    }

    @Test
    public void aTypeNoProviderOffersLeavesNoRowsAndNoMarkers() {
        MainUIActivity home = home();
        home.findViewById(R.id.sel_type).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        SelectPopupWindow pick = Robolectric.buildActivity(SelectPopupWindow.class, open).setup().get();
        // The type behind this image is offered by none of the providers, so the filtered load
        // comes back empty.
        pick.findViewById(R.id.imageView8).performClick();
        pick.findViewById(R.id.imageView10).performClick();
        shadowOf(home).receiveResult(open, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        Host.waitFor(() -> NO_MORE.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows((XListView) home.findViewById(R.id.xListView1)).getCount());
        assertEquals(0, markers(home).size());
    }

    @Test
    public void aProviderWithoutAPositionGetsARowButNoMarker() throws Exception {
        // This provider has null coordinates and type "3", and its distance sorts after the four
        // seed providers.
        Host.server.addUser(provider(200, "无址师傅", null, "3"));
        MainUIActivity home = home();
        XListView list = home.findViewById(R.id.xListView1);
        Host.waitFor(() -> rows(list).getCount() == 5);
        // It gets a row but no marker, because there is no point to place one at.
        assertEquals(4, markers(home).size());
        View row = rows(list).getView(4, null, list);
        assertEquals("无址师傅", text(row, R.id.list_service_name));
        assertEquals("", text(row, R.id.list_service_dis));
        // A recycled row must clear the distance text, or it would keep ".5" from the row it
        // showed before.
        View reused = rows(list).getView(4, rows(list).getView(0, null, list), list);   // scrolled: it showed 王师傅
        assertEquals("", text(reused, R.id.list_service_dis));
        // Position 5, past the header, is the fifth row: the provider without a position.
        list.performItemClick(null, 5, 0);
        ServiceInfoActivity info = next(home, ServiceInfoActivity.class);
        assertEquals("", text(info, R.id.si_dis_text));
        info.findViewById(R.id.si_addr_layout).performClick();
        // With no coordinates the map opens but adds no marker.
        assertEquals(0, markers(next(info, MapActivity.class)).size());
    }

    @Test
    public void aRowScrolledBeforeItsAvatarCameKeepsTheAvatarOfTheProviderItShows() throws Exception {
        // The nearest provider gets a 480 px wide avatar, while the seed rows use a 96 px one.
        Host.server.addUser(provider(200, "近师傅", new double[] {39.915, 116.404}, "3").put("userAvatar", "files/ad1.png"));
        MainUIActivity home = home();
        XListView list = home.findViewById(R.id.xListView1);
        View wang = rows(list).getView(1, null, list);
        Host.waitFor(() -> { Host.advance(100); return width(wang) == 96; });   // Volley batches images 100 ms
        // This row asks for the 480 px avatar, which has not arrived yet.
        View row = rows(list).getView(0, null, list);   // 近师傅's avatar is on its way
        rows(list).getView(1, row, list);               // scrolled: the row shows 王师傅, from the cache
        View again = rows(list).getView(0, null, list);
        Host.waitFor(() -> { Host.advance(100); return width(again) == 480; });
        // The late 480 px answer must not overwrite the recycled row, which now shows a provider
        // with a 96 px avatar.
        assertEquals(96, width(row));
    }

    @Test
    public void aProviderWithNoTypesOpensByRowAndByIdWithNoTypeIcons() throws Exception {
        // An empty type list must neither hide this provider nor break the details screen.
        Host.server.addUser(provider(201, "新师傅", new double[] {39.915, 116.404}, ""));
        MainUIActivity home = home();
        home.findViewById(R.id.isSwitchPage).performClick();
        ((XListView) home.findViewById(R.id.xListView1)).performItemClick(null, 1, 0);   // 新师傅, the nearest
        assertEquals("新师傅", text(next(home, ServiceInfoActivity.class), R.id.si_name_text));
        // Opening by id alone makes the details screen fetch the provider itself.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ServiceInfoActivity.class).putExtra("id", "201");
        ServiceInfoActivity byId = Robolectric.buildActivity(ServiceInfoActivity.class, i).setup().get();
        Host.waitFor(() -> "新师傅".equals(text(byId, R.id.si_name_text)));
        // settle lets the answers still in flight arrive, so that no late icon change is missed.
        Host.settle();
        assertEquals(View.GONE, byId.findViewById(R.id.si_ico1).getVisibility());
    }

    @Test
    public void detailsByIdWithTheServerDownSayNetworkError() {
        // The "tel" extra travels with the id on this path.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ServiceInfoActivity.class).putExtra("id", "3").putExtra("tel", "1");
        // Stopping the server before the screen is built makes the id request fail.
        Host.stop();
        ServiceInfoActivity info = Robolectric.buildActivity(ServiceInfoActivity.class, i).setup().get();
        Host.waitFor(() -> "网络错误，请重试".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the loading dialog has been dismissed and the name stays empty.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", text(info, R.id.si_name_text));
    }

    @Test
    public void noVideoOffWifiOrWhenNotNewer() {
        // Without wifi the home starts nothing.
        assertNull(shadowOf(home()).getNextStartedActivity());
        wifi();
        // A stored count equal to the server's, "1", means the video is not newer.
        MyApp.vcount = "1";
        assertNull(shadowOf(home()).getNextStartedActivity());
    }

    @Test
    public void aBackAfterTwoSecondsAsksAgain() {
        MainUIActivity home = home();
        back(home);
        // 2100 ms passes the two-second window, so the next back counts as a first press.
        Host.advance(2100);
        // The toast is reset so that the assertion sees a fresh toast and not the first one.
        ShadowToast.reset();
        back(home);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
    }

    /** The home as the splash opens it (extra "init": the api/init/get.do answer), near the seed providers. */
    private static MainUIActivity home() {
        // The device sits near the seed providers, and the city comes out as the one the filter
        // shows.
        Host.place(39.915, 116.404, "北京市东城区东长安街1号", "北京市");
        String init;
        // The init answer is fetched directly from the server, because the splash that would pass
        // it on is not run here.
        try (InputStream in = new URL(Host.server.url() + "api/init/get.do").openStream()) {
            init = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        MainUIActivity home = Robolectric.buildActivity(MainUIActivity.class, new Intent().putExtra("init", init)).setup().get();
        // Waiting for a marker means the first page has arrived and been drawn.
        Host.waitFor(() -> markers(home).size() > 0);
        return home;
    }

    /** Starts the activity that from started last, which must be of class c. */
    private static <T extends Activity> T next(Activity from, Class<T> c) {
        // Each call takes the next recorded intent, so a test reads them in the order they were
        // started.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Provider i gets id 100+i, lng 116.5+0.01·i and type 1+i%9; for i=9 that is type 1 and for
     * i=10 type 2.
     */
    private static void addFarProviders(int n) throws Exception {
        for (int i = 1; i <= n; i++)
            Host.server.addUser(provider(100 + i, "远师傅" + i, new double[] {39.915, 116.5 + i * 0.01}, String.valueOf(1 + i % 9)));
    }

    /**
     * org.json accepts the single quotes and bare keys; %1$d repeats the id in the account, phone
     * and address, so id 101 gives account 139100000101.
     */
    private static JSONObject provider(int id, String name, double[] at, String types) throws Exception {
        return new JSONObject(String.format("{id:%d,account:'139100000%1$d',password:'123456',userType:'2',uname:'%s',"
                + "utelPhone:'139100000%1$d',userAvatar:'files/avatar.png',alipay:'',balance:0,addr:'北京市朝阳区%1$d号',regStatus:'0',"
                + "lat:%s,lng:%s,score:null,serviceTypeIds:'%s',fwsDesc:'',regCity:'北京市'}",
                id, name, at == null ? "null" : at[0], at == null ? "null" : at[1], types));
    }

    /** Markers are the ImageViews the map stand-in adds as its children. */
    private static List<ImageView> markers(Activity a) {
        // Children that are not ImageViews, such as the pop-up, are skipped, and the order is the
        // map's child order.
        MapView map = a.findViewById(R.id.bmapView);
        List<ImageView> out = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++)
            if (map.getChildAt(i) instanceof ImageView) out.add((ImageView) map.getChildAt(i));
        return out;
    }

    private static ListAdapter rows(XListView list) {
        // Unwrapping drops the header and footer, so positions here are provider indexes.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static void back(Activity a) {
        // Both down and up are sent, so the activity sees a complete key press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static void wifi() {
        Context app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static String storedVideoCount() {
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor c = db.rawQuery("select vcount from advs where id=?", new String[] {"1"})) {
            // Null when the ads table has no row with id 1.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    private static int width(View row) {
        // The bitmap width tells the two avatars apart: 96 px for the seed file and 480 px for the
        // larger one.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.list_service_circularImage1)).getDrawable()).getBitmap().getWidth();
    }

    /**
     * The shadow records the resource the drawable was created from, so icons can be compared by
     * resource id.
     */
    private static int icon(ImageView v) { return shadowOf(v.getDrawable()).getCreatedFromResId(); }

    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
}
