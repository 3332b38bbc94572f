/*
 * Binds the user's own demand rows, one string map each, to a ListView. Each row shows an icon
 * chosen by service type, a coloured status label, the service name and dates. getView inflates
 * the layout and caches its views in a ListItemView holder only for new rows, and takes the holder
 * back from the tag of recycled ones. It then resets every shown field, so nothing carries over
 * from a previous row.
 */
package com.zalderia.ezj.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.zalderia.ezj.utils.MyApp;
import com.zalderia.ezj.R;
import com.zalderia.ezj.utils.BitmapCache;

import java.util.List;
import java.util.Map;

public class UserDemandAdapter extends BaseAdapter {
	/**
	 * Each map must hold serviceTypeId, status, serviceTypeName and pubTime.
	 */
	private List<Map<String, String>> mlistItems;
	private Context mContext;
	ListItemView listItemView = null;
	private RequestQueue queue;
	private ImageLoader imageLoader;

	public UserDemandAdapter(Context context, List<Map<String, String>> listItems) {
		this.mlistItems = listItems;
		this.mContext = context;
		queue = MyApp.getQueue(context);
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

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			listItemView = new ListItemView();
			// 获取到list中自定义的布局文件
			convertView = LayoutInflater.from(mContext).inflate(R.layout.user_demand_list, null);

			listItemView.imageView = (ImageView) convertView.findViewById(R.id.ud_ico_image);
			listItemView.statusTextView = (TextView) convertView.findViewById(R.id.ud_status_text);
			listItemView.serviceNameTextView = (TextView) convertView.findViewById(R.id.ud_service_text);
			listItemView.timeTextView = (TextView) convertView.findViewById(R.id.ud_time_text);
			listItemView.validTextView = (TextView) convertView.findViewById(R.id.ud_valid_text);
			
			convertView.setTag(listItemView);

		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// The drawable named ico plus serviceTypeId is looked up in this package, so id 5 gives
		// ico5.
		listItemView.imageView.setImageResource(
				mContext.getResources().getIdentifier("ico"+mlistItems.get(position).get("serviceTypeId").toString(),
				"drawable", 
				mContext.getPackageName()));
		
		listItemView.statusTextView.setTextColor(Color.RED);
		// status must be an integer string; text such as abc makes Integer.valueOf throw
		// NumberFormatException. Code 1 and any code outside 1 to 9 both show 订单异常 in yellow, 2 is
		// yellow, 3, 6 and 9 are red, and 4, 5, 7 and 8 are green, with 7 and 8 sharing the label
		// 完成. Every branch sets both text and colour, so a recycled row never keeps an earlier
		// status.
		switch (Integer.valueOf(mlistItems.get(position).get("status").toString())) {
		case 1:
			listItemView.statusTextView.setText("订单异常");
			listItemView.statusTextView.setTextColor(Color.YELLOW);
			break;
		case 2:
			listItemView.statusTextView.setText("等待付款");
			listItemView.statusTextView.setTextColor(Color.YELLOW);
			break;
		case 3:
			listItemView.statusTextView.setText("已经取消");
			listItemView.statusTextView.setTextColor(Color.RED);
			break;
		case 4:
			listItemView.statusTextView.setTextColor(Color.GREEN);
			listItemView.statusTextView.setText("等待抢单");
			break;
		case 5:
			listItemView.statusTextView.setTextColor(Color.GREEN);
			listItemView.statusTextView.setText("等待上门服务");
			break;
		case 6:
			listItemView.statusTextView.setText("订单超时");
			listItemView.statusTextView.setTextColor(Color.RED);
			break;
		case 7:
			listItemView.statusTextView.setText("完成");
			listItemView.statusTextView.setTextColor(Color.GREEN);
			break;
		case 8:
			listItemView.statusTextView.setText("完成");
			listItemView.statusTextView.setTextColor(Color.GREEN);
			break;
		case 9:
			listItemView.statusTextView.setText("支付失败");
			listItemView.statusTextView.setTextColor(Color.RED);
			break;

		default:
			listItemView.statusTextView.setText("订单异常");
			listItemView.statusTextView.setTextColor(Color.YELLOW);
			break;
		}
		listItemView.serviceNameTextView.setText(mlistItems.get(position).get("serviceTypeName").toString());
		// The publication date is shown as received, after a fixed prefix, without any parsing.
		listItemView.timeTextView.setText("发布日期:" + mlistItems.get(position).get("pubTime").toString());
		listItemView.validTextView.setText("有效日期:" + mlistItems.get(position).get("pubTime").toString());

		return convertView;
	}



	/**
	 * The holder is kept as the row view's tag, so findViewById runs only once per inflated row.
	 */
	public final class ListItemView {
		public ImageView imageView; 		 //服务类型图片
		public TextView statusTextView;	 //办单状态
		public TextView serviceNameTextView; //服务类型的名字
		
		public TextView nameTextView;
		public TextView telTextView;
		public TextView addTextView;
		public TextView timeTextView; 	 //发布日期
		public TextView validTextView; 		 //有效日期
	}
}
