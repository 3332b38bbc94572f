/*
 * Collects a service request and creates an order on the server. The request holds the service
 * type, contact name, phone, address with coordinates, an optional message, the number of valid
 * days and, for one type, a custom price. Two child screens feed it through onActivityResult:
 * request code 2 returns the chosen service, its price and name, and request code 1 returns an
 * address with lat and lng. On success the order, plus the service name and a local timestamp,
 * goes as a JSON string to the payment screen, and this screen finishes. Posting is blocked until
 * a service is chosen and the contact fields and coordinates are set.
 */
package com.zalderia.ezj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalderia.ezj.utils.MyApp;
import com.zalderia.ezj.utils.SelectPopupWindow;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述： 发布需求
 */
public class PostDemandActivity extends Activity {
	private TextView name;
	private ImageView ico1, postImageView;
	private LinearLayout addLayout, priceLayout, msgLayout;
	private EditText nameEditText, telEditText, addEditText, monoEditText,
			priceEditText;
	/**
	 * sel holds the chosen service type id, where "0" means none chosen yet; user is the account
	 * read from MyApp.UserJson, which is also put into the phone field.
	 */
	private String sel, user; // 保存数据
	private RequestQueue mQueue; // volly queue
	/**
	 * Coordinates kept as strings; they stay null until the app's cached location or a map pick
	 * supplies them, and posting requires both.
	 */
	private String lng, lat;
	private String listType = "";
	/**
	 * The copy of the order passed to the payment screen, built in postDeman.
	 */
	private JSONObject json;
	/**
	 * The fixed price from the service picker, or the typed amount when the custom type "9" is
	 * chosen.
	 */
	private String price;
	private String serviceName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_demand);
		// Starts from the app's cached location, so the form can post without opening the map.
		if (null != MyApp.locData) {
			lng = String.valueOf(MyApp.locData.longitude);
			lat = String.valueOf(MyApp.locData.latitude);
		}
		sel = "0";
		Intent intent = getIntent();
		if (intent.hasExtra("listType")) {
			listType = intent.getStringExtra("listType");
		}
		ImageView backImageView = (ImageView) findViewById(R.id.d_back);
		backImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PostDemandActivity.this.finish();
			}
		});
		ico1 = (ImageView) findViewById(R.id.d_image_ico1);
		name = (TextView) findViewById(R.id.d_text_name);
		LinearLayout selLayout = (LinearLayout) findViewById(R.id.d_sel_layout);
		selLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(PostDemandActivity.this,
						SelectPopupWindow.class);
				System.out.println("selType Click!!!");
				mIntent.putExtra("listType", listType);
				PostDemandActivity.this.startActivityForResult(mIntent, 2);
			}
		});
		nameEditText = (EditText) findViewById(R.id.d_name_edit);
		telEditText = (EditText) findViewById(R.id.d_tel_edit);
		addEditText = (EditText) findViewById(R.id.d_add_edit);
		monoEditText = (EditText) findViewById(R.id.d_mono_edit);
		priceEditText = (EditText) findViewById(R.id.d_price_edit);
		nameEditText.setText(MyApp.UserName);
		addEditText.setText(MyApp.Address);
		try {
			// If the stored user JSON has no account field, user stays null and the phone field is
			// left as it was.
			user = MyApp.UserJson.getString("account");
			telEditText.setText(user);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		postImageView = (ImageView) findViewById(R.id.d_post_btn);
		postImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (sel.equals("0")) {
					Toast.makeText(PostDemandActivity.this, "请选择服务种类",
							Toast.LENGTH_SHORT).show();
				} else {
					// The message is optional and is not checked here.
					if (!nameEditText.getText().toString().trim().equals("")
							&& !telEditText.getText().toString().trim()
									.equals("")
							&& !addEditText.getText().toString().trim()
									.equals("") && lat != null && lng != null) {
						postDeman();
					} else {
						Toast.makeText(PostDemandActivity.this, "请填写完整",
								Toast.LENGTH_SHORT).show();
					}

				}

			}
		});
		addLayout = (LinearLayout) findViewById(R.id.d_add_layout);
		addLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PostDemandActivity.this,
						MapActivity.class);
				intent.putExtra("type", "0");
				PostDemandActivity.this.startActivityForResult(intent, 1);
			}
		});
		msgLayout = (LinearLayout) findViewById(R.id.d_message_laytou);
		msgLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the optional message field; isGone starts true, so the first tap shows
				// it.
				if (isGone) {
					monoEditText.setVisibility(View.VISIBLE);
					isGone = false;
				} else {
					monoEditText.setVisibility(View.GONE);
					isGone = true;
				}
			}

		});
		priceLayout = (LinearLayout) findViewById(R.id.d_price_layout);
		RadioGroup group = (RadioGroup) findViewById(R.id.d_timed_radio);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only three buttons are mapped; day keeps its default "1" until one of them is
				// checked.
				switch (checkedId) {
				case R.id.d_one_radio:
					day = "1";
					break;
				case R.id.d_three_radio:
					day = "3";
					break;
				case R.id.d_seven_radio:
					day = "7";
					break;
				}
			}
		});
	}

	private boolean isGone = true;
	private String day = "1";

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.err.println(requestCode + "   /   " + resultCode);
		// Request 2 is the service picker; any other request code that returns data is treated as
		// a map result.
		if (data != null && requestCode == 2) {
			if (data.hasExtra("sel")) {
				sel = data.getStringExtra("sel");
				price = data.getStringExtra("price");
				ico1.setImageResource(getResources().getIdentifier(
						"ico" + sel, "drawable", getPackageName()));
				serviceName = data.getStringExtra("serviceName");
				// Type "9" has no fixed price, so the price input is shown and its text replaces
				// price when posting; every other type hides the input and uses the picker's
				// price.
				if (!sel.equals("9")) {
					name.setText("你选择了：" + data.getStringExtra("serviceName")
							+ "\n" + "费用： " + price + "元");
					priceLayout.setVisibility(View.GONE);
				} else {
					name.setText("你选择了：" + data.getStringExtra("serviceName")
							+ "\n" + "费用： " + "自定");
					priceLayout.setVisibility(View.VISIBLE);
				}
			} else {
				// A picker result without sel resets the icon and prompt, but sel and price keep
				// their earlier values.
				ico1.setImageResource(R.drawable.d_ico1);
				name.setText("选择你要的服务");
			}
		} else {
			// A map result overwrites the address text and replaces both coordinates, which become
			// null if the extras are missing.
			if (data != null) {
				System.out.println("geo:" + data.getStringExtra("addr"));
				addEditText.setText(data.getStringExtra("addr"));
				lat = data.getStringExtra("lat");
				lng = data.getStringExtra("lng");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 发布需求
	 */
	private void postDeman() {
		mQueue = MyApp.getQueue(this);
		String url = MyApp.serverUrl + "api/order/create.do";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", MyApp.UserID);
		params.put("userAccount", user);
		params.put("contactPerson", nameEditText.getText().toString().trim());
		params.put("tel", telEditText.getText().toString().trim());
		params.put("serviceTypeId", sel);
		if (sel.equals("9")) {
			price = priceEditText.getText().toString().trim();
		}
		params.put("price", price);
		params.put("addr", addEditText.getText().toString().trim());
		params.put("lng", lng);
		params.put("lat", lat);
		params.put("message", monoEditText.getText().toString().trim());
		// The order number is made on the device from the current time and a random suffix.
		params.put("orderNum", getOutTradeNo());
		params.put("orderTimed", day);
		// JSONObject copies the map at this point, so the body sent to the server has no
		// serviceTypeName or time. Those two are added afterwards only to json, the copy passed on
		// to the payment screen.
		JSONObject jsonObject = new JSONObject(params);
		params.put("serviceTypeName", serviceName);
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd   HH:mm:ss");
		String date = sDateFormat.format(new java.util.Date());
		params.put("time", date);
		json = new JSONObject(params);
		System.out.println(jsonObject);
		JsonObjectRequest jsonRequest = new JsonObjectRequest(url, jsonObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject obj) {
						System.out.println(obj);
						try {
							if (obj.getString("code").equals("0")) {
								Toast.makeText(PostDemandActivity.this,
										"发布成功，进入付款页", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(
										PostDemandActivity.this,
										UserPayActivity.class);
								// The payment screen gets the fuller copy, with the service name
								// and local timestamp included.
								intent.putExtra("data", json.toString());
								startActivity(intent);
								PostDemandActivity.this.finish();
							} else {
								Toast.makeText(PostDemandActivity.this,
										"发布需求失败", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(PostDemandActivity.this, "网络错误，请重试",
								Toast.LENGTH_SHORT).show();
					}
				});
		mQueue.add(jsonRequest);
	}

	public String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss",
				Locale.getDefault());
		Date date = new Date();
		String key = format.format(date);

		Random r = new Random();
		key = key + String.format(Locale.US, "%05d", r.nextInt(100000));
		// The stamp has ten digits from month to second, plus five zero-padded random digits
		// (nextInt 42 adds "00042"), which makes exactly 15 characters, so this cut keeps them
		// all.
		key = key.substring(0, 15);
		return key;
	}

}
