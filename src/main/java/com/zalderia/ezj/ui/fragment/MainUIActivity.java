/*
 * Runs the app's main screen: a two-sided sliding menu around a centre view that, depending on
 * MyApp.UserType, shows either a Baidu map with a paged provider list or a paged demand list.
 * onCreate reads settings from the "init" extra, picks the layout and starts location updates. The
 * first fix stores lat/lng and loads page 1 through getListService or getUserdemand. Both loaders
 * send JSON through the shared Volley queue, append rows to mSlist or mdlistItems, and share one
 * page counter. List gestures, buttons and the filter picker's result in onActivityResult move
 * that counter and reuse the chosen filter kept in sel.
 */
package com.zalderia.ezj.ui.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapClickListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.zalderia.ezj.PostDemandActivity;
import com.zalderia.ezj.R;
import com.zalderia.ezj.ServiceDemandInfoActivity;
import com.zalderia.ezj.ServiceInfoActivity;
import com.zalderia.ezj.VideoActivity;
import com.zalderia.ezj.WebActivity;
import com.zalderia.ezj.adapter.MianDemandAdapter;
import com.zalderia.ezj.adapter.ServiceListAdapter;
import com.zalderia.ezj.ui.LoginActivity;
import com.zalderia.ezj.ui.mainframe.BaseSlidingFragmentActivity;
import com.zalderia.ezj.ui.mainframe.SlidingMenu;
import com.zalderia.ezj.utils.CircularImage;
import com.zalderia.ezj.utils.DatabaseHelper;
import com.zalderia.ezj.utils.LocationUtils;
import com.zalderia.ezj.utils.LocationUtils.LocationListener;
import com.zalderia.ezj.utils.MyApp;
import com.zalderia.ezj.utils.SelectPopupWindow;
import com.zalderia.ezj.utils.Tools;
import com.zalderia.ezj.utils.XListView;
import com.zalderia.ezj.utils.XListView.IXListViewListener;
import com.zalderia.ezj.utils.photo.CropHelper;
import com.zalderia.ezj.utils.photo.OSUtils;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the title bar's left and filter buttons and both locate buttons
 * share the single onClick switch below.
 */
public class MainUIActivity extends BaseSlidingFragmentActivity implements
        OnClickListener {
    /**
     * Set by initSlidingMenu, which onCreate runs before initView, because initView adds the
     * right-hand menu to this object.
     */
    protected SlidingMenu mSlidingMenu;
    /**
     * Screen width in pixels, filled in initView and used by mapChange to size the map layout.
     */
    private int mScreenWidth;
    private ToggleButton mPageSwitchButton;
    /**
     * Holds two children; initView shows child 0 and switchChange moves between them.
     */
    private ViewSwitcher mSwitcher;
    private ImageButton locButton;
    // 定位相关
    private LocationMode mCurrentMode;
    BitmapDescriptor mCurrentMarker;
    MapView mMapView;
    BaiduMap mBaiduMap;
    private LinearLayout adLayout;
    private LinearLayout mapLayout;
    private LinearLayout serviceLayout;
    private LinearLayout serviceADLayout;
    private ImageView mMapmaskiamge;
    private ImageView selType;
    private ImageView postImageView;
    private ImageView serviceButton;
    private ImageView servicerefImageView;
    private Button refButton;
    private Button postButton;
    private XListView userXlist;
    private XListView serviceXlist;
    private TextView serviceLocTextView;
    private CircularImage circularImage;
    /**
     * True for two seconds after a first Back press; onKeyDown lets a second press in that window
     * through.
     */
    private boolean isExit = false;
    /**
     * adPath, adLink and adShowTime come from the "advs" entry with pos 1 in the "init" extra, and
     * the sad fields below from pos 2. Each stays null when no such entry arrives, and then its ad
     * is never requested.
     */
    private String adPath;
    private String adLink;
    private String adShowTime;
    private String sadPath;
    private String sadLink;
    private String sadShowTime;
    /**
     * Whole response of api/st/get.do as a JSON string, handed to SelectPopupWindow and
     * PostDemandActivity; null until that response arrives.
     */
    private String listType;
    /**
     * Defaults used when the "init" extra is missing or fails to parse; videoCount starts as "0"
     * so the Integer.valueOf comparison in onCreate still has a number to read.
     */
    private String videoAddr = "";
    private String videoCount = "0";
    private LocationUtils mLocationUtils;
    /**
     * isFirstLoc makes the next location fix store lat/lng, recentre the map and possibly reload a
     * list; the locate buttons set it back to true. isFirstGet limits the automatic provider-list
     * load for user type "1" to one time.
     */
    boolean isFirstLoc = true;
    boolean isFirstGet = true;
    /**
     * Static flag cleared just before screens whose result refreshes the demand list are opened;
     * onResume checks it and sets it back to true.
     */
    public static boolean isLoad = true;
    /**
     * Provider rows, one string map per item of api/user/list.do. A row's index here is the marker
     * id that initOverlay stores and MarkClick reads back, so the order must not change while
     * markers are shown.
     */
    private List<Map<String, String>> mSlist = new ArrayList<Map<String, String>>();
    /**
     * Demand rows from api/order/list.do; the index of a row is sent to ServiceDemandInfoActivity
     * as "point" and can come back to remove it.
     */
    private List<Map<String, String>> mdlistItems = new ArrayList<Map<String, String>>();
    private RequestQueue mQueue;
    private ServiceListAdapter serviceAdapter;
    private MianDemandAdapter Dadapter;
    /**
     * Guards every mBaiduMap call in the location callbacks; it is false for user type "2", whose
     * map is never set up.
     */
    private boolean isMap = true;
    /**
     * Set only on a fix handled while isFirstLoc is true and sent as currLat/currLng, so requests
     * made before the first fix send 0.0.
     */
    double lat;
    double lng;
    /**
     * One-based page number shared by both loaders. Load-more raises it before the request, and an
     * empty or failed answer lowers it again. Example: page 2 is shown, a scroll asks for 3, the
     * answer is empty, page returns to 2 and the next scroll asks for 3 again.
     */
    private int page=1;
    /**
     * Current service-type filter; "0" means none. It changes only when the picker returns a "sel"
     * extra.
     */
    private String sel="0";

    /**
     * Order matters here: the map SDK is initialized before the layout holding the MapView is
     * inflated, and the sliding menu exists before initView uses it. Location updates start only
     * after the UI and both adapters are in place, because the listener writes to them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SDKInitializer.initialize(getApplicationContext());
        super.onCreate(savedInstanceState);
        initSlidingMenu();
        setContentView(R.layout.main_center_layout);
        initView(savedInstanceState);
        mCurrentMode = LocationMode.NORMAL;


        // Started before any fix, so it sends whatever MyApp.cityName holds at this moment. Its
        // answer unhides the filter button and enables the post button.
        getListType();

        Intent intent = getIntent();
        // The extra is a JSON text whose "data" object carries the video and ad settings. The
        // first missing key throws JSONException, which ends parsing and leaves every later field
        // at its default. For example, with no "advs" array both ads stay unset and are never
        // loaded.
        if (intent.hasExtra("init")) {
            JSONObject mLoginObject;
            try {
                mLoginObject = (new JSONObject(intent.getStringExtra("init")))
                        .getJSONObject("data");
                videoAddr = mLoginObject.getString("videoAddr");
                videoCount = mLoginObject.getString("updateCount");
                MyApp.sver = mLoginObject.getString("versionNum");
                JSONArray jar = mLoginObject.getJSONArray("advs");
                // For each position only the last matching entry is kept, since a later entry with
                // pos 1 or 2 overwrites the earlier one; entries with any other pos are ignored.
                for (int i = 0; i < jar.length(); i++) {
                    JSONObject tmpObject = jar.getJSONObject(i);
                    if (tmpObject.getInt("pos") == 1) {
                        adLink = tmpObject.getString("url");
                        adPath = tmpObject.getString("filePath");
                        adShowTime = tmpObject.getString("showTime");
                    }
                    if (tmpObject.getInt("pos") == 2) {
                        sadLink = tmpObject.getString("url");
                        sadPath = tmpObject.getString("filePath");
                        sadShowTime = tmpObject.getString("showTime");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // User type "2" sees only the demand list. The map is never set up in this branch, so
        // isMap is cleared to keep the location callbacks from touching mBaiduMap. The first location
        // fix loads the demand list for this type; later resumes reload it.
        if (MyApp.UserType.equals("2")) {
            mSwitcher.setVisibility(View.GONE);
            serviceLayout.setVisibility(View.VISIBLE);
            isMap = false;
            if (MyApp.UserType.equals("2")&&sadLink!=null) {
                getsAdvs();
            }

        } else {
            mSwitcher.setVisibility(View.VISIBLE);
            serviceLayout.setVisibility(View.GONE);
            // Only type "1" gets the pos 1 ad; any other type that is not "2" sees the map without
            // an ad.
            if (MyApp.UserType.equals("1") && adLink != null)
                getAdvs();

            // 地图初始化
            mMapView = (MapView) findViewById(R.id.bmapView);
            mBaiduMap = mMapView.getMap();
            // A marker tap opens MarkClick's info window, and a tap on empty map hides whatever
            // info window is shown.
            mBaiduMap.setOnMarkerClickListener(new MarkClick());
            mBaiduMap.setOnMapClickListener(new OnMapClickListener() {

                @Override
                public boolean onMapPoiClick(MapPoi arg0) {
                    return false;
                }

                @Override
                public void onMapClick(LatLng arg0) {
                    mBaiduMap.hideInfoWindow();
                }
            });
            // 开启定位图层
            mBaiduMap.setMyLocationEnabled(true);
            mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                    mCurrentMode, true, mCurrentMarker));
            // The video plays only on Wi-Fi and only when the server's updateCount is higher than
            // MyApp.vcount. Example: updateCount "5" with vcount "3" writes 5 into row id 1 of the
            // advs table and opens VideoActivity; equal counts do nothing.
            if (Tools.isOpenWifi(getApplicationContext()))
                if (Integer.valueOf(videoCount) > Integer
                        .valueOf(MyApp.vcount)) {
                    DatabaseHelper mHelper = new DatabaseHelper(this);
                    SQLiteDatabase mSQLiteDatabase = mHelper
                            .getWritableDatabase();
                    ContentValues mContentValues = new ContentValues();
                    mContentValues.put("id", "1");
                    mContentValues.put("vcount", videoCount);
                    mSQLiteDatabase.update("advs", mContentValues, "id=?",
                            new String[] { "1" });
                    mHelper.close();
                    mSQLiteDatabase.close();
                    setAdsVideo(videoAddr);
                }
        }
        // Ignores fixes that are null or carry no address. Every accepted fix updates MyApp's
        // address, city and location data, and also the map's location dot when isMap is set.
        LocationListener locationListener = new LocationUtils.LocationListener() {

            @Override
            public void succeed(BDLocation location) {
                if(location!=null)
                if (location.getAddrStr() != null) {
                    System.out.println(location.getAddrStr());
                    MyLocationData locData = new MyLocationData.Builder()
                            .accuracy(location.getRadius()).direction(100)
                            .latitude(location.getLatitude())
                            .longitude(location.getLongitude()).build();
                    if (isMap)
                        mBaiduMap.setMyLocationData(locData);
                    MyApp.Address = location.getAddrStr();
                    MyApp.cityName = location.getCity();
                    MyApp.locData = new MyLocationData.Builder()
                            .accuracy(location.getRadius()).direction(100)
                            .latitude(location.getLatitude())
                            .longitude(location.getLongitude()).build();
                    System.out.println(isFirstLoc + "/" + isFirstGet);
                    // Only a fix handled while isFirstLoc is true moves lat/lng, recentres the map
                    // and writes the address into serviceLocTextView.
                    if (isFirstLoc) {
                        isFirstLoc = false;
                        lat = location.getLatitude();
                        lng = location.getLongitude();

                        if (isMap) {
                            // 指定地图级显示当前位置
                            LatLng ll = new LatLng(location.getLatitude(),
                                    location.getLongitude());

                            MapStatusUpdate u = MapStatusUpdateFactory
                                    .newLatLng(ll);
                            System.out.println("111111");

                            mBaiduMap.animateMapStatus(u);
                        }
                        serviceLocTextView.setText(location.getAddrStr());

                        // Type "1" clears isFirstGet after its first load, so a later locate press
                        // only recentres. Every other type leaves isFirstGet set, so each locate
                        // press reloads demand page 1 from the new position.
                        if (isFirstGet) {
                            if (MyApp.UserType.equals("1")) {
                                System.out.println(isFirstGet);
                                mSlist.clear();
                                serviceAdapter.notifyDataSetChanged();
                                // Markers of the old rows are removed before the reload, so
                                // indices stored in markers never point past the emptied mSlist.
                                mBaiduMap.clear();
                                page=1;
                                getListService(sel);
                                isFirstGet = false;
                            } else {
                                mdlistItems.clear();
                                Dadapter.notifyDataSetChanged();
                                page=1;
                                getUserdemand(sel);
                            }

                        }

                    } else {
                        // Later fixes leave lat/lng unchanged, so paging requests keep the
                        // position taken on the last first fix.
                        MyApp.Address = location.getAddrStr();
                        MyApp.cityName = location.getCity();
                        MyApp.locData = new MyLocationData.Builder()
                                .accuracy(location.getRadius()).direction(100)
                                .latitude(location.getLatitude())
                                .longitude(location.getLongitude()).build();
                    }
                }

            }

            @Override
            public void failed() {
                System.out.println("failed");
            }

            @Override
            public void detecting() {
                System.out.println("detecting");
            }

        };

        // Started only when not already running; the same listener keeps receiving every later
        // fix.
        mLocationUtils = new LocationUtils(getApplicationContext(), locationListener);
        if (!mLocationUtils.isStarted())
            mLocationUtils.startLocation();

    }

    /**
     * Posts page, pagesize 10, the current position and an optional type filter to
     * api/order/list.do, then appends the returned rows to mdlistItems. Callers clear the list
     * themselves for page 1. Code "0" with rows appends them; code "0" with no rows steps page
     * back and shows a toast. Any other code shows a toast and keeps page. A network error steps
     * page back.
     */
    private void getUserdemand(String type) {
        mQueue = MyApp.getQueue(getApplicationContext());
        String url = MyApp.serverUrl + "api/order/list.do";


        Map<String, String> map = new HashMap<String, String>();

        map.put("page",String.valueOf(page));
        map.put("pagesize", "10");
        map.put("currLng", String.valueOf(lng));
        map.put("currLat", String.valueOf(lat));
        // Unlike getListService, the filter key is left out entirely for "0"; any other value is
        // sent as serviceTypeId.
        if(!type.equals("0"))
            map.put("serviceTypeId", type);

        // Every value is a string, e.g.
        // {"page":"2","pagesize":"10","currLng":"0.0","currLat":"0.0"} before any fix.
        JSONObject jsonObject = new JSONObject(map);
        System.out.println(jsonObject);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        System.out.println(obj);

                        try {
                            if (obj.getString("code").equals("0")) {
                                JSONArray jsonArray = obj.getJSONArray("data");
                                if (jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject myjsonObject = jsonArray
                                                .getJSONObject(i);

                                        // A row missing any of these keys throws JSONException,
                                        // which ends parsing of this response at that row.
                                        Map<String, String> smap = new HashMap<String, String>();
                                        smap.put("id", myjsonObject.getString("id"));
                                        smap.put("status",myjsonObject.getString("status"));
                                        smap.put("addr",myjsonObject.getString("addr")); //地址
                                        smap.put("serviceTypeId",myjsonObject.getString("serviceTypeId"));
                                        smap.put("serviceTypeName",myjsonObject.getString("serviceTypeName"));
                                        smap.put("price",myjsonObject.getString("price"));
                                        smap.put("userId", myjsonObject.getString("userId"));
                                        smap.put("tel", myjsonObject.getString("tel"));
                                        smap.put("pubTime",myjsonObject.getString("pubTime"));
                                        smap.put("contactPerson",myjsonObject.getString("contactPerson"));
                                        smap.put("message",myjsonObject.getString("message"));
                                        smap.put("lat",myjsonObject.getString("lat"));
                                        smap.put("lng",myjsonObject.getString("lng"));
                                        smap.put("distance",myjsonObject.getString("distance"));

                                        mdlistItems.add(smap);
                                    }
                                    Dadapter.notifyDataSetChanged();
                                } else {
                                    page=page-1;
                                    Toast.makeText(getApplicationContext(),
                                            "没有更多的订单了", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        "没有获取到订单", Toast.LENGTH_SHORT).show();
                            }
                            // Ends both the pull-to-refresh and the load-more state, whichever
                            // started this request.
                            serviceXlist
                                    .refreshComplete();
                            serviceXlist.loadComplete();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.getMessage();
                        // Gives the page back so the next load-more asks for the same page again.
                        page=page-1;
                        serviceXlist.refreshComplete();
                        serviceXlist.loadComplete();
                    }

                });
        mQueue.add(jsonRequest);

    }

    /**
     * Opens VideoActivity with the address passed in as its "url" extra.
     */
    private void setAdsVideo(String v) {

        Intent intent = new Intent(this, VideoActivity.class);
        intent.putExtra("url", v);
        startActivity(intent);

    }

    /**
     * Posts the current MyApp.cityName to api/st/get.do. Any answer is stored as listType whatever
     * its code, and it unhides selType and enables postImageView. On an error both stay as
     * initView left them: hidden and disabled.
     */
    private void getListType() {
        mQueue = MyApp.getQueue(this);
        String url = MyApp.serverUrl + "api/st/get.do";
        Map<String, String> map = new HashMap<String, String>();

        map.put("cityName",MyApp.cityName);
        System.out.println("cityName:"+MyApp.cityName);


        JSONObject jsonObject = new JSONObject(map);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {

                        listType = obj.toString();
                        selType.setVisibility(View.VISIBLE);
                        postImageView.setEnabled(true);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.getMessage();
                    }

                });
        mQueue.add(jsonRequest);

    }

    /**
     * Same paging rules as getUserdemand, but typeID is sent even when it is "0". Every answer
     * rebuilds all map markers from the whole accumulated mSlist.
     */
    private void getListService(String typeID) {
        // Unlike getUserdemand, typeID goes out as serviceTypeIds even when it is "0", and the
        // position is sent before the paging keys.
        mQueue = MyApp.getQueue(this);
        String url = MyApp.serverUrl + "api/user/list.do";

        Map<String, String> map = new HashMap<String, String>();

        map.put("currLat", String.valueOf(lat));
        map.put("currLng", String.valueOf(lng));

        map.put("page",String.valueOf(page));
        map.put("pagesize","10");
        map.put("serviceTypeIds", typeID);
        System.out.println(map);
        JSONObject jsonObject = new JSONObject(map);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        // Hides the loading indicator on success and on error alike.
                        Tools.hideLoading();

                        try {
                            if (obj.getString("code").equals("0")) {
                                JSONArray jsonArray = obj.getJSONArray("data");
                                if (jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject myjsonObject = jsonArray
                                                .getJSONObject(i);
                                        // Each provider row keeps these fields as strings;
                                        // MarkClick, initOverlay and ServiceInfoActivity read them
                                        // by these keys. A missing key throws JSONException and
                                        // ends parsing.
                                        Map<String, String> smap = new HashMap<String, String>();
                                        smap.put("id",
                                                myjsonObject.getString("id"));
                                        smap.put("uname",
                                                myjsonObject.getString("uname"));
                                        smap.put("score",
                                                myjsonObject.getString("score"));
                                        smap.put(
                                                "userType",
                                                myjsonObject
                                                        .getString("userType"));
                                        smap.put(
                                                "serviceTypeIds",
                                                myjsonObject
                                                        .getString("serviceTypeIds"));
                                        smap.put(
                                                "serviceTypeNames",
                                                myjsonObject
                                                        .getString("serviceTypeNames"));
                                        smap.put(
                                                "userAvatar",
                                                myjsonObject
                                                        .getString("userAvatar"));
                                        smap.put("lat",
                                                myjsonObject.getString("lat"));
                                        smap.put("lng",
                                                myjsonObject.getString("lng"));
                                        smap.put("addr",
                                                myjsonObject.getString("addr"));
                                        smap.put(
                                                "distance",
                                                myjsonObject
                                                        .getString("distance"));
                                        smap.put(
                                                "utelPhone",
                                                myjsonObject
                                                        .getString("utelPhone"));
                                        smap.put(
                                                "regCity",
                                                myjsonObject
                                                        .getString("regCity"));
                                        smap.put(
                                                "fwsDesc",
                                                myjsonObject
                                                        .getString("fwsDesc"));
                                        mSlist.add(smap);
                                    }
                                    System.out.println("getServiceLiset");
                                    serviceAdapter.notifyDataSetChanged();
                                    // Clears first, although initOverlay clears as well, then
                                    // redraws one marker for each usable row in the whole of
                                    // mSlist.
                                    mBaiduMap.clear();
                                    initOverlay();

                                } else {
                                    page=page-1;
                                    // A first page comes here with mSlist already cleared, so the
                                    // list and markers are redrawn from what mSlist still holds.
                                    serviceAdapter.notifyDataSetChanged();
                                    initOverlay();
                                    Toast.makeText(getApplicationContext(),
                                            "你的周边没有更多的服务商了", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                            // Reached for every parsed answer, including codes other than "0",
                            // which add no rows and show no toast here.
                            userXlist.loadComplete();
                            userXlist.refreshComplete();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.getMessage();
                        // A failed request gives back the page so the next load-more asks for it
                        // again.
                        Tools.hideLoading();
                        page=page-1;
                        userXlist.loadComplete();
                        userXlist.refreshComplete();
                    }

                });
        mQueue.add(jsonRequest);

    }

    /**
     * Redraws all provider markers from mSlist. It skips rows whose lat or lng was JSON null,
     * which arrive as the text "null", and rows whose serviceTypeIds is "null" or empty. With no
     * filter, a first character that is not a digit makes parseInt throw.
     */
    public void initOverlay() {
        mBaiduMap.clear();
        for (int j = 0; j < mSlist.size(); j++) {
            if (mSlist.get(j).get("lat").toString().equals("null")
                    || mSlist.get(j).get("lng").toString().equals("null"))
                continue;
            LatLng llText = new LatLng(Double.parseDouble(mSlist.get(j)
                    .get("lat").toString()),
                    Double.parseDouble(mSlist.get(j).get("lng").toString()));
            Bundle mBundle = new Bundle();
            // The row index goes into the marker so MarkClick can find the row again with
            // mSlist.get.
            mBundle.putInt("id", j);
            BitmapDescriptor bitmap = null;
            if (!mSlist.get(j).get("serviceTypeIds").toString().equals("null")
                    && !mSlist.get(j).get("serviceTypeIds").toString().isEmpty()) {

                int serviceTypeId;
                // With no filter (sel "0"), only the first character of serviceTypeIds picks the
                // icon: "3,7" gives lico3 and "12,3" gives lico1. With a filter set, every marker
                // gets the filter's icon. Only ids 1 to 9 have an icon here; any other gets no marker.
                if(sel.equals("0"))
                    serviceTypeId = Integer.parseInt(mSlist.get(j)
                        .get("serviceTypeIds").toString().substring(0, 1));
                else
                    serviceTypeId = Integer.parseInt(sel);

                switch (serviceTypeId) {
                    case 1:
                        bitmap = BitmapDescriptorFactory
                                .fromResource(R.drawable.lico1);
                        break;
                    case 2:
                        bitmap = BitmapDescriptorFactory
                                .fromResource(R.drawable.lico2);
                        break;
                    case 3:
                        bitmap = BitmapDescriptorFactory
                                .fromResource(R.drawable.lico3);
                        break;
                    case 4:
                        bitmap = BitmapDescriptorFactory
                                .fromResource(R.drawable.lico4);
                        break;
                    case 5:
                        bitmap = BitmapDescriptorFactory
                                .fromResource(R.drawable.lico5);
                        break;
                    case 6:
                        bitmap = BitmapDescriptorFactory
                                .fromResource(R.drawable.lico6);
                        break;
                    case 7:
                        bitmap = BitmapDescriptorFactory
                                .fromResource(R.drawable.lico7);
                        break;
                    case 8:
                        bitmap = BitmapDescriptorFactory
                                .fromResource(R.drawable.lico8);
                        break;
                    case 9:
                        bitmap = BitmapDescriptorFactory
                                .fromResource(R.drawable.lico9);
                        break;
                }

                if (bitmap == null) continue;
                // The anchor puts the point a tenth of the way in from the icon's left and at its
                // bottom edge onto the provider's position.
                OverlayOptions option = new MarkerOptions().anchor(0.1f, 1.0f)
                        .extraInfo(mBundle).position(llText).icon(bitmap);
                mBaiduMap.addOverlay(option);
                bitmap.recycle();
            }
        }
    }

    /**
     * MapView needs the activity's pause, resume and destroy calls forwarded; the null checks
     * cover a layout without the map view.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    protected void onResume() {
        // For user type "2", each resume reloads page 1 of the demand list. The exception is when
        // isLoad was cleared before opening the filter picker or a demand's detail screen, whose
        // result handler in onActivityResult does the refresh instead. isLoad is then set back so
        // the next resume reloads again. While a fix is awaited (isFirstLoc) that fix loads page 1.
        if (MyApp.UserType.equals("2")) {
            isMap = false;
            mPageSwitchButton.setVisibility(View.GONE);
            serviceButton.setVisibility(View.VISIBLE);
            mSwitcher.setVisibility(View.GONE);
            serviceLayout.setVisibility(View.VISIBLE);
            serviceXlist.setVisibility(View.VISIBLE);
            if(isLoad&&!isFirstLoc){
                mdlistItems.clear();
                Dadapter.notifyDataSetChanged();
                page=1;
                getUserdemand(sel);
            }

            isLoad = true;

        } else {
            // All other types get the map toggle and switcher back and hide the demand list and
            // its filter button.
            mPageSwitchButton.setVisibility(View.VISIBLE);
            serviceButton.setVisibility(View.GONE);
            mSwitcher.setVisibility(View.VISIBLE);
            serviceLayout.setVisibility(View.GONE);
            serviceXlist.setVisibility(View.GONE);
        }
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // The map view is destroyed after the activity's own teardown.
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    /**
     * Finds and wires every view; it is called after initSlidingMenu, so mSlidingMenu is set.
     * Buttons that need server data start hidden or disabled and are switched on by the request
     * callbacks.
     */
    private void initView(Bundle savedInstanceState) {
        serviceADLayout = (LinearLayout) findViewById(R.id.main_service_ads_layout);
        serviceADLayout.setVisibility(View.GONE);
        serviceADLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (sadLink != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://" + sadLink));
                    startActivity(intent);
                }

            }
        });
        // Hides the ad at once; the delayed hide posted by getsAdvs then has nothing left to do.
        ImageView sadClose = (ImageView) findViewById(R.id.main_service_ad_close);
        sadClose.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                serviceADLayout.setVisibility(View.GONE);
                System.out.println("sadclose");
            }
        });
        // 地址
        serviceLocTextView = (TextView) findViewById(R.id.main_service_loc_text);
        servicerefImageView = (ImageView) findViewById(R.id.main_service_ref_btn);
        // The address text, refresh image and locate button all go through this activity's
        // onClick, which starts a new location fix.
        serviceLocTextView.setOnClickListener(this);
        servicerefImageView.setOnClickListener(this);
        locButton = (ImageButton) findViewById(R.id.map_loc_btn);
        locButton.setOnClickListener(this);
        // 服务商界面
        serviceLayout = (LinearLayout) findViewById(R.id.service_view);
        // 获取屏幕宽度
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;
        // 设置右滑菜单

        mSlidingMenu.setSecondaryMenu(R.layout.main_right_layout);
        FragmentTransaction mFragementTransaction = getSupportFragmentManager()
                .beginTransaction();
        Fragment mFrag = new RightFragment();
        mFragementTransaction.replace(R.id.main_right_fragment, mFrag);
        mFragementTransaction.commit();
        ImageButton IcoLeft = (ImageButton) findViewById(R.id.ivTitleBtnLeft);
        IcoLeft.setOnClickListener(this);
        serviceButton = (ImageView) findViewById(R.id.ivTitleBtnSel);
        serviceButton.setVisibility(ImageButton.GONE);
        serviceButton.setOnClickListener(this);
        mSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher1);
        mSwitcher.setDisplayedChild(0);
        mPageSwitchButton = (ToggleButton) findViewById(R.id.isSwitchPage);
        // The toggle moves the switcher between its two children and shows or hides the provider
        // list with it.
        mPageSwitchButton.setOnCheckedChangeListener(new switchChange());

        // Looked up for every user type, so the lifecycle forwarding in onPause, onResume and
        // onDestroy reaches it even when the map is not wired up.
        mMapView = (MapView) findViewById(R.id.bmapView);
        ImageView linkImageView = (ImageView) findViewById(R.id.main_link);
        linkImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainUIActivity.this, WebActivity.class);
                startActivity(intent);
            }
        });

        // The picker opens with Type "0" and request code 2. In onActivityResult, result code 0
        // from that request reloads the provider list.
        selType = (ImageView) findViewById(R.id.sel_type);
        selType.setVisibility(ImageButton.GONE);
        selType.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(MainUIActivity.this,SelectPopupWindow.class);
                mIntent.putExtra("Type", "0");
                mIntent.putExtra("listType",listType);
                startActivityForResult(mIntent,2);
                overridePendingTransition(R.anim.in_from_bottom,0);
            }
        });

        // Hidden until getAdvs has loaded its image; a tap opens WebActivity.
        adLayout = (LinearLayout) findViewById(R.id.ad_layout);
        adLayout.setVisibility(View.GONE);
        adLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainUIActivity.this, WebActivity.class);
                startActivity(intent);

            }
        });
        ImageView adClose = (ImageView) findViewById(R.id.ad_close_btn);
        adClose.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                adLayout.setVisibility(View.GONE);
                System.out.println("adclose");
            }
        });

        selType = (ImageView) findViewById(R.id.sel_type);

        // Disabled until getListType delivers listType. A LoginStatus of "0" sends the user to
        // LoginActivity; otherwise PostDemandActivity gets the type list.
        postImageView = (ImageView) findViewById(R.id.main_post_btn);
        postImageView.setEnabled(false);
        postImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(MyApp.LoginStatus.equals("0")) {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                } else{
                    Intent intent = new Intent(MainUIActivity.this, PostDemandActivity.class);
                    intent.putExtra("listType", listType);
                    startActivity(intent);
                }
            }
        });



        // 用户列表
        userXlist = (XListView) findViewById(R.id.xListView1);
        // The adapter holds this same list object, so clearing or appending to mSlist followed by
        // notifyDataSetChanged is all a refresh needs.
        serviceAdapter = new ServiceListAdapter(getApplicationContext(), mSlist);
        userXlist.setAdapter(serviceAdapter);
        userXlist.setXListViewListener(new IXListViewListener() {
            @Override
            public void onRefresh() {
                mSlist.clear();
                serviceAdapter.notifyDataSetChanged();
                mBaiduMap.clear();
                page=1;
                System.out.println("...........>"+page);
                getListService(sel);
            }

            @Override
            public void onLoadMore() {
                System.out.println("onLoadMore");
                // The page is raised before the request; the loader lowers it again if the answer
                // is empty or fails.
                page=page+1;
                getListService(sel);

            }
        });



        userXlist.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // The click position minus one indexes mSlist; the row map is sent to
                // ServiceInfoActivity as a JSON string.
                JSONObject json = new JSONObject(mSlist.get(arg2-1));
                Intent intent = new Intent(getApplicationContext(),ServiceInfoActivity.class);
                intent.putExtra("data", json.toString());
                startActivity(intent);

            }
        });

        // Loads the next provider page, the same as a load-more on the list; the new rows are
        // drawn as markers too.
        LinearLayout loadLayout = (LinearLayout) findViewById(R.id.map_load_layout);
        loadLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                page+=1;
                getListService(sel);
            }
        });
        // Shown only when the page toggle is switched on.
        userXlist.setVisibility(View.GONE);


        // Reloads demand page 1 with the current filter, the same as a pull-down on the demand
        // list.
        refButton = (Button) findViewById(R.id.main_service_refbtn);
        refButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                page=1;
                mdlistItems.clear();
                Dadapter.notifyDataSetChanged();
                getUserdemand(sel);

            }
        });
        // Same login check and target screen as postImageView.
        postButton = (Button) findViewById(R.id.main_list_postbtn);
        postButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(MyApp.LoginStatus.equals("0")) {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                } else{
                    Intent intent = new Intent(MainUIActivity.this, PostDemandActivity.class);
                    intent.putExtra("listType", listType);
                    startActivity(intent);
                }
            }
        });
        serviceXlist = (XListView) findViewById(R.id.xListView2);
        if (MyApp.UserType.equals("2")) {
            serviceXlist.setVisibility(View.VISIBLE);

        } else {
            serviceXlist.setVisibility(View.GONE);
        }
        // Like serviceAdapter, it shares mdlistItems itself, so list changes only need a notify.
        Dadapter = new MianDemandAdapter(getApplicationContext(), mdlistItems);
        serviceXlist.setAdapter(Dadapter);
        serviceXlist.setXListViewListener(new IXListViewListener() {
            @Override
            public void onRefresh() {
                System.out.println("getUserdemand");
                mdlistItems.clear();
                Dadapter.notifyDataSetChanged();
                page=1;
                getUserdemand(sel);
            }

            @Override
            public void onLoadMore() {
                page+=1;
                getUserdemand(sel);

            }
        });
        // Sends the row as JSON and its index as "point" under request code 3, so the detail
        // screen can return that index for removal. isLoad is cleared so the return to this screen
        // does not reload the list.
        serviceXlist.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {

                JSONObject json = new JSONObject(mdlistItems.get(arg2-1));
                Intent intent = new Intent(getApplicationContext(),ServiceDemandInfoActivity.class);
                intent.putExtra("data", json.toString());
                intent.putExtra("point",arg2-1);
                startActivityForResult(intent,3);
                isLoad = false;

            }
        });
    }

    /**
     * Puts LeftFragment behind the content and sizes the menu from the screen width. For a
     * 1080-pixel screen the shadow is 1080/40 = 27 pixels and the behind offset is 1080/8 = 135
     * pixels.
     */
    private void initSlidingMenu() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mScreenWidth = dm.widthPixels;
//		 设置左滑菜单
        setBehindContentView(R.layout.main_left_layout);
        FragmentTransaction mFragementTransaction = getSupportFragmentManager()
                .beginTransaction();
        Fragment mFrag = new LeftFragment();
        mFragementTransaction.replace(R.id.main_left_fragment, mFrag);
        mFragementTransaction.commit();
        mSlidingMenu = getSlidingMenu();
        mSlidingMenu.setMode(2);
        mSlidingMenu.setShadowWidth(mScreenWidth / 40);
        mSlidingMenu.setBehindOffset(mScreenWidth / 8);
        mSlidingMenu.setFadeDegree(0.35f);
        mSlidingMenu.setTouchModeAbove(0);
        mSlidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadow);
        mSlidingMenu.setSecondaryShadowDrawable(R.drawable.right_shadow);
        mSlidingMenu.setFadeEnabled(true);
        mSlidingMenu.setBehindScrollScale(0.333f);
    }

    /**
     * Both locate buttons set isFirstLoc, so the next fix is handled as a first fix: it moves
     * lat/lng, recentres and, for types other than "1", reloads demand page 1. The client is only
     * started if not running; a running one delivers the next fix anyway.
     */
    @Override
    public void onClick(View v) {
        System.out.println(v.getId());
        switch (v.getId()) {
            case R.id.map_loc_btn:
                isFirstLoc=true;
                if(!mLocationUtils.isStarted()){
                    mLocationUtils.startLocation();
                }
                Toast.makeText(getApplicationContext(), "定位中", Toast.LENGTH_SHORT).show();

                break;
            case R.id.main_service_ref_btn:
                isFirstLoc=true;
                if(!mLocationUtils.isStarted()){
                    mLocationUtils.startLocation();
                }
                Toast.makeText(getApplicationContext(), "定位中", Toast.LENGTH_SHORT).show();

                break;
            case R.id.ivTitleBtnLeft:
                // Opens the left menu; the right one is opened from its own gesture.
                mSlidingMenu.showMenu(true);
                break;
            case R.id.ivTitleBtnSel:
                // Cleared so onResume does not reload; the picker's result reloads the demand list
                // through onActivityResult instead.
                isLoad = false;
                Intent mIntent = new Intent(this,SelectPopupWindow.class);
                mIntent.putExtra("Type","1");
                mIntent.putExtra("listType",listType);
                startActivityForResult(mIntent,2);
                overridePendingTransition(R.anim.in_from_bottom,0);

                break;
            default:
                break;
        }
    }

    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {

        /**
         * Same handling as the LocationUtils listener in onCreate, except that it also accepts
         * fixes without an address. On the first fix it loads only the provider list, and only for
         * type "1".
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location == null)
                return;
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius()).direction(100)
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            if (isMap)
                mBaiduMap.setMyLocationData(locData);

            MyApp.Address = location.getAddrStr();
            MyApp.cityName = location.getCity();
            MyApp.locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius()).direction(100)
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            if (isFirstLoc) {
                isFirstLoc = false;
                lat = location.getLatitude();
                lng = location.getLongitude();
                if (isMap) {
                    // 指定地图级显示当前位置
                    LatLng ll = new LatLng(location.getLatitude(),
                            location.getLongitude());

                    MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                    System.out.println("111111");

                    mBaiduMap.animateMapStatus(u);
                }
                serviceLocTextView.setText(location.getAddrStr());
                if (isFirstGet && MyApp.UserType.equals("1")) {
                    page=1;
                    getListService(sel);
                    isFirstGet = false;
                }

            } else {
                MyApp.Address = location.getAddrStr();
                MyApp.cityName = location.getCity();
                MyApp.locData = new MyLocationData.Builder()
                        .accuracy(location.getRadius()).direction(100)
                        .latitude(location.getLatitude())
                        .longitude(location.getLongitude()).build();
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    class MarkClick implements BaiduMap.OnMarkerClickListener {

        /**
         * Looks up the marker's row in mSlist through the index stored in its extra info, then
         * fills a popup with avatar, name, rating and distance. A tap on the popup opens
         * ServiceInfoActivity with the row id and tel "1". Returning true marks the tap as
         * handled.
         */
        @Override
        public boolean onMarkerClick(Marker marker) {
            Bundle bundle = marker.getExtraInfo();
            LatLng ll = marker.getPosition();
            final String sId = mSlist.get(bundle.getInt("id")).get("id")
                    .toString();
            View popLayout = getLayoutInflater().inflate(
                    R.layout.map_pop_layout, null);

            popLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainUIActivity.this, ServiceInfoActivity.class);
                    intent.putExtra("id", sId);
                    intent.putExtra("tel", "1");
                    startActivity(intent);
                }
            });
            // Kept in a field because setLocIco sets the avatar later, when its image response
            // arrives.
            circularImage = (CircularImage) popLayout
                    .findViewById(R.id.pop_CircularImage);

            // The avatar URL is the server address followed by the row's userAvatar path.
            setLocIco(MyApp.serverUrl
                    + mSlist.get(bundle.getInt("id")).get("userAvatar").toString());

            TextView name = (TextView) popLayout.findViewById(R.id.pop_text_name);
            RatingBar ratingBar = (RatingBar) popLayout.findViewById(R.id.pop_rat);
            // A score of "null" leaves the rating bar at its default value.
            if (!mSlist.get(bundle.getInt("id")).get("score").toString()
                    .equals("null"))
                ratingBar.setRating(Float.valueOf(mSlist
                        .get(bundle.getInt("id")).get("score").toString()));
            TextView dis = (TextView) popLayout.findViewById(R.id.pop_text_dis);
            String tname = (mSlist.get(bundle.getInt("id")).get("regCity"))
                    .toString();

            System.out.println(tname);

            name.setText((mSlist.get(bundle.getInt("id")).get("uname"))
                    .toString());
            if (!mSlist.get(bundle.getInt("id")).get("score").toString()
                    .equals("null"))
                ratingBar.setRating(Float.valueOf(mSlist
                        .get(bundle.getInt("id")).get("score").toString()));
            // The pattern has no required integer digit, so 12.34 prints as "12.3" and 0.56 as
            // ".6".
            DecimalFormat df = new DecimalFormat("###.0");
            dis.setText("距离："
                    + df.format(Double.parseDouble((mSlist.get(bundle
                    .getInt("id")).get("distance")).toString()))
                    + "公里");
            // 创建InfoWindow ， 传入 view， 地理坐标， y 轴偏移量
            InfoWindow mInfoWindow = new InfoWindow(popLayout, ll, 10);
            mBaiduMap.showInfoWindow(mInfoWindow);
            return true;
        }

    }

    /**
     * Downloads serverUrl plus adPath as an RGB_565 bitmap at full size, since both size limits
     * are 0. It shows it as adLayout's background and hides the layout again after adShowTime
     * seconds: "5" gives 5000 ms. On error the layout stays hidden.
     */
    private void getAdvs() {
        mQueue = MyApp.getQueue(this);
        String url = MyApp.serverUrl + adPath;

        ImageRequest imageRequest = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        adLayout.setVisibility(View.VISIBLE);
                        Drawable background = new BitmapDrawable(response);
                        adLayout.setBackgroundDrawable(background);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adLayout.setVisibility(View.GONE);
                            }
                        }, Integer.valueOf(adShowTime) * 1000);

                    }
                }, 0, 0, Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {

            }
        });
        mQueue.add(imageRequest);
    }

    /**
     * Same as getAdvs, but uses the sad fields and serviceADLayout.
     */
    private void getsAdvs() {
        mQueue = MyApp.getQueue(this);
        String url = MyApp.serverUrl + sadPath;

        ImageRequest imageRequest = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        serviceADLayout.setVisibility(View.VISIBLE);
                        Drawable background = new BitmapDrawable(response);
                        serviceADLayout.setBackgroundDrawable(background);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                serviceADLayout.setVisibility(View.GONE);
                            }
                        }, Integer.valueOf(sadShowTime) * 1000);

                    }
                }, 0, 0, Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {

            }
        });
        mQueue.add(imageRequest);
    }

    /**
     * Checked: the map layout takes the full screen width and the height of isLmainlayout, and the
     * mask image is hidden. Unchecked: it is 30 pixels narrower with 15-pixel side margins and 360
     * pixels tall, so 1050 by 360 on a 1080-pixel screen, and the mask is shown.
     */
    class mapChange implements OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if (isChecked) {
                View mainView = findViewById(R.id.isLmainlayout);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        mScreenWidth, mainView.getHeight());

                mMapmaskiamge.setVisibility(View.GONE);

                mapLayout.setLayoutParams(layoutParams);
            } else {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        mScreenWidth - 30, 360);
                layoutParams.setMargins(15, 10, 15, 0);
                mapLayout.setLayoutParams(layoutParams);
                mMapmaskiamge.setVisibility(View.VISIBLE);

            }
        }

    }

    class switchChange implements OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // Rows may have arrived while the list was hidden, so the adapter is notified as the
            // list is shown.
            if (isChecked) {
                mSwitcher.showNext();
                userXlist.setVisibility(View.VISIBLE);
                serviceAdapter.notifyDataSetChanged();
                System.out.println("page1");

            } else {
                mSwitcher.showPrevious();
                userXlist.setVisibility(View.GONE);
                System.out.println("page2");
            }
        }

    }
    /**
     * Nothing happens for request code 0, and only the other codes reach super. A new CropHelper
     * pointed at head.png on the SD card is made for each result, though only the photo codes use
     * it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("onActivityResult",  String.valueOf(requestCode) + "**" +  String.valueOf(resultCode));
        if(requestCode!=0){
            CropHelper mCropHelper = new CropHelper(this,OSUtils
                    .getSdCardDirectory() + "/head.png");
            switch (requestCode) {
                case 2:
                    // Without a "sel" extra, such as a cancelled picker returning result code 0,
                    // the icon goes back to ico9 and the list reloads with the unchanged sel.
                    // Result code 0 reloads the provider list; any other result code reloads the
                    // demand list.
                    if(data==null||!data.hasExtra("sel")){
                        if(resultCode==0){
                            mSlist.clear();
                            serviceAdapter.notifyDataSetChanged();
                            mBaiduMap.clear();
                            selType.setImageResource(R.drawable.ico9);
                            page=1;
                            getListService(sel);
                        }else{
                            serviceButton.setImageResource(R.drawable.ico9);
                            mdlistItems.clear();
                            Dadapter.notifyDataSetChanged();
                            page=1;
                            getUserdemand(sel);
                        }
                    }else{

                        if(resultCode==0){
                            // The icon is found by name, so sel "4" picks drawable ico4;
                            // getIdentifier returns 0 when no such drawable exists.
                            selType.setImageResource(getResources().getIdentifier("ico"+data.getStringExtra("sel"), "drawable", getPackageName()));
                            mSlist.clear();
                            serviceAdapter.notifyDataSetChanged();
                            mBaiduMap.clear();
                            page=1;
                            sel = data.getStringExtra("sel");
                            getListService(sel);
                        }else{
                            serviceButton.setImageResource(getResources().getIdentifier("ico"+data.getStringExtra("sel"), "drawable", this.getPackageName()));
                            mdlistItems.clear();
                            Dadapter.notifyDataSetChanged();
                            page=1;
                            sel = data.getStringExtra("sel");
                            getUserdemand(sel);
                        }
                    }


                    break;
                case 3:
                    // Result code 3 removes the row whose index comes back in "id"; a missing
                    // extra gives -1 and nothing is removed.
                    if(resultCode==3){
                        int point = data.getIntExtra("id", -1);
                        if(point!=-1){
                            System.out.println("remove");
                            mdlistItems.remove(point);
                            Dadapter.notifyDataSetChanged();
                        }

                    }
                    break;
                // Gallery and camera results are passed to CropHelper; the cropped result later
                // comes back under 2108.
                case 2106:// 接收图库图片
                    mCropHelper.getDataFromAlbum(data);
                    Log.e("onActivityResult", "接收到图库图片");
                    break;
                case 2107:// 接收拍照图片
                    mCropHelper.getDataFromCamera(data);
                    Log.e("onActivityResult", "接收到拍照图片");
                    break;
                case 2108:

                    // Shows the cropped bitmap, saves it as myHead.png and uploads it as Base64
                    // PNG text through updataUerInfo.
                    if (data != null) {
                        if (data.getParcelableExtra("data") != null) {
                            CircularImage ico = (CircularImage) findViewById(R.id.p_ico_pic);
                            Bitmap tmpBitmap = data.getParcelableExtra("data");
                            ico.setImageBitmap(tmpBitmap);
                            mCropHelper
                                    .savePhoto(
                                            data,
                                            OSUtils.getSdCardDirectory()
                                                    + "/myHead.png");

                            updataUerInfo(bitmaptoString(tmpBitmap));
                        }
                    }

                    break;
            }

            super.onActivityResult(requestCode, resultCode, data);
        }


    }

    /**
     * Fetches the avatar asynchronously and puts it into whichever popup image circularImage holds
     * when the response arrives; errors leave the image unchanged.
     */
    private void setLocIco(String url) {
        mQueue = MyApp.getQueue(getApplicationContext());
        System.out.println(url);

        ImageRequest imageRequest = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        circularImage.setImageBitmap(response);
                    }
                }, 0, 0, Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {

            }
        });
        mQueue.add(imageRequest);
    }

    /**
     * Posts the Base64 avatar with MyApp.User as "account" to api/user/update.do; the answer is
     * only printed and errors are ignored.
     */
    private void updataUerInfo(String bitmap) {
        mQueue = MyApp.getQueue(getApplicationContext());
        String url = MyApp.serverUrl + "api/user/update.do";
        Map<String, String> map = new HashMap<String, String>();
        map.put("userAvatar", bitmap);
        map.put("account", MyApp.User);
        JSONObject jsonObject = new JSONObject(map);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        System.out.println(obj);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.getMessage();
                    }

                });
        mQueue.add(jsonRequest);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back press sets isExit, shows a toast and is consumed by returning false.
        // Another press within 2000 ms goes to super, which performs the normal Back action; all
        // other keys always go to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), "再按一次退出",
                    Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);

        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    // 把bitmap转换成String
    public String bitmaptoString(Bitmap bitmap) {
        // PNG is lossless, so the quality value 100 has no effect. Base64.DEFAULT breaks the
        // output into lines, so the returned text contains newlines.
        String string = null;
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        bitmap.compress(CompressFormat.PNG, 100, bStream);
        byte[] bytes = bStream.toByteArray();
        string = Base64.encodeToString(bytes, Base64.DEFAULT);
        return string;
    }

}
