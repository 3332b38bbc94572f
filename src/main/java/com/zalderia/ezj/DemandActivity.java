/*
 * Lists the account's orders page by page, 10 rows per request, in an XListView whose adapter
 * shares listItems. page is the shared cursor: refresh and onResume reset it to 1, load-more
 * advances it before calling getDemand, and the callbacks step it back when a later page fails or
 * comes back empty. Page 1 replaces the list and later pages append. Tapping a row opens
 * MyDemandInfoActivity with that row's id.
 */
package com.zalderia.ezj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalderia.ezj.adapter.UserDemandAdapter;
import com.zalderia.ezj.utils.MyApp;
import com.zalderia.ezj.utils.XListView;
import com.zalderia.ezj.utils.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 我的订单（用户）/ 我的工单（服务商）
 */
public class DemandActivity extends Activity {
	/**
	 * Fields copied from each JSON row into the string map the adapter reads; optString turns a
	 * missing field into "".
	 */
	private static final String[] KEYS = { "id", "status", "addr",
			"serviceTypeId", "serviceTypeName", "price", "userId", "tel",
			"pubTime", "contactPerson", "message" };
	private List<Map<String, String>> listItems = new ArrayList<Map<String, String>>();
	private UserDemandAdapter adapter;
	private XListView xListView;
	private RequestQueue mQueue;
	/**
	 * 1-based number of the page most recently requested.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demand);
		ImageView back = (ImageView) findViewById(R.id.d_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DemandActivity.this.finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.demand_title_text);
		// UserType "2" picks the work-order title here and, in getDemand, filters by fwsId instead
		// of userId.
		title.setText(MyApp.UserType.equals("2") ? "我的工单" : "我的订单");
		mQueue = MyApp.getQueue(this);
		xListView = (XListView) findViewById(R.id.xListView1);
		adapter = new UserDemandAdapter(this, listItems);
		xListView.setAdapter(adapter);
		xListView.setXListViewListener(new IXListViewListener() {
			@Override
			public void onRefresh() {
				page = 1;
				getDemand();
			}

			@Override
			public void onLoadMore() {
				// Advanced before the request; getDemand steps it back when that page is empty or
				// fails, so the next load-more asks for the same page again.
				page = page + 1;
				getDemand();
			}
		});
		xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 列表有表头，position 比数据下标大 1
				int i = position - 1;
				if (i >= 0 && i < listItems.size()) {
					Intent intent = new Intent(DemandActivity.this,
							MyDemandInfoActivity.class);
					intent.putExtra("id", listItems.get(i).get("id"));
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 返回时重新加载，显示最新状态
		page = 1;
		getDemand();
	}

	/**
	 * 获取我的订单，第一页替换列表，之后的页追加
	 */
	private void getDemand() {
		// The callbacks use p, the page this request asked for, because page may have changed by
		// the time the reply arrives.
		final int p = page;
		Map<String, String> map = new HashMap<String, String>();
		map.put(MyApp.UserType.equals("2") ? "fwsId" : "userId", MyApp.UserID);
		map.put("page", String.valueOf(p));
		map.put("pagesize", "10");
		JsonObjectRequest jsonRequest = new JsonObjectRequest(MyApp.serverUrl
				+ "api/order/my.do", new JSONObject(map),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject obj) {
						try {
							if (obj.getString("code").equals("0")) {
								JSONArray array = obj.getJSONArray("data");
								// Only a first-page reply clears the list; e.g. after page 3 the
								// list holds up to 30 rows, and a refresh cuts it back to the
								// first 10 returned.
								if (p == 1) {
									listItems.clear();
								} else if (array.length() == 0) {
									page = page - 1;
									Toast.makeText(DemandActivity.this,
											"没有更多的订单了", Toast.LENGTH_SHORT)
											.show();
								}
								for (int i = 0; i < array.length(); i++) {
									JSONObject row = array.getJSONObject(i);
									Map<String, String> smap = new HashMap<String, String>();
									for (String key : KEYS) {
										smap.put(key, row.optString(key));
									}
									listItems.add(smap);
								}
								adapter.notifyDataSetChanged();
							} else {
								if (p > 1) {
									page = page - 1;
								}
								Toast.makeText(DemandActivity.this, "没有获取到订单",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Both calls run after every reply, so whichever refresh or load indicator
						// is active stops.
						xListView.refreshComplete();
						xListView.loadComplete();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (p > 1) {
							page = page - 1;
						}
						xListView.refreshComplete();
						xListView.loadComplete();
						Toast.makeText(DemandActivity.this, "网络错误，请重试",
								Toast.LENGTH_SHORT).show();
					}
				});
		mQueue.add(jsonRequest);
	}
}
