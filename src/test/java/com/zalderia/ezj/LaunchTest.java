/*
 * Robolectric tests cover the splash screen, the home frame and the image loader, each with a
 * fresh server and reset MyApp state from Host. Splash tests first arrange the database or the
 * network, then move the app clock in 500 ms steps until the splash finishes, and check the init
 * answer it hands to the home. Loader tests call ImageLoader directly on bare ImageViews.
 */
package com.zalderia.ezj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalderia.ezj.ui.fragment.MainUIActivity;
import com.zalderia.ezj.utils.DatabaseHelper;
import com.zalderia.ezj.utils.ImageLoader;
import com.zalderia.ezj.utils.MyApp;
import com.zalderia.ezj.welcome.MainActivity;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The splash, the home frame and the image loader. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before public void setUp() { Host.start(); }
    @After public void tearDown() { Host.stop(); }

    @Test
    public void launchRestoresSessionAndOpensHomeWithInit() {
        Context app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        ContentValues u = new ContentValues();
        u.put("UserID", "1"); u.put("UserType", "1"); u.put("UserName", "张三"); u.put("User", "13800000001");
        u.put("UserAvatar", ""); u.put("alipay", ""); u.put("UserTel", "13800000001"); u.put("UserJson", "{\"account\":\"13800000001\"}");
        db.update("userinfo", u, "id=?", new String[]{"1"});
        ContentValues s = new ContentValues(); s.put("status", "1");
        db.update("LoginStatus", s, "id=?", new String[]{"1"});
        ContentValues snd = new ContentValues(); snd.put("status", "0");
        db.update("sound", snd, "id=?", new String[]{"1"});
        db.close();

        MainActivity splash = Robolectric.setupActivity(MainActivity.class);
        // These values are already set right after setup, so the session is restored
        // synchronously.
        assertEquals("1", MyApp.LoginStatus);
        assertEquals("张三", MyApp.UserName);
        assertEquals("0", MyApp.sound);
        assertTrue(MyApp.AutoLogin);
        // Each round moves the clock on by 500 ms and runs the looper, until the splash's delay
        // has passed.
        Host.waitFor(() -> { Host.advance(500); return splash.isFinishing(); });
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainUIActivity.class.getName(), next.getComponent().getClassName());
        // The home receives the init answer as text; "videoAddr" shows it is the full answer.
        assertTrue(next.getStringExtra("init").contains("videoAddr"));
    }

    @Test
    public void noNetworkShowsTheSettingsDialog() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        // Clearing the active network and stopping the server make both the network check and the
        // init request fail.
        shadowOf(cm).setActiveNetworkInfo(null);
        Host.stop(); // with no network the init request fails
        ActivityController<MainActivity> splash = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertEquals("没有可用的网络", shadowOf(d).getTitle().toString());
        Host.waitFor(() -> "网络错误，请重试".equals(ShadowToast.getTextOfLatestToast()));
        // The user turns the network on in the settings and comes back: the init is asked again.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A fresh server is started before resume, since the retry goes out on resume.
        Host.start();
        shadowOf(cm).setActiveNetworkInfo(up);
        // Pause then resume copies a return from the settings screen.
        splash.pause().resume();
        Host.waitFor(() -> { Host.advance(500); return splash.get().isFinishing(); });
        assertTrue(shadowOf(splash.get()).getNextStartedActivity().getStringExtra("init").contains("videoAddr"));
    }

    @Test
    public void anAnswerThatIsNotJsonKeepsTheSplash() throws Exception {
        // A bare server on a free loopback port answers every path with HTML, so the init answer
        // cannot be parsed.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", ex -> { byte[] b = "<html>oops</html>".getBytes(); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
        bad.start();
        try {
            MyApp.serverUrl = "http://127.0.0.1:" + bad.getAddress().getPort() + "/";
            MainActivity splash = Robolectric.setupActivity(MainActivity.class);
            Host.waitFor(() -> "数据错误，请重试".equals(ShadowToast.getTextOfLatestToast()));
            // Even 5 s later the splash is still open and has started nothing: a data error stops
            // the launch.
            Host.advance(5000);
            assertFalse(splash.isFinishing());
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            bad.stop(0);
        }
    }

    @Test
    public void homeOpensBothMenusAndFollowsTheLocation() {
        Host.place(39.915, 116.404, "北京市东城区东长安街1号", "北京市");
        // The smallest init the home accepts is an empty data object.
        MainUIActivity home = Robolectric.buildActivity(MainUIActivity.class, new Intent().putExtra("init", "{\"data\":{}}")).setup().get();
        // Both menus live in the window: their fragments' views resolve from the activity.
        assertNotNull(home.findViewById(R.id.p_name_text));
        assertNotNull(home.findViewById(R.id.main_right_fragment));
        // The left title button opens the sliding menu, and with nobody logged in it shows the
        // logged-out label.
        home.findViewById(R.id.ivTitleBtnLeft).performClick();
        assertTrue(home.getSlidingMenu().isMenuShowing());
        assertEquals("未登录", ((TextView) home.findViewById(R.id.p_name_text)).getText().toString());
        // The location and geocoder answers arrive later on the looper; settle waits for them
        // before MyApp is read.
        Host.settle();
        assertEquals("北京市东城区东长安街1号", MyApp.Address);
        assertEquals("北京市", MyApp.cityName);
        assertEquals(39.915, MyApp.locData.latitude, 1e-9);
        assertEquals("北京市东城区东长安街1号", ((TextView) home.findViewById(R.id.main_service_loc_text)).getText().toString());
    }

    @Test
    public void imageLoaderDownloadsOnceThenServesFromCache() {
        Context app = RuntimeEnvironment.getApplication();
        ImageLoader loader = new ImageLoader();
        // The first load goes to the network and fills the cache.
        String url = MyApp.serverUrl + "files/ad1.png";
        ImageView first = new ImageView(app);
        loader.loadImage(url, first);
        Host.waitFor(() -> first.getDrawable() != null);
        assertNotNull(loader.getBitmapFromCache(url));
        String ad2 = MyApp.serverUrl + "files/ad2.png";
        // The ad2 request is still open when the view is reset to ad1; the later request must win,
        // so ad2 arriving must not replace ad1.
        loader.loadImage(ad2, first);   // the view is reused for ad2, then back to ad1 before ad2 comes
        loader.loadImage(url, first);
        Host.waitFor(() -> loader.getBitmapFromCache(ad2) != null);
        assertSame(loader.getBitmapFromCache(url), ((BitmapDrawable) first.getDrawable()).getBitmap());
        // With the server stopped, only the cache can serve this load.
        Host.stop();
        ImageView second = new ImageView(app);
        loader.loadImage(url, second);
        // The same Bitmap instance, with no wait, shows the load is answered from memory at once.
        assertSame(((BitmapDrawable) first.getDrawable()).getBitmap(), ((BitmapDrawable) second.getDrawable()).getBitmap());
    }

    @Test
    public void imageUrlsThatAreNoUriLeaveTheLoaderWorking() {
        Context app = RuntimeEnvironment.getApplication();
        ImageLoader loader = new ImageLoader();
        for (int i = 0; i < 50; i++)   // as many as it downloads at once
            loader.loadImage(MyApp.serverUrl + "files/my avatar.png", new ImageView(app));
        ImageView view = new ImageView(app);
        loader.loadImage(MyApp.serverUrl + "files/ad1.png", view);
        // The valid image still loads, so the failed ones did not keep the loader's download slots
        // busy.
        Host.waitFor(() -> view.getDrawable() != null);
    }
}
