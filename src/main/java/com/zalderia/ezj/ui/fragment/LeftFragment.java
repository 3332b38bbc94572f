/*
 * Drives a side-menu panel that shows the user's login state, balance, avatar, location and a
 * new-message badge, and opens the screens behind each menu row. On each resume, onResume picks
 * labels from MyApp.LoginStatus and MyApp.UserType. While logged in, it loads the avatar once,
 * refreshes the profile when AutoLogin is set, and starts a message poll; a location-label loop
 * runs in both states. getUserInfo copies the server profile into MyApp statics and the local
 * userinfo and LoginStatus tables. getMsg inserts unseen messages as unread (mstatus "1"), and the
 * message row's click marks them all read again.
 */
package com.zalderia.ezj.ui.fragment;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.zalderia.ezj.AboutActivity;
import com.zalderia.ezj.BalanceActivity;
import com.zalderia.ezj.DemandActivity;
import com.zalderia.ezj.MeActivity;
import com.zalderia.ezj.MessageActivity;
import com.zalderia.ezj.R;
import com.zalderia.ezj.TestActivity;
import com.zalderia.ezj.ui.LoginActivity;
import com.zalderia.ezj.utils.CircularImage;
import com.zalderia.ezj.utils.DatabaseHelper;
import com.zalderia.ezj.utils.MyApp;
import com.zalderia.ezj.utils.Tools;
import com.zalderia.ezj.utils.photo.CropHelper;
import com.zalderia.ezj.utils.photo.OSUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeftFragment extends Fragment {
	private TextView nameText;
	private CircularImage ico;
	private TextView locTextView;
	private TextView yueTextView;
	private LinearLayout msgLayout;
	private TextView demandTextView;
	private LinearLayout yueImageLayout;
	private LinearLayout yueLayout;
	private LinearLayout loginLayout;
	private LinearLayout linkLayout;
	private LinearLayout demandLayout;
	private LinearLayout meLayout;
	private Context mContext;
	private RequestQueue mQueue;
	/**
	 * True once a server avatar bitmap has been shown; cleared on the logged-out branch and after
	 * a crop, so the next logged-in resume calls setIco again.
	 */
	private boolean isGetico = false;
	private CropHelper mCropHelper;
	private Dialog mDialog;
	private LinearLayout aboutLayout;
	private ImageView sound;
	private TextView payTextView;
	private LinearLayout newMsgLayout;
	private SoundPool soundPool;
	/**
	 * Each handler is paired with the runnable field below it; the runnables are rebuilt on every
	 * resume, so removeCallbacks always targets the instance posted by the previous resume.
	 */
	Handler handler = new Handler();
	Runnable runnable; 
	Handler msgHandler = new Handler();
	Runnable msgRunnable; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_left_fragment, container,
				false);
		// Up to 10 streams may play at once on the system stream; the ding sample is loaded once
		// here and released in onDestroy.
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		soundPool.load(getActivity(), R.raw.ding, 1);
		// Kept for the request queue and database helpers used later from callbacks.
		mContext = getActivity();
		initView(view);
		return view;
	}
	
	 @Override
	public void onResume() {
		 // The loops the last resume started stop here, so each resume runs one of each.
		 handler.removeCallbacks(runnable);
		 msgHandler.removeCallbacks(msgRunnable);
		 // The logged-out branch resets every label to its default and clears isGetico, so after
		 // the next login the avatar is fetched again.
		 if (MyApp.LoginStatus.equals("0")) {
				nameText.setText("未登录");
				ico.setImageResource(R.drawable.no_icon);
				yueTextView.setText("0");
				payTextView.setText("钱        包");
				demandTextView.setText("我的订单");
				isGetico = false;
			} else {
				yueTextView.setText(MyApp.balance);
				nameText.setText(MyApp.UserName);
				// User type "1" sees the wallet and "my orders" labels; any other type sees the
				// withdraw and "my work orders" labels.
				if (MyApp.UserType.equals("1")) {
					payTextView.setText("钱        包");
					demandTextView.setText("我的订单");
				} else {
					payTextView.setText("提        现");
					demandTextView.setText("我的工单");
				}
				// The avatar is requested only until one load succeeds; a failed load leaves
				// isGetico false, so the next resume retries.
				if (!isGetico) {
					setIco();
				}
				if(MyApp.AutoLogin){
					getUserInfo();// 获取用户信息
				}
				// 每十分钟拉取一次消息
				msgRunnable = new Runnable() {  
		            @Override  
		            public void run() { 
		            	getMsg();
		            	// The delay is 60000 × 10 = 600000 ms, and the first run comes one second
		            	// after resume; the loop reposts itself whatever the response.
		            	msgHandler.postDelayed(this, 60000*10);  
		            }  
		        };  
		        msgHandler.postDelayed(msgRunnable, 1000);
			}
			// 每十秒刷新一次位置
			runnable = new Runnable() {  
	            @Override  
	            public void run() {   
	            	// The label copies whatever MyApp.Address holds at each tick, so it follows
	            	// that value with up to ten seconds' lag.
	            	locTextView.setText(MyApp.Address);
	            	handler.postDelayed(this, 10000);  
	            }  
	        };  
	        handler.postDelayed(runnable, 1000);
		super.onResume();
	}

	/**
	 * Fetches the current user's profile by MyApp.UserID with a GET that times out after 30 s and
	 * retries once with the same timeout. On code "0" it overwrites the MyApp statics, updates row
	 * id 1 of userinfo and sets row id 1 of LoginStatus to "1". If a key is missing, the
	 * JSONException stops the copy partway, and the statics assigned before the failure stay
	 * changed.
	 */
	private void getUserInfo() {

		mQueue = MyApp.getQueue(mContext);
		String url = MyApp.serverUrl + "api/user/get/" + MyApp.UserID + ".do";
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				url, new Response.Listener<String>() {

					@Override
					public void onResponse(String Res) {
						System.out.println(Res);
						try {
							JSONObject obj = new JSONObject(Res);
							if (obj.getString("code").equals("0")) {
								JSONObject obj2 = obj.getJSONObject("data");
								MyApp.LoginStatus = "1";
								MyApp.UserID = obj2.getString("id");
								MyApp.UserType = obj2.getString("userType");
								MyApp.UserName = obj2.getString("uname");
								MyApp.UserAvatar = obj2.getString("userAvatar");
								MyApp.User = obj2.getString("account");
								MyApp.alipay = obj2.getString("alipay");
								MyApp.UserTel = obj2.getString("utelPhone");
								// With the "###.0" pattern, 3 becomes "3.0" and 12.5 stays "12.5";
								// the later setText with the raw balance string replaces this
								// text.
								DecimalFormat df = new DecimalFormat("###.0");
								yueTextView.setText(df.format(obj2.getDouble("balance")));
								MyApp.balance = obj2.getString("balance");
								MyApp.UserJson = obj2;
								// Only the existing row with id 1 is updated; no row is inserted
								// here, so the profile persists only if that row already exists.
								DatabaseHelper database = new DatabaseHelper(
										getActivity());
								SQLiteDatabase db = database
										.getWritableDatabase();
								ContentValues cv = new ContentValues();
								cv.put("UserID", obj2.getString("id"));
								cv.put("UserType", obj2.getString("userType"));
								cv.put("UserName", obj2.getString("uname"));
								cv.put("UserAvatar",
										obj2.getString("userAvatar"));
								cv.put("User", obj2.getString("account"));
								cv.put("alipay", obj2.getString("alipay"));
								cv.put("UserTel", obj2.getString("utelPhone"));
								cv.put("UserJson", obj2.toString());
								db.update("userinfo", cv, "id=?",
										new String[] { "1" });
								ContentValues cv1 = new ContentValues();
								cv1.put("status", "1");
								db.update("LoginStatus", cv1, "id=?",
										new String[] { "1" });
								yueTextView.setText(obj2.getString("balance"));
								db.close();
								database.close();
							} else {
								Toast.makeText(getActivity(), "用户数据错误", Toast.LENGTH_SHORT)
										.show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// 隐藏进度框
						Tools.hideLoading();
						// Hides any loading indicator shown through Tools before telling the user
						// the request failed.
						Toast.makeText(getActivity(), "网络错误，请重试", Toast.LENGTH_SHORT).show();
					}
				});
		// 设置超时时间
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 1.0f));
		mQueue.add(stringRequest);
	}

	@Override
	public void onDestroy() {
		// Stops both loops so neither keeps posting after the fragment is gone, then frees the
		// sound pool.
		handler.removeCallbacks(runnable);
		msgHandler.removeCallbacks(msgRunnable);
		soundPool.release();
		super.onDestroy();
	}

	private void setIco() {
		mQueue = MyApp.getQueue(mContext);
		System.out.println("getico");
		// UserAvatar is appended to the server base URL, so it is used as a server-relative path.
		String url = MyApp.serverUrl + MyApp.UserAvatar;
		// Width and height limits of 0 ask Volley for the full-size image, decoded as RGB_565 (2
		// bytes per pixel, no alpha). Errors are ignored on purpose here, and the earlier isGetico
		// rule covers the retry.
		ImageRequest imageRequest = new ImageRequest(url,
				new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap response) {
						ico.setImageBitmap(response);
						isGetico = true;
					}
				}, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		mQueue.add(imageRequest);
	}

	private void initView(View view) {
		sound = (ImageView) view.findViewById(R.id.p_sound_image);
		// Only the "off" state sets an icon here; otherwise the layout's own image stays until the
		// first toggle.
		if (MyApp.sound.equals("0")) {
			sound.setImageResource(R.drawable.sound_off);
		}
		// Flips MyApp.sound between "0" and "1" and writes the same value to row id 1 of the sound
		// table, so memory and storage agree after each tap.
		sound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatabaseHelper database = new DatabaseHelper(mContext);
				SQLiteDatabase db = database.getWritableDatabase();
				if (MyApp.sound.equals("0")) {
					MyApp.sound = "1";
					ContentValues cv1 = new ContentValues();
					cv1.put("status", "1");
					db.update("sound", cv1, "id=?",
							new String[] { "1" });
					sound.setImageResource(R.drawable.sound_on);
				} else {
					MyApp.sound = "0";
					ContentValues cv1 = new ContentValues();
					cv1.put("status", "0");
					db.update("sound", cv1, "id=?",
							new String[] { "1" });
					sound.setImageResource(R.drawable.sound_off);
				}
				db.close();
				database.close();
			}
		});
		payTextView = (TextView) view.findViewById(R.id.p_pay_text);
		demandTextView = (TextView) view.findViewById(R.id.p_demand_text);
		newMsgLayout = (LinearLayout) view.findViewById(R.id.p_msgnew_layout);
		// Hidden until getMsg finds at least one unread row.
		newMsgLayout.setVisibility(View.GONE);
		loginLayout = (LinearLayout) view.findViewById(R.id.p_login_layout);
		nameText = (TextView) view.findViewById(R.id.p_name_text);
		ico = (CircularImage) view.findViewById(R.id.p_ico_pic);
		locTextView = (TextView) view.findViewById(R.id.p_loc_text);

		// Logged-out users go to login. Logged-in users get a dialog to pick camera or album, and
		// each choice builds the CropHelper that onActivityResult later relies on.
		loginLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MyApp.LoginStatus.equals("0")) {
					Intent intent = new Intent(getActivity(),
							LoginActivity.class);
					startActivity(intent);
				} else {
					// 选择头像来源
					mDialog = new Dialog(getActivity(), R.style.MyDialog);
					mDialog.setContentView(R.layout.head_set_choice);
					mDialog.setCanceledOnTouchOutside(true);
					LinearLayout takePic = (LinearLayout) mDialog
							.findViewById(R.id.take_pictures_layout);
					Button cancelTxt = (Button) mDialog
							.findViewById(R.id.select_cancel);
					LinearLayout selectAlbum = (LinearLayout) mDialog
							.findViewById(R.id.select_photo_layout);

					takePic.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							System.out.println("takePic");
							// The camera and album paths both target head.png in the SD card
							// directory.
							mCropHelper = new CropHelper(
									getActivity(),
									OSUtils.getSdCardDirectory() + "/"
											+ "head" + ".png");
							mDialog.dismiss();
							mCropHelper.startCamera();
						}
					});

					selectAlbum.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							System.out.println("selectAlbum");
							mCropHelper = new CropHelper(
									getActivity(),
									OSUtils.getSdCardDirectory() + "/"
											+ "head" + ".png");
							mDialog.dismiss();
							mCropHelper.startAlbum();
						}
					});

					cancelTxt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							System.out.println("cancelTxt");
							mDialog.dismiss();
						}
					});
					mDialog.show();
				}
			}
		});
		linkLayout = (LinearLayout) view.findViewById(R.id.left_link);
		linkLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse("http://shop.example/gouwu/wishmb/home.shtml?id=313");
				intent.setData(uri);
				startActivity(intent);
			}
		});
		// The rows below follow one pattern: when LoginStatus is "0" they open LoginActivity
		// instead of their own screen.
		meLayout = (LinearLayout) view.findViewById(R.id.left_me);
		meLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MyApp.LoginStatus.equals("0")) {
					Intent intent = new Intent(getActivity(),
							LoginActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(),
							MeActivity.class);
					startActivity(intent);
				}
			}
		});
		demandLayout = (LinearLayout) view.findViewById(R.id.left_demand);
		demandLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (MyApp.LoginStatus.equals("0")) {
					Intent intent = new Intent(getActivity(),
							LoginActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(),
							DemandActivity.class);
					startActivity(intent);
				}
			}
		});

		// The balance image and the balance row both lead to BalanceActivity.
		yueImageLayout = (LinearLayout) view
				.findViewById(R.id.p_yue_imagelayout);
		yueImageLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (MyApp.LoginStatus.equals("0")) {
					Intent intent = new Intent(getActivity(),
							LoginActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(),
							BalanceActivity.class);
					startActivity(intent);
				}
			}
		});

		yueLayout = (LinearLayout) view.findViewById(R.id.p_yue_layout);
		yueLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (MyApp.LoginStatus.equals("0")) {
					Intent intent = new Intent(getActivity(),
							LoginActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(),
							BalanceActivity.class);
					startActivity(intent);
				}
			}
		});
		msgLayout = (LinearLayout) view.findViewById(R.id.p_msg_layout);
		msgLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MyApp.LoginStatus.equals("0")) {
					Intent intent = new Intent(getActivity(),
							LoginActivity.class);
					startActivity(intent);
				} else {
					// Hides the badge and, with a null where clause, sets mstatus to "0" on every
					// msg row before opening the message list, so the next poll stays silent
					// unless new rows arrive.
					newMsgLayout.setVisibility(View.GONE);
					DatabaseHelper database = new DatabaseHelper(getActivity());
					SQLiteDatabase db = database.getWritableDatabase();
					ContentValues cv = new ContentValues();
					cv.put("mstatus", "0");
					db.update("msg", cv, null, null);
					db.close();
					database.close();
					Intent intent = new Intent(getActivity(),
							MessageActivity.class);
					startActivity(intent);
				}
			}
		});
		aboutLayout = (LinearLayout) view.findViewById(R.id.p_about_lyaout);
		aboutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				startActivity(intent);
			}
		});
		yueTextView = (TextView) view.findViewById(R.id.p_yue_text);
		// Initial text only; onResume and getUserInfo overwrite it.
		yueTextView.setText(MyApp.balance);
	}

	class testclick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), TestActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is only logged; each branch is chosen by requestCode alone.
		Log.e("onActivityResult", requestCode + "**" + resultCode);

		// 2107: 拍照, 2108: 裁剪, 2106: 图库
		switch (requestCode) {
		case 2107:
			// Camera and album results go to the mCropHelper built when the dialog choice was
			// made.
			mCropHelper.getDataFromCamera(data);
			Log.e("onActivityResult", "接收到拍照图片");
			break;
		case 2108:
			// The cropped bitmap comes back in the "data" extra; it is shown at once and saved as
			// myHead.png.
			if (data != null && data.getParcelableExtra("data") != null) {
				ico.setImageBitmap((Bitmap) data
						.getParcelableExtra("data"));
				mCropHelper.savePhoto(
						data,
						OSUtils.getSdCardDirectory()
								+ "/" + "myHead"
								+ ".png");
				// Clearing the flag makes the next logged-in resume reload the avatar from the
				// server, replacing this local preview.
				isGetico = false;
			}
			break;
		case 2106:
			mCropHelper.getDataFromAlbum(data);
			Log.e("onActivityResult", "接收到图库图片");
			break;
		default:
			break;
		}
	}
	/**
	 * Because the request carries a JSON body, Volley sends it as a POST, asking only for page 1
	 * with 10 messages for MyApp.UserID. Each returned message whose id is not yet in the msg
	 * table is inserted as unread. For example, if ids 5, 6 and 7 come back and 5 is stored, 6 and
	 * 7 are inserted and 5 is skipped.
	 */
	private void getMsg() {
		
		mQueue = MyApp.getQueue(mContext);
		String url = MyApp.serverUrl + "api/msg/list.do";
		Map<String, String> map = new HashMap<String, String>();
		map.put("toUserId", MyApp.UserID);
		map.put("page", "1");
		map.put("pagesize", "10");
		JSONObject jsonObject = new JSONObject(map);
		System.out.println(jsonObject);
		final JsonObjectRequest jsonRequest = new JsonObjectRequest(url, jsonObject,
			new Response.Listener<JSONObject>() {
		
		@Override
		public void onResponse(JSONObject obj) {
			System.out.println(obj);
			try {
				DatabaseHelper database = new DatabaseHelper(mContext);
				SQLiteDatabase db = database
						.getWritableDatabase();
				if(obj.getString("code").equals("0")){
					JSONArray array = obj.getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = array.getJSONObject(i);
						ContentValues cv = new ContentValues();
						// The id lookup makes a repeated poll add nothing for messages already
						// stored, whatever their read state.
						Cursor c = db.rawQuery("select * from msg where id=?",
								new String[]{jsonObject.getString("id")});
	            		  if(c.moveToFirst()){
	            			  c.close();
	            			  System.out.println("jump:" + jsonObject.getString("id"));
	            		    continue;
	            	
	            		  }else{
	            			  c.close();
	            			  System.out.println("insert:" + jsonObject.getString("id"));
	            			  cv.put("id", jsonObject.getString("id"));
	            			  cv.put("sendUserAvatar", jsonObject.getString("sendUserAvatar"));
	            			  cv.put("sendName", jsonObject.getString("sendName"));
	            			  cv.put("toUserId", jsonObject.getString("toUserId"));
	            			  cv.put("sendTime", jsonObject.getString("sendTime"));
	            			  cv.put("sendUserId", jsonObject.getString("sendUserId"));
	            			  cv.put("type", jsonObject.getString("type"));
	            			  cv.put("msgContent", jsonObject.getString("msgContent"));
	            			  cv.put("mstatus", "1");
	            			  db.insert("msg", null, cv);
	            		  }
	}
				// 有未读消息时显示提示并播放提示音
				Cursor c2 = db.rawQuery("select * from msg where mstatus=?", new String[]{"1"});
				if(c2.moveToFirst()){
					newMsgLayout.setVisibility(View.VISIBLE);
					if(MyApp.sound.equals("1")){
						// Plays sound ID 1 at full left and right volume, priority 0, no loop,
						// normal rate.
						soundPool.play(1,1, 1, 0, 0, 1);
					}
				}
				c2.close();
				
				db.close();
				database.close();
			}else{
				// A non-zero code closes the database as the success path does, then shows a short
				// failure toast.
				db.close();
				database.close();
				Toast.makeText(getActivity(), "获取消息失败", Toast.LENGTH_SHORT).show();
			}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
			},  new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Network errors are dropped; the polling loop schedules its next run anyway.
					error.getMessage();
}
});
		
		mQueue.add(jsonRequest);
	}
}
