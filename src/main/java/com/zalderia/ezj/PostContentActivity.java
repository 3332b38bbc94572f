/*
 * Posts a review of an order. The user picks a star rating and writes text, and the submit button
 * sends both as a JSON body, together with the user's ids and the provider and order ids. The two
 * ids come from the launching intent. When the response has code "0" the screen closes; otherwise
 * a toast reports the failure and the user can try again.
 */
package com.zalderia.ezj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalderia.ezj.utils.MyApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 发布评论
 */
public class PostContentActivity extends Activity {

	private RatingBar bar;
	private EditText editText;
	private Button postButton;
	private RequestQueue mQueue;
	private String serviceId, orderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_content);
		ImageView back = (ImageView) findViewById(R.id.d_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PostContentActivity.this.finish();
			}
		});
		bar = (RatingBar) findViewById(R.id.post_ratingBar1);
		editText = (EditText) findViewById(R.id.post_edit);
		postButton = (Button) findViewById(R.id.post_btn);
		Intent intent = getIntent();
		// Both extras must be present; if either one is missing, both ids stay null.
		if (intent.hasExtra("serviceId") && intent.hasExtra("orderId")) {
			serviceId = intent.getStringExtra("serviceId");
			orderId = intent.getStringExtra("orderId");
		}
		postButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Blank or whitespace-only text is refused here, before any request is made.
				if (!editText.getText().toString().trim().equals("")) {
					postContent();
				} else {
					Toast.makeText(PostContentActivity.this, "请填写评论内容",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 发布评论数据请求
	 */
	private void postContent() {
		mQueue = MyApp.getQueue(this);
		String url = MyApp.serverUrl + "api/us/save.do";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", MyApp.UserID);
		params.put("userAccount", MyApp.User);
		params.put("fwsId", serviceId);
		params.put("orderId", orderId);
		params.put("content", editText.getText().toString().trim());
		// getRating returns a float, so half a star is sent as text like "3.5" and four stars as
		// "4.0".
		params.put("score", String.valueOf(bar.getRating()));
		JSONObject jsonObject = new JSONObject(params);
		System.out.println(jsonObject);
		// Because the body is not null, Volley sends this request as a POST with a JSON body.
		JsonObjectRequest jsonRequest = new JsonObjectRequest(url, jsonObject,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject obj) {
						System.out.println(obj);
						try {
							// getString throws if code is missing; the catch below only logs it,
							// so the user sees no message.
							if (obj.getString("code").equals("0")) {
								Toast.makeText(PostContentActivity.this,
										"发布评论成功", Toast.LENGTH_SHORT).show();
								PostContentActivity.this.finish();
							} else {
								Toast.makeText(PostContentActivity.this,
										"发布评论失败", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(PostContentActivity.this, "网络错误，请重试",
								Toast.LENGTH_SHORT).show();
					}
				});
		mQueue.add(jsonRequest);
	}

}
