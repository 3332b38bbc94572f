/*
 * Lists the messages stored in the local msg table. All rows are read once in onCreate, turned
 * into string maps and added to the list that backs the MessageAdapter in the XListView.
 * Pull-to-refresh and load-more only end their indicators, so the list shows the table as it was
 * when the screen opened. The clean label switches the adapter in and out of delete mode.
 */
package com.zalderia.ezj;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.zalderia.ezj.adapter.MessageAdapter;
import com.zalderia.ezj.utils.DatabaseHelper;
import com.zalderia.ezj.utils.XListView;
import com.zalderia.ezj.utils.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageActivity extends Activity{
	/**
	 * getDbMsg fills this list after the adapter is created, then calls notifyDataSetChanged.
	 */
	private List<Map<String, String>> listItems=new ArrayList<Map<String, String>>();//数据源
	private MessageAdapter adapter;//适配器
	private XListView xListView;//listview
	private RequestQueue mQueue;
	/**
	 * Tracks the delete mode last passed to adapter.setDel, so each tap can flip it.
	 */
	private boolean isDel=false;//是否可删除
	private TextView cleanTextView;//清除按钮
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		ImageView back=(ImageView) findViewById(R.id.d_back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		xListView=(XListView) findViewById(R.id.xListView1);
		adapter=new MessageAdapter(MessageActivity.this, listItems);
		xListView.setAdapter(adapter);
		// Neither callback reloads data. They only stop the list's refresh and loading indicators.
		xListView.setXListViewListener(new IXListViewListener() {
			
			@Override
			public void onRefresh() {
				xListView.refreshComplete();
			}
			
			@Override
			public void onLoadMore() {
				xListView.loadComplete();
			}
		});
		cleanTextView=(TextView) findViewById(R.id.msg_clean_text);
		cleanTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap in delete mode leaves it and shows the delete label. Otherwise it enters
				// delete mode and shows the cancel label.
				if (isDel) {
					isDel=false;
					cleanTextView.setText("删除");
					adapter.setDel(false);
				}else {
					isDel=true;
					cleanTextView.setText("取消");
					adapter.setDel(true);
				}
			}
		});
		// Runs after the adapter is attached, so the notifyDataSetChanged at its end redraws the
		// list.
		getDbMsg();
	}
	
	/***
	 * 
	 * 读取本地数据库消息
	 * 
	 */
	private void getDbMsg(){
		DatabaseHelper database=new DatabaseHelper(MessageActivity.this);
		SQLiteDatabase db=database.getReadableDatabase();
		// The query has no ORDER BY, so the rows appear in whatever order SQLite returns them.
		Cursor c= db.rawQuery("select * from msg", null);//查询并获得游标
		if (c.moveToFirst()) {
			// moveToFirst has already placed the cursor on row 0. Each pass reads one row into a
			// map and then moves to the next, for getCount passes.
			for (int i = 0; i < c.getCount(); i++) {
				Map<String, String> map=new HashMap<String, String>();
				map.put("id", c.getString(c.getColumnIndex("id")));
				map.put("sendUserAvatar", c.getString(c.getColumnIndex("sendUserAvatar")));
				map.put("sendName", c.getString(c.getColumnIndex("sendName")));
				map.put("toUserId", c.getString(c.getColumnIndex("toUserId")));
				map.put("sendTime", c.getString(c.getColumnIndex("sendTime")));
				System.out.println(c.getString(c.getColumnIndex("sendTime")));
				map.put("sendUserId", c.getString(c.getColumnIndex("sendUserId")));
				map.put("type", c.getString(c.getColumnIndex("type")));
				map.put("msgContent", c.getString(c.getColumnIndex("msgContent")));
				map.put("id", c.getString(c.getColumnIndex("id")));
				listItems.add(map);
				c.moveToNext();
			}
		}
		// Also called when the table is empty, which leaves the list with no items.
		adapter.notifyDataSetChanged();
		c.close();
		database.close();
		db.close();
	}
}
