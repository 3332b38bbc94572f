/*
 * Shows one service provider's profile (name, rating, description, phone, address, service-type
 * icons) and a list of its reviews, filled either from an "id" extra by a GET request or at once
 * from a "data" extra holding the record as JSON. Both paths then call getContent, which requests
 * the first page of reviews and appends one inflated row per review, while setIco loads each
 * avatar in the background. The fields tel, lat, lng, id and name are written while filling and
 * read later by the call, map and message click listeners, so those buttons use whatever the last
 * fill stored.
 */
package com.zalderia.ezj;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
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
import com.zalderia.ezj.utils.CircularImage;
import com.zalderia.ezj.utils.MyApp;
import com.zalderia.ezj.utils.Tools;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceInfoActivity extends Activity {
	/**
	 * One icon per service type id 1 to 9; all are hidden in onCreate and only those listed in
	 * serviceTypeIds are shown again.
	 */
	private ImageView ico1, ico2, ico3, ico4, ico5, ico6, ico7, ico8, ico9;
	/**
	 * Reassigned from MyApp.getQueue at the start of every request method, so each request goes
	 * through the queue that call returns.
	 */
	private RequestQueue mQueue;
	private CircularImage ico;
	private TextView nameTextView, disTextView, desTextView, unameTextView,
			telTextView, addrTextView;
	private RatingBar ratingBar;
	private LinearLayout callLayout, addrLayout, msgLayout;
	/**
	 * isTel is "1" only when the caller passed that value as the "tel" extra; getServiceInfo then
	 * stores the phone number into tel.
	 */
	private String tel, name, isTel;
	/**
	 * Stays "0" when neither extra is present or the data JSON fails before its id is read, and
	 * that value then reaches the message screen.
	 */
	private String id = "0";
	/**
	 * Kept as strings and handed unchanged to the map screen; null until a fill sets them.
	 */
	private String lat, lng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_info);
		
		isTel = "0";

		ImageView back = (ImageView) findViewById(R.id.d_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ratingBar = (RatingBar) findViewById(R.id.si_ratingBar1);
		nameTextView = (TextView) findViewById(R.id.si_name_text);
		disTextView = (TextView) findViewById(R.id.si_dis_text);
		desTextView = (TextView) findViewById(R.id.si_des_text);
		unameTextView = (TextView) findViewById(R.id.si_uname_text);
		telTextView = (TextView) findViewById(R.id.si_tel_text);
		addrTextView = (TextView) findViewById(R.id.si_addr_text);

		ico = (CircularImage) findViewById(R.id.si_circularImage1);

		ico1 = (ImageView) findViewById(R.id.si_ico1);
		ico2 = (ImageView) findViewById(R.id.si_ico2);
		ico3 = (ImageView) findViewById(R.id.si_ico3);
		ico4 = (ImageView) findViewById(R.id.si_ico4);
		ico5 = (ImageView) findViewById(R.id.si_ico5);
		ico6 = (ImageView) findViewById(R.id.si_ico6);
		ico7 = (ImageView) findViewById(R.id.si_ico7);
		ico8 = (ImageView) findViewById(R.id.si_ico8);
		ico9 = (ImageView) findViewById(R.id.si_ico9);
		// Hidden first, so only the types named in the record end up visible.
		ico1.setVisibility(View.GONE);
		ico2.setVisibility(View.GONE);
		ico3.setVisibility(View.GONE);
		ico4.setVisibility(View.GONE);
		ico5.setVisibility(View.GONE);
		ico6.setVisibility(View.GONE);
		ico7.setVisibility(View.GONE);
		ico8.setVisibility(View.GONE);
		ico9.setVisibility(View.GONE);

		callLayout = (LinearLayout) findViewById(R.id.si_tel_layout);
		addrLayout = (LinearLayout) findViewById(R.id.si_addr_layout);
		msgLayout = (LinearLayout) findViewById(R.id.si_sendmsg_layout);

		// The "id" extra wins when both extras are present; with neither, the screen keeps its
		// layout defaults.
		Intent intent = getIntent();
		// The isTel field is overwritten only when a "tel" extra is present too; otherwise it
		// keeps "0".
		if (intent.hasExtra("id")) {
			id = intent.getStringExtra("id");
			if (intent.hasExtra("tel")) {
				isTel = intent.getStringExtra("tel");
			}
			// The loading indicator is hidden in both the success and error callbacks of
			// getServiceInfo.
			Tools.showLoading(ServiceInfoActivity.this, "加载中....");
			getServiceInfo(intent.getStringExtra("id"));
		} else if (intent.hasExtra("data")) {
			try {
				JSONObject jsonObject = new JSONObject(intent
						.getStringExtra("data"));
				System.out.println(jsonObject.toString());
				// Reviews are requested before any other key is read, so they still load if a
				// later getString throws; the throw stops only the view updates that follow it.
				getContent(jsonObject.getString("id"));
				id = jsonObject.getString("id");
				lat = jsonObject.getString("lat");
				lng = jsonObject.getString("lng");
				name = jsonObject.getString("uname");
				tel = jsonObject.getString("utelPhone");
				setIco(jsonObject.getString("userAvatar"), ico);
				// getString returns the text "null" for a JSON null, so the rating bar then keeps
				// its default.
				if (!jsonObject.getString("score").equals("null")) {
					ratingBar.setRating(Float.valueOf(jsonObject
							.getString("score")));
				}

				nameTextView.setText(jsonObject.getString("uname"));
				// The pattern gives one decimal and an optional integer part, e.g. 2.36 shows as
				// "2.4" and 0.5 as ".5".
				DecimalFormat df = new DecimalFormat("###.0");
				// A provider with no position has the distance "null" and shows none.
				if (!jsonObject.getString("distance").equals("null")) {
					disTextView.setText("距离:"
							+ df.format(Double.parseDouble(jsonObject
									.getString("distance"))) + "公里");
				}
				unameTextView.setText(jsonObject.getString("uname"));
				// Both a JSON null and an empty string show the placeholder description.
				if (jsonObject.getString("fwsDesc").equals("null")
						|| jsonObject.getString("fwsDesc").equals("")) {
					desTextView.setText("该服务商还没有简介");
				} else {
					desTextView.setText(jsonObject.getString("fwsDesc"));
				}
				telTextView.setText(tel);
				addrTextView.setText(jsonObject.getString("addr"));
				String typeIds = jsonObject.getString("serviceTypeIds");
				// Ids are comma separated, e.g. "1,3,10" shows ico1 and ico3; values outside 1 to
				// 9, and an empty or null list, fall to default and are ignored.
				String[] typeId = typeIds.split(",");
				for(int i = 0;i<typeId.length;i++){
					System.out.println(typeId[i]);
				}
				for (int i = 0; i < typeId.length; i++) {
					// The digit check keeps Integer.valueOf away from non-numeric pieces; a padded
					// piece like " 3" fails it, so "1, 3" shows only ico1.
					switch (typeId[i].matches("\\d+") ? Integer.valueOf(typeId[i]) : 0) {
					case 1:
						ico1.setVisibility(View.VISIBLE);
						break;
					case 2:
						ico2.setVisibility(View.VISIBLE);
						break;
					case 3:
						ico3.setVisibility(View.VISIBLE);
						break;
					case 4:
						ico4.setVisibility(View.VISIBLE);
						break;
					case 5:
						ico5.setVisibility(View.VISIBLE);
						break;
					case 6:
						ico6.setVisibility(View.VISIBLE);
						break;
					case 7:
						ico7.setVisibility(View.VISIBLE);
						break;
					case 8:
						ico8.setVisibility(View.VISIBLE);
						break;
					case 9:
						ico9.setVisibility(View.VISIBLE);
						break;

					default:
						break;
					}
				}
			} catch (JSONException e) {
				// On a parse failure, the views set before the failing key keep their values and
				// the rest keep layout defaults.
				e.printStackTrace();
			}
		}
		callLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_CALL dials at once rather than opening the dialer; tel is read when the
				// button is pressed, not when the listener is set.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ tel));
				startActivity(intent);
			}
		});
		addrLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ServiceInfoActivity.this,MapActivity.class);
				// Type "1" together with the provider's coordinates tells the map screen what to
				// show.
				intent.putExtra("type", "1");
				intent.putExtra("lat", lat);
				intent.putExtra("lng", lng);
				startActivity(intent);
			}
		});
		msgLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ServiceInfoActivity.this,SendMsgActivity.class);
				// The provider's id and name identify the message recipient.
				intent.putExtra("toId", id);
				intent.putExtra("toName", name);
				startActivity(intent);
			}
		});
	}

	/**
	 * Posts fwsId with page 1 and pagesize 5; on code "0" each entry of "data" is inflated from
	 * content_layout and appended to si_content_rootview. Rows are added, never cleared, so each
	 * call adds another set.
	 */
	private void getContent(String mid) {
		mQueue = MyApp.getQueue(this);
		String url = MyApp.serverUrl + "api/us/list.do";
		Map<String, String> map = new HashMap<String, String>();
		map.put("fwsId", mid);
		map.put("page", "1");
		map.put("pagesize", "5");
		// A JsonObjectRequest built with a non-null body and no method is sent as POST by Volley.
		JSONObject jsonObject = new JSONObject(map);

		JsonObjectRequest jsonRequest = new JsonObjectRequest(url, jsonObject,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject obj) {
						System.out.println(obj);
						try {
							// The code is compared as text, and only "0" counts as success.
							if (obj.getString("code").equals("0")) {
								JSONArray array = obj.getJSONArray("data");
								LinearLayout rootLayout = (LinearLayout) findViewById(R.id.si_content_rootview);
								for (int i = 0; i < array.length(); i++) {
									JSONObject json = array.getJSONObject(i);
									View addView = LayoutInflater.from(
											ServiceInfoActivity.this).inflate(
											R.layout.content_layout, null);

									CircularImage circularImage = (CircularImage) addView
											.findViewById(R.id.content_circularImage);
									// The placeholder head shows until the avatar bitmap arrives,
									// and stays if it never does.
									circularImage
											.setImageResource(R.drawable.me_head_bg);
									setIco(json.getString("userAvatar"),
											circularImage);

									TextView name = (TextView) addView
											.findViewById(R.id.content_name_text);
									TextView time = (TextView) addView
											.findViewById(R.id.content_time_text);
									TextView content = (TextView) addView
											.findViewById(R.id.content_msg);
									RatingBar ratingBar = (RatingBar) addView
											.findViewById(R.id.content_ratingBar);

									if (!json.getString("score")
											.equals("null")) {
										ratingBar.setRating(Float.valueOf(json
												.getString("score")));
									}
									// The local name shadows the field name, so the field keeps
									// the provider's name.
									name.setText(json.getString("userAccount"));
									time.setText(json.getString("time"));
									content.setText(json.getString("content"));
									// Rows are appended in the order the server returns them.
									rootLayout.addView(addView);
								}
							} else {
								Toast.makeText(ServiceInfoActivity.this,
										"获取评论失败", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network errors leave the review list empty with no message to the user.
						error.getMessage();
					}
				});
		mQueue.add(jsonRequest);
	}

	/**
	 * Loads the image at serverUrl plus the given relative path into the given view; the final
	 * copy lets the anonymous listener capture it.
	 */
	private void setIco(String icoUrl, CircularImage mico) {
		mQueue = MyApp.getQueue(this);
		System.out.println("getico");
		String url = MyApp.serverUrl + icoUrl;
		final CircularImage mIco = mico;
		ImageRequest imageRequest = new ImageRequest(url,
				new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap response) {
						mIco.setImageBitmap(response);
					}
				}, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});
		mQueue.add(imageRequest);
	}

	/**
	 * Fetches the provider record by id with a GET and fills the same views as the data path,
	 * except that the distance is hidden and the phone is stored only when isTel asks for it.
	 */
	private void getServiceInfo(String id) {

		mQueue = MyApp.getQueue(this);
		String url = MyApp.serverUrl + "api/user/get/" + id + ".do";
		System.out.println(url);
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				url, new Response.Listener<String>() {
					@Override
					public void onResponse(String Res) {
						Tools.hideLoading();
						System.out.println(Res);
						try {
							JSONObject object = new JSONObject(Res)
									.getJSONObject("data");
							setIco(object.getString("userAvatar"), ico);
							// Reviews use the id from the returned record, not the id passed in.
							getContent(object.getString("id"));
							lat = object.getString("lat");
							lng = object.getString("lng");
							name = object.getString("uname");
							nameTextView.setText(object.getString("uname"));
							// This record is shown without a distance, so the distance line is
							// removed from the layout.
							disTextView.setVisibility(View.GONE);
							unameTextView.setText(object.getString("uname"));
							if (object.getString("fwsDesc").equals("null")
									|| object.getString("fwsDesc").equals("")) {
								desTextView.setText("该服务商还没有简介");
							} else {
								desTextView.setText(object
										.getString("fwsDesc"));
							}
							// The number is shown in both branches; only when isTel is "1" is it
							// also stored in tel, which the call button dials.
							if(isTel.equals("1")){
								tel = object.getString("utelPhone");
								telTextView.setText(tel);
							}else{
								telTextView.setText(object.getString("utelPhone"));
							}
							if (!object.getString("score").equals("null")) {
								ratingBar.setRating(Float.valueOf(object
										.getString("score")));
							}
							addrTextView.setText(object.getString("addr"));
							String typeIds = object.getString("serviceTypeIds");
							String[] typeId = typeIds.split(",");
							for(int i = 0;i<typeId.length;i++){
								System.out.println(typeId[i]);
							}
							for (int i = 0; i < typeId.length; i++) {
								switch (typeId[i].matches("\\d+") ? Integer.valueOf(typeId[i]) : 0) {
								case 1:
									ico1.setVisibility(View.VISIBLE);
									break;
								case 2:
									ico2.setVisibility(View.VISIBLE);
									break;
								case 3:
									ico3.setVisibility(View.VISIBLE);
									break;
								case 4:
									ico4.setVisibility(View.VISIBLE);
									break;
								case 5:
									ico5.setVisibility(View.VISIBLE);
									break;
								case 6:
									ico6.setVisibility(View.VISIBLE);
									break;
								case 7:
									ico7.setVisibility(View.VISIBLE);
									break;
								case 8:
									ico8.setVisibility(View.VISIBLE);
									break;
								case 9:
									ico9.setVisibility(View.VISIBLE);
									break;

								default:
									break;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The loading indicator is hidden here as well, so a failed request does
						// not leave it on screen.
						Tools.hideLoading();
						Toast.makeText(ServiceInfoActivity.this, "网络错误，请重试",
								Toast.LENGTH_SHORT).show();
					}
				});
		// 30000 ms timeout with one retry and a backoff of 1.0, so the retry also waits 30 s, up
		// to two attempts in all.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
		mQueue.add(stringRequest);
	}
}
