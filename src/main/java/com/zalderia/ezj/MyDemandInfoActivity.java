/*
 * Shows one order's details, loaded from the server by the id passed in the launching Intent's
 * "id" extra. onCreate binds the views and click handlers first, then calls getDemandInfo, whose
 * response fills the screen and sets the shared fields tel, lat, lng, serviceId, data and typeId.
 * The action button's handler switches on typeId to open payment, call cancelDemand, call
 * completeDemand or open the review screen. cancelDemand and completeDemand POST to the server and
 * update the button when the reply's code is "0". Taps made before the order response arrives see
 * the defaults: typeId 0 does nothing, and lat and lng are null.
 */
package com.zalderia.ezj;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalderia.ezj.utils.MyApp;
import com.zalderia.ezj.utils.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDemandInfoActivity extends Activity {
	private ImageView statusImageView;// 状态图
	private ImageView ico;// 预约类型图标
	private TextView statusTextView;// 状态
	private TextView serviceTextView;// 类型
	private TextView priceTextView;// 价格
	private TextView timeTextView;// 预约时间
	private TextView noTextView;// 订单号
	private TextView validTextView;// 有效期
	private TextView nameTextView;// 联系人
	private TextView telTextView;// 联系电话
	private TextView addTextView;// 服务地址
	private TextView msgTextView;// 留言
	private Button okButton;// 确定完成按钮
	private Button typeButton;// 按钮状态：1：付款，2：取消订单，3，确定完成服务,4:评论，其它：关闭
	/**
	 * Set from the order status in getDemandInfo and moved to 4 by completeDemand; for example
	 * status 5 gives 3, so a tap confirms completion, while 0 falls to the switch's default and
	 * does nothing.
	 */
	private int typeId = 0;// 依据typeId显示不同颜色、内容信息
	private LinearLayout statusLayout;// 状态整个布局
	/**
	 * Filled from the order response; lat and lng stay null until it arrives, which the location
	 * row's handler checks before opening the map.
	 */
	private String tel;
	private String lat;
	private String lng;
	private LinearLayout telLayout;// 联系电话布局
	private LinearLayout locLayout;// 位置整个布局
	private LinearLayout serviceLayout;// 服务商
	/**
	 * Reassigned from MyApp.getQueue at the start of every request method.
	 */
	private RequestQueue mQueue;
	/**
	 * Taken from the "id" extra and inserted into the get, cancel and complete URL paths.
	 */
	private String orderId;
	/**
	 * Set only when the response's fwsId is neither empty nor the text "null"; it is passed to
	 * ServiceInfoActivity and PostContentActivity.
	 */
	private String serviceId;
	/**
	 * JSON text of the order's data object plus an added "time" key, handed to UserPayActivity as
	 * its "data" extra.
	 */
	private String data;

	/**
	 * Views are looked up before the request is sent so the response callback can write into them;
	 * without an "id" extra no request is made and every field stays as laid out.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_demand_info);
		ImageView back = (ImageView) findViewById(R.id.d_back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MyDemandInfoActivity.this.finish();
			}
		});
		statusTextView = (TextView) findViewById(R.id.mmdi_status_text);
		serviceTextView = (TextView) findViewById(R.id.mmdi_servicename_text);
		priceTextView = (TextView) findViewById(R.id.mmdi_price_text);
		timeTextView = (TextView) findViewById(R.id.mmdi_time_text);
		validTextView = (TextView) findViewById(R.id.mmdi_valid_text);
		nameTextView = (TextView) findViewById(R.id.mmdi_name_text);
		telTextView = (TextView) findViewById(R.id.mmdi_tel_text);
		addTextView = (TextView) findViewById(R.id.mmdi_add_text);
		msgTextView = (TextView) findViewById(R.id.mmdi_message_text);
		noTextView = (TextView) findViewById(R.id.mmdi_no_text);
		statusLayout = (LinearLayout) findViewById(R.id.mmdi_status_layout);
		statusImageView = (ImageView) findViewById(R.id.mmdi_status_image);
		ico = (ImageView) findViewById(R.id.mmdi_ico_image);
		okButton = (Button) findViewById(R.id.mmdi_post_btn);
		typeButton = (Button) findViewById(R.id.mmdi_type_btn);
		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MyDemandInfoActivity.this.finish();
			}
		});
		telLayout = (LinearLayout) findViewById(R.id.mmdi_tel_layout);
		telLayout.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Only when MyApp.UserType is "2" does a tap dial; for any other value the row
				// ignores taps. ACTION_CALL places the call directly and needs the CALL_PHONE
				// permission.
				if (MyApp.UserType.equals("2")) {
					Intent intent = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:" + tel));
					startActivity(intent);
				}
			}
		});
		locLayout = (LinearLayout) findViewById(R.id.mmdi_loc_layout);
		locLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (MyApp.UserType.equals("2")) {
					if (lat != null && lng != null) {
						Intent intent = new Intent(MyDemandInfoActivity.this,
								MapActivity.class);
						// The map screen receives the coordinates as the strings read from the
						// response, with "type" set to "1".
						intent.putExtra("type", "1");
						intent.putExtra("lat", lat);
						intent.putExtra("lng", lng);
						startActivity(intent);
					}
				}
			}
		});
		// For UserType "2" the action button is hidden, so the typeId actions below cannot be
		// reached, and the title is replaced.
		if (MyApp.UserType.equals("2")) {
			typeButton.setVisibility(View.GONE);
			TextView title = (TextView) findViewById(R.id.mmdi_title_text);
			title.setText("我的工单");
		}
		typeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (typeId) {
				case 1:// 付款
					Intent disIntent = new Intent(MyDemandInfoActivity.this,
							UserPayActivity.class);
					disIntent.putExtra("data", data);
					startActivity(disIntent);
					// Disabled after launching so a repeated tap cannot open a second payment
					// screen.
					typeButton.setEnabled(false);
					break;
				case 2:// 取消订单
					cancelDemand(orderId);
					break;
				case 3:// 确定完成服务
					completeDemand(orderId);
					break;
				case 4:// 评价
					Intent intent = new Intent(MyDemandInfoActivity.this,
							PostContentActivity.class);
					intent.putExtra("serviceId", serviceId);
					intent.putExtra("orderId", orderId);
					startActivity(intent);
					typeButton.setEnabled(false);
					break;
				default:
					break;
				}
			}
		});
		// The row becomes visible only once the response supplies a provider id, so serviceId is
		// set whenever it can be tapped.
		serviceLayout = (LinearLayout) findViewById(R.id.mmdi_service_layout);
		serviceLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MyDemandInfoActivity.this,
						ServiceInfoActivity.class);
				intent.putExtra("id", serviceId);
				startActivity(intent);
			}
		});
		Intent intent = getIntent();
		if (intent.hasExtra("id")) {
			orderId = intent.getStringExtra("id");
			getDemandInfo(orderId);
		}
	}

	/**
	 * 获取服务需求信息
	 */
	private void getDemandInfo(String id) {
		// Sends a GET to serverUrl + "api/order/get/" + id + ".do"; for id "42" that is
		// "api/order/get/42.do" under MyApp.serverUrl. Both callbacks run on the main thread, so
		// they update views directly.
		mQueue = MyApp.getQueue(this);
		String url = MyApp.serverUrl + "api/order/get/" + id + ".do";
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				url, new Response.Listener<String>() {

					public void onResponse(String Res) {
						System.out.println(Res);
						try {
							JSONObject json = new JSONObject(Res);
							JSONObject jsondata = json.getJSONObject("data");
							// Statuses 1 and 2 offer payment (typeId 1), 4 offers cancelling (2),
							// 5 offers confirming completion (3) and 7 offers a review (4).
							// Statuses 3, 6, 8 and 9 set typeId 0 and disable the button. Any
							// other value leaves the status views and typeId unchanged.
							switch (jsondata.getInt("status")) {
							case 1:// 未付款
								statusImageView.setImageResource(R.drawable.dm_lc0);
								typeButton.setBackgroundResource(R.drawable.btn_bg_yellow);
								typeButton.setText("付   款");
								statusTextView.setText("未付款");
								statusTextView.setTextColor(Color.YELLOW);
								typeId = 1;
								break;
							case 2:// 未付款
								statusImageView.setImageResource(R.drawable.dm_lc0);
								typeButton.setBackgroundResource(R.drawable.btn_bg_yellow);
								typeButton.setText("付   款");
								statusTextView.setText("未付款");
								statusTextView.setTextColor(Color.YELLOW);
								typeId = 1;
								break;
							case 3:// 已关闭
								// For closed, refunded and failed orders the status image row is
								// hidden rather than given an image.
								statusLayout.setVisibility(View.GONE);
								typeButton.setBackgroundResource(R.drawable.btn_bg_pink);
								statusTextView.setText("关闭");
								statusTextView.setTextColor(Color.RED);
								typeButton.setText("取   消 ");
								typeButton.setEnabled(false);
								typeId = 0;
								break;
							case 4:// 待抢单
								statusImageView.setImageResource(R.drawable.dm_lc1);
								statusTextView.setText("等待抢单");
								statusTextView.setTextColor(Color.GREEN);
								typeButton.setBackgroundResource(R.drawable.btn_bg_green);
								typeButton.setText("取   消 ");
								typeId = 2;
								break;
							case 5:// 待上门服务
								statusImageView.setImageResource(R.drawable.dm_lc2);
								typeButton.setBackgroundResource(R.drawable.btn_bg_green);
								statusTextView.setText("等待上门服务");
								statusTextView.setTextColor(Color.GREEN);
								typeButton.setText("确定服务完成 ");
								typeId = 3;
								break;
							case 6:// 已退款
								statusLayout.setVisibility(View.GONE);
								typeButton.setBackgroundResource(R.drawable.btn_bg_pink);
								statusTextView.setText("订单超时，钱已退回余额");
								statusTextView.setTextColor(Color.RED);
								typeButton.setText("取   消 ");
								typeButton.setEnabled(false);
								typeId = 0;
								break;
							case 7:// 待评价
								statusImageView.setImageResource(R.drawable.dm_lc3);
								statusTextView.setText("订单完成请评价");
								statusTextView.setTextColor(Color.GREEN);
								typeButton.setBackgroundResource(R.drawable.btn_bg_green);
								typeButton.setText("评   价 ");
								typeId = 4;
								break;
							case 8:// 已评价
								statusImageView.setImageResource(R.drawable.dm_lc3);
								statusTextView.setText("订单完成");
								statusTextView.setTextColor(Color.GREEN);
								typeButton.setBackgroundResource(R.drawable.btn_bg_green);
								typeButton.setText("已评价 ");
								typeButton.setEnabled(false);
								typeId = 0;
								break;
							case 9:// 支付失败
								statusLayout.setVisibility(View.GONE);
								typeButton.setBackgroundResource(R.drawable.btn_bg_pink);
								statusTextView.setText("订单支付失败，请联系客服");
								statusTextView.setTextColor(Color.RED);
								typeButton.setText("取   消 ");
								typeButton.setEnabled(false);
								typeId = 0;
								break;
							default:
								break;
							}
							// The icon is found by name, so serviceTypeId 3 selects drawable
							// "ico3"; getIdentifier returns 0 when no such drawable exists. A
							// missing key in any getString below throws, which leaves the earlier
							// fields filled and the later ones blank.
							ico.setImageResource(getResources().getIdentifier(
									"ico" + jsondata.getString("serviceTypeId"),
									"drawable", getPackageName()));
							serviceTextView.setText(jsondata
									.getString("serviceTypeName"));
							priceTextView.setText(jsondata.getString("price")
									+ " 元");
							noTextView.setText(jsondata.getString("orderNum"));
							timeTextView.setText(jsondata.getString("pubTime"));
							validTextView.setText(jsondata
									.getString("orderTimed") + "天");
							nameTextView.setText(jsondata
									.getString("contactPerson"));
							telTextView.setText(jsondata.getString("tel"));
							addTextView.setText(jsondata.getString("addr"));
							msgTextView.setText(jsondata.getString("message"));
							lat = jsondata.getString("lat");
							lng = jsondata.getString("lng");
							tel = jsondata.getString("tel");
							// Copies pubTime under "time" so the serialized data handed to the
							// payment screen carries the time under that key.
							jsondata.put("time", jsondata.getString("pubTime"));
							// org.json's getString returns the text "null" for a JSON null, so
							// both that text and an empty string count as no provider.
							if (!jsondata.getString("fwsId").equals("null")
									&& !jsondata.getString("fwsId").equals("")) {
								serviceId = jsondata.getString("fwsId");
								serviceLayout.setVisibility(View.VISIBLE);
							}
							// Serialized after the put above so the "time" key is included.
							data = jsondata.toString();
						} catch (JSONException e) {
							Toast.makeText(MyDemandInfoActivity.this,
									"数据错误，请重试", Toast.LENGTH_SHORT)
									.show();
							e.printStackTrace();
						}
						// Runs after both a successful parse and a JSONException, so a parse
						// failure still clears the loading indicator.
						Tools.hideLoading();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Tools.hideLoading();
						Toast.makeText(MyDemandInfoActivity.this, "网络错误，请重试",
								Toast.LENGTH_SHORT).show();
					}
				});
		// 30-second timeout, one retry and a backoff multiplier of 1, so the retry also waits 30
		// s, about 60 s at worst.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(
				30 * 1000, 1, 1f));
		mQueue.add(stringRequest);
	}

	/**
	 * 取消订单
	 */
	private void cancelDemand(String id) {
		// POSTs to "api/order/cancel/<id>.do" with no body. Only a reply whose code is "0" changes
		// the UI, and then only the button, which is disabled. A different code or unparsable JSON
		// changes nothing on screen.
		mQueue = MyApp.getQueue(this);
		String url = MyApp.serverUrl + "api/order/cancel/" + id + ".do";
		final StringRequest postRequest = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String Response) {
						System.err.println(Response);
						try {
							JSONObject jsObject = new JSONObject(Response);
							String Res = jsObject.getString("code");
							if (Res.equals("0")) {
								typeButton.setText("已取消");
								typeButton.setEnabled(false);
							}

						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError Error) {
						Tools.hideLoading();
						System.out.println("err:" + Error.getMessage());
						Toast.makeText(MyDemandInfoActivity.this,
								"取消订单失败，服务器异常", Toast.LENGTH_SHORT).show();
					}
				});
		// 20-second timeout with one retry, so a request can take about 40 s before the error
		// listener runs.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(
				20 * 1000, 1, 1f));
		mQueue.add(postRequest);
	}

	/**
	 * 确定完成订单
	 */
	private void completeDemand(String id) {
		// POSTs to "api/order/complete/<id>.do"; on code "0" it moves typeId to 4 and relabels the
		// button. The button stays enabled, so the next tap opens the review screen. The status
		// text and image are not refreshed here.
		mQueue = MyApp.getQueue(this);
		String url = MyApp.serverUrl + "api/order/complete/" + id + ".do";
		final StringRequest postRequest = new StringRequest(Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String Response) {
						System.err.println(Response);
						try {
							JSONObject jsObject = new JSONObject(Response);
							String Res = jsObject.getString("code");
							if (Res.equals("0")) {
								typeButton.setText("评   价 ");
								typeId = 4;
							}

						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError Error) {
						Tools.hideLoading();
						System.out.println("err:" + Error.getMessage());
						Toast.makeText(MyDemandInfoActivity.this,
								"取消订单失败，服务器异常", Toast.LENGTH_SHORT).show();
					}
				});
		// Same retry policy as cancelDemand: 20-second timeout, one retry, backoff multiplier 1.
		postRequest.setRetryPolicy(new DefaultRetryPolicy(
				20 * 1000, 1, 1f));
		mQueue.add(postRequest);
	}
}
