package com.zalderia.ezj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.baidu.location.LocationClient;
import com.zalderia.ezj.ui.fragment.MainUIActivity;
import com.zalderia.ezj.utils.MyApp;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.AppServer;
import stubserver.Billing;

/**
 * The host's part for tests and the start: the server stand-in on loopback with the app pointed at
 * it, the device's position, and the main looper that Volley answers on.
 */
public final class Host {
    public static AppServer server;

    /** Starts a fresh server and puts MyApp's shared state back to a new process's defaults. */
    public static AppServer start() {
        server = AppServer.start();
        MyApp.serverUrl = server.url();
        MyApp.locData = null;
        MyApp.Address = "无法定位";
        MyApp.cityName = "";
        MyApp.sver = "";
        MyApp.LoginStatus = "0";
        MyApp.UserID = "0";
        MyApp.UserType = "1";
        MyApp.User = "";
        MyApp.UserTel = "";
        MyApp.UserName = "";
        MyApp.UserAvatar = "";
        MyApp.UserJson = null;
        MyApp.balance = "0";
        MyApp.alipay = "";
        MyApp.sound = "1";
        MyApp.AutoLogin = false;
        MyApp.vcount = "0";
        MainUIActivity.isLoad = true;
        Billing.setPaid(false);
        return server;
    }

    public static void stop() {
        if (server != null) server.stop();
    }

    /** The device's position: a last known fix and what the geocoder answers for it. */
    public static void place(double lat, double lng, String addr, String city) {
        Application app = RuntimeEnvironment.getApplication();
        Address a = new Address(Locale.CHINA);
        a.setAddressLine(0, addr);
        a.setLocality(city);
        shadowOf(LocationClient.getGeocoder(app)).setFromLocation(Arrays.asList(a));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10f);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** Runs the main looper until the condition holds (answers from the server arrive there). */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Lets the server's answers in flight arrive, with no condition to wait for. */
    public static void settle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Live Volley network threads: the app's one request queue keeps a fixed number of them. */
    public static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof com.android.volley.NetworkDispatcher && t.isAlive()).count();
    }

    /** Moves the app's clock (Handler delays, animations) on by ms. */
    public static void advance(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
