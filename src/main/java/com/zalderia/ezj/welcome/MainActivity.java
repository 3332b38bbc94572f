/*
 * Shows a splash screen that copies cached settings and any saved login from SQLite into MyApp's
 * static fields, then fetches init data from the server while a fade animation plays. Two flags
 * coordinate the hand-off: isTime is set once the animation ends and a further TIME delay passes,
 * and isInit is set once the server response parses as JSON. Whichever of the two finishes second
 * starts MainUIActivity with the raw response in the "init" extra and finishes this activity.
 * onResume checks the network first; without it a dialog offers the system network settings or
 * finishes the activity, and with it a failed request is resent before the animation restarts.
 */
package com.zalderia.ezj.welcome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalderia.ezj.R;
import com.zalderia.ezj.ui.fragment.MainUIActivity;
import com.zalderia.ezj.utils.DatabaseHelper;
import com.zalderia.ezj.utils.MyApp;
import com.zalderia.ezj.utils.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	private Context context;
	private SharedPreferences shared; 
	private Tools netManager; 
	private boolean first; 
	private View view;
	private Animation animation;
	
	/**
	 * Extra pause in milliseconds after the fade ends before isTime is set, so the splash lasts
	 * the animation length plus one second at least.
	 */
	private static int TIME = 1000;

    private RequestQueue mQueue;
	private boolean isInit = false;
	private boolean isTime = false;
	/**
	 * Set by the error listener and cleared by into(), so a request that failed is sent again on
	 * the next resume that finds a network.
	 */
	private boolean isFailed = false;
	private String initData = "";

	@Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            view = View.inflate(this, R.layout.activity_main, null);

		//缓存获取
        DatabaseHelper database=new DatabaseHelper(this);
		SQLiteDatabase db = database.getWritableDatabase();

		// Only the row with id 1 of each table is read; when that row is missing the MyApp field
		// keeps whatever value it already had.
		Cursor cursor = db.rawQuery("select * from advs where id=?", new String[]{"1"});
		if(cursor.moveToFirst()) {
			MyApp.vcount = cursor.getString(cursor.getColumnIndex("vcount"));
		}
		cursor.close();
		cursor = db.rawQuery("select * from sound where id=?", new String[]{"1"});
		if(cursor.moveToFirst()) {
			MyApp.sound = cursor.getString(cursor.getColumnIndex("status"));
		}
		cursor.close();
		cursor = db.rawQuery("select * from LoginStatus where id=?", new String[]{"1"});
		if(cursor.moveToFirst()) {
			String status = cursor.getString(cursor.getColumnIndex("status"));
			if (status.equals("1")) {
				// The LoginStatus cursor is closed here because the variable is reused, and the
				// close after this block then releases whichever cursor is current.
				cursor.close();
				cursor = db.rawQuery("select * from userinfo where id=?", new String[]{"1"});
				if(cursor.moveToFirst()) {
						MyApp.AutoLogin = true;
						MyApp.LoginStatus="1";
						MyApp.UserID=cursor.getString(cursor.getColumnIndex("UserID"));
						MyApp.UserType=cursor.getString(cursor.getColumnIndex("UserType"));
						MyApp.UserName=cursor.getString(cursor.getColumnIndex("UserName"));
						MyApp.UserAvatar=cursor.getString(cursor.getColumnIndex("UserAvatar"));
						MyApp.User=cursor.getString(cursor.getColumnIndex("User"));
						MyApp.alipay=cursor.getString(cursor.getColumnIndex("alipay"));
						MyApp.UserTel=cursor.getString(cursor.getColumnIndex("UserTel"));
					// A UserJson string that fails to parse leaves MyApp.UserJson unchanged, while
					// the other user fields above have already been set.
					try {
						MyApp.UserJson=new JSONObject(cursor.getString(cursor.getColumnIndex("UserJson")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				System.out.println("无登陆记录");
			}
		}
		cursor.close();
		db.close();
		database.close();

        setContentView(view);



        context = this; 
    	shared = new SharedConfig(context).GetConfig(); 						
    	netManager = new Tools(context); 
    	// The request starts once per creation, before onResume starts the animation; a resume
    	// with the network up sends it again if it failed.
    	getInit();//获取初始化信息
        }

	protected void onResume() {
		into();
		super.onResume();
    	}
        
	protected void onDestroy() {
            super.onDestroy(); 
      }        

	public void onPause() {
		super.onPause();
	}

	private void into() {		
		if(!netManager.isOpenNetwork()) { 
			AlertDialog.Builder dialog = new AlertDialog.Builder(context); 
			dialog.setTitle("没有可用的网络");
			dialog.setMessage("是否对网络进行设置?");
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) {
					try { 
						String sdkVersion = android.os.Build.VERSION.SDK; 
				          
						// Build.VERSION.SDK is the API level as a string, so API 8 gives "8",
						// fails the greater-than-10 test and opens the settings component
						// directly.
						if(Integer.valueOf(sdkVersion) > 10) { 
							Intent intent = new Intent( android.provider.Settings.ACTION_WIRELESS_SETTINGS); 
							startActivity(intent);
				          
						} else { 
							Intent intent = new Intent(); 
							ComponentName comp = new ComponentName( "com.android.settings", "com.android.settings.WirelessSettings"); 
							intent.setComponent(comp); 
							intent.setAction(Intent.ACTION_VIEW); 
							startActivity(intent);
				          
						} 
				      
					} catch(Exception e) { 
						e.printStackTrace();
					}
				} 
			}); 
			dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) {
					// Declining the settings leaves no way to continue without a network, so the
					// splash is closed.
					finish();
				} 
			});
			dialog.show(); 
	  	} else { 
	  	    // isFailed is cleared before resending so that another resume while this request is in
	  	    // flight does not queue it a second time.
	  	    if (isFailed) {
	  	    	isFailed = false;
	  	    	getInit();
	  	    }
	  	    first = shared.getBoolean("First", true);
			animation = AnimationUtils.loadAnimation(this, R.anim.alpha);
			view.startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					// The Handler is created inside the animation callback on the UI thread, so
					// its run sees the same flags the lifecycle methods use.
					new Handler().postDelayed(new Runnable(){
						public void run() {
							// If the response has already arrived, launch now; otherwise isTime
							// below tells onResponse to launch when the response comes.
							if(isInit && !isFinishing()) {
								System.out.println("time");
								Intent intent = new Intent(MainActivity.this, MainUIActivity.class);
								intent.putExtra("init", initData);
								startActivity(intent);
								overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
								finish();
							}
							isTime=true;
						}
					}, TIME);
				}
			});
		}
	}


	private void getInit() {
        mQueue = MyApp.getQueue(this);
        String url = MyApp.serverUrl + "api/init/get.do";
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String Res) {
						System.out.println(Res);
                        try {
							// throws if the response is not valid JSON
							new JSONObject(Res);
                            // initData is set only after the parse succeeds; on bad data isInit
                            // stays false and the splash stays open, on a network error until a
                            // resume sends the request again.
                            initData = Res;
							// Launch only if the timer has already fired; otherwise isInit below
							// lets the timer's run do the launch later.
							if(isTime && !isFinishing()) {
								System.out.println("init");
								Intent intent = new Intent(MainActivity.this, MainUIActivity.class);
								intent.putExtra("init", initData);
								startActivity(intent);
								overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
								finish();
							}
							isInit=true;
                        } catch (JSONException e) {
                            Toast.makeText(MainActivity.this, "数据错误，请重试", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        // Runs whether the parse succeeded or failed.
                        Tools.hideLoading();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                Tools.hideLoading();
                isFailed = true;
                Toast.makeText(MainActivity.this, "网络错误，请重试", Toast.LENGTH_SHORT).show();
            }

        });
        // Each attempt waits up to 30000 ms, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(stringRequest);

    }

}
