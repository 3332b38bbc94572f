/*
 * Feeds a ListView with message rows taken from a list of string maps, one map per row, and lets
 * the user delete rows while delete mode is on. getView inflates a new row or reuses a recycled
 * one, keeps its views in a ListItemView holder stored as the row's tag, and fills it from the
 * map. Messages whose type is "2" get the launcher icon and a fixed red name; the others load the
 * sender's avatar through a Volley ImageLoader. setDel shows or hides the close buttons of all
 * rows. A close click either removes the message from the msg table and from the list and rebinds,
 * or shows a dialog when Tools.DateCompare returns false.
 */
package com.zalderia.ezj.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.zalderia.ezj.R;
import com.zalderia.ezj.utils.BitmapCache;
import com.zalderia.ezj.utils.CircularImage;
import com.zalderia.ezj.utils.DatabaseHelper;
import com.zalderia.ezj.utils.MyApp;
import com.zalderia.ezj.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MessageAdapter extends BaseAdapter {
	/**
	 * The adapter keeps the caller's list object itself, so a row removed here also disappears
	 * from the caller's list. Each map must hold type, msgContent, sendTime and id, and rows whose
	 * type is not "2" also need sendName and sendUserAvatar.
	 */
	private List<Map<String, String>> mlistItems;
	private Context mContext;
	/**
	 * Holder of the row being bound; getView overwrites it on every call, so it only refers to the
	 * current row during that call.
	 */
	private ListItemView listItemView = null;
	/**
	 * Delete mode; while true, every bound row shows its close layout.
	 */
	private boolean isDel = false;

	//图片
	private RequestQueue queue;
	private ImageLoader imageLoader;
	public MessageAdapter(Context context,
                          List<Map<String, String>> listItems) {
		this.mlistItems = listItems;
		this.mContext = context;

		//图片
		queue = MyApp.getQueue(context);
		// This adapter gets its own ImageLoader with a fresh BitmapCache, while requests go
		// through the queue that MyApp.getQueue returns.
		imageLoader = new ImageLoader(queue, new BitmapCache());
	}

	@Override
	public int getCount() {
		return mlistItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * notifyDataSetChanged rebinds the visible rows, so their close layouts appear or hide at
	 * once.
	 */
	public void setDel(boolean isdel) {
		this.isDel = isdel;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// The layout is inflated and its views looked up only for a new row; a recycled row brings
		// its holder back from the tag.
		if (convertView == null) {
			listItemView = new ListItemView();
			// 获取到list中自定义的布局文件
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.message_adapter, null);

			listItemView.ico = (CircularImage) convertView.findViewById(R.id.msg_CircularImage);
			listItemView.timeTextView = (TextView) convertView.findViewById(R.id.msg_time_text);
			listItemView.nameTextView = (TextView) convertView.findViewById(R.id.msg_name_text);
			listItemView.msgTextView = (TextView) convertView.findViewById(R.id.msg_text);
			listItemView.closeLayout = (LinearLayout) convertView.findViewById(R.id.msg_close_layout);
			listItemView.closeImageView = (ImageView) convertView.findViewById(R.id.msg_close_btn);
			convertView.setTag(listItemView);

		} else {

			listItemView = (ListItemView) convertView.getTag();
		}

		// Both branches set visibility because a recycled row may still carry the state left by
		// the other mode.
		if (isDel) {
			listItemView.closeLayout.setVisibility(View.VISIBLE);
		} else {
			listItemView.closeLayout.setVisibility(View.GONE);
		}

		// A recycled row's pending avatar request is cancelled, so its late answer can't land on the
		// message this row shows now.
		if (listItemView.avatar != null) listItemView.avatar.cancelRequest();
		// type must be present in every map, or toString on the missing value throws
		// NullPointerException.
		if(mlistItems.get(position).get("type").toString().equals("2")){
			listItemView.ico.setImageResource(R.drawable.ic_launcher);
			listItemView.nameTextView.setText("系统消息");
			listItemView.nameTextView.setTextColor(Color.RED);

		}
		else{

			//图片
			ImageListener listener = ImageLoader.getImageListener(listItemView.ico,
					R.drawable.me_head_bg, R.drawable.me_head_bg);
			listItemView.avatar = imageLoader.get(MyApp.serverUrl + mlistItems.get(position).get("sendUserAvatar"), listener);

			listItemView.nameTextView.setText(mlistItems.get(position).get("sendName").toString());
			// The colour is reset to black because a recycled row may last have shown a red system
			// message.
			listItemView.nameTextView.setTextColor(Color.BLACK);
		}
		listItemView.msgTextView.setText(mlistItems.get(position).get("msgContent").toString());
		listItemView.timeTextView.setText(mlistItems.get(position).get("sendTime").toString());

		// A new listener is set on each bind and captures this bind's position; after a deletion
		// notifyDataSetChanged rebinds the rows, so their listeners pick up the shifted positions.
		listItemView.closeImageView.setOnClickListener(new OnClickListener() {
			@Override
			@SuppressLint("SimpleDateFormat")
			public void onClick(View v) {
				// The current time is formatted in the yyyy-MM-dd HH:mm:ss pattern and passed with
				// sendTime to Tools.DateCompare; the message is deleted only when that call
				// returns true.
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date curDate = new Date(System.currentTimeMillis());
				String str = formatter.format(curDate);

				if (Tools.DateCompare(str, mlistItems.get(position).get("sendTime").toString())) {

					System.out.println("del");
					System.out.println(position);
					DatabaseHelper database = new DatabaseHelper(mContext);
					SQLiteDatabase db = database.getReadableDatabase();
					// The database row is deleted by the message's id before the list entry is
					// dropped, while position still points at that entry.
					db.delete("msg", "id=?",
							new String[] { mlistItems.get(position).get("id").toString() });

					database.close();
					db.close();

					// remove(int) removes by index, so every later row moves up by one.
					mlistItems.remove(position);// 有删除效果
					MessageAdapter.this.notifyDataSetChanged();

				} else {

					final LinearLayout Linear = (LinearLayout) LayoutInflater.from(mContext)
							.inflate(R.layout.alert_dialog,null);
					final Dialog dialog = new AlertDialog.Builder(mContext).create();
					// The dialog is not cancelable, so only the OK button closes it.
					dialog.setCancelable(false);
					dialog.show();
					// The content is set after show() because AlertDialog installs its own layout
					// when it is first shown, which would replace a view set earlier.
					dialog.getWindow().setContentView(Linear);

					TextView textView = (TextView) Linear.findViewById(R.id.dialog_text);
					textView.setText("你只能删除7天以前的信息");

					Button btnOK = (Button) Linear.findViewById(R.id.dialog_ok);

					btnOK.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {

							dialog.dismiss();

						}
					});
				}

			}
		});

		return convertView;
	}

	/**
	 * Views of one row are looked up once per inflated layout and kept as the row's tag; avatar
	 * holds the row's pending image request so the next bind can cancel it.
	 */
	public final class ListItemView {
		public CircularImage ico; //圆形图片
		public TextView nameTextView; //发信息的人名
		public TextView timeTextView; //发信息的时间
		public TextView msgTextView; //消息内容
		public ImageView closeImageView; //关闭
		public LinearLayout closeLayout; //关闭的layout
		public ImageLoader.ImageContainer avatar; //头像的请求
	}
}
