/*
 * A custom Application that holds the app's session state in static fields and owns one lazily
 * created Volley request queue. The static fields are process-wide: any class reads and writes
 * them directly, and they return to the values below whenever the process restarts. Flags and
 * counts such as LoginStatus, sound and vcount are strings, matching the text columns of the local
 * database.
 */
package com.zalderia.ezj.utils;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import com.baidu.mapapi.map.MyLocationData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyApp extends Application {
    public static String TAG = "Loc myGlobal";        
    public static String serverUrl = "http://203.0.113.13/" ;    
    public static MyLocationData locData = null;
    public static String Address = "无法定位";
    public static String cityName = "";
    public static String ver = "E-APP-9";   
    public static String sver = "";   
    public static String LoginStatus = "0";
    public static String UserID = "0";
    public static String UserType = "1";
    public static String User = "";//用户账号
    public static String UserTel="";
    public static String UserName = "";
    public static String UserAvatar = "";
    public static JSONObject UserJson ;
    public static String balance="0";
    public static String alipay = "";
    public static String sound = "1";//1打开 0关闭
    public static boolean AutoLogin = false; //是否自动登录
    public static String vcount = "0";
    public static Map<String, String> UserMap;
    private List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
    private RequestQueue queue;

    /** The app's one request queue: every screen and adapter sends through it and its threads. */
    public static RequestQueue getQueue(Context context) {
        // The cast needs this class to be the manifest's application class, or it throws
        // ClassCastException. Using the application object rather than the passed Context ties the
        // queue to the process, not to an activity.
        MyApp app = (MyApp) context.getApplicationContext();
        if (app.queue == null) app.queue = Volley.newRequestQueue(app);
        return app.queue;
    }
	@Override        
	public void onCreate() {        
		super.onCreate();    
	} 
}
