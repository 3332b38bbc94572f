/*
 * Binds demand rows, one string map each, to a ListView, showing an icon chosen by service type,
 * the distance in kilometres, the service name and dates. getView inflates a layout and looks up
 * its views into a ListItemView holder only for new rows, and takes the holder back from the tag
 * of recycled ones. It then overwrites every shown field, so no value from a previous row
 * survives.
 */
package com.zalderia.ezj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalderia.ezj.R;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

public class MianDemandAdapter extends BaseAdapter {
	/**
	 * Each map must hold serviceTypeId, distance, serviceTypeName and pubTime.
	 */
	private List<Map<String, String>> mlistItems;
	private Context mContext;
	ListItemView listItemView = null;

	public MianDemandAdapter(Context context,List<Map<String, String>> listItems) {
		this.mlistItems = listItems;
		this.mContext = context;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			listItemView = new ListItemView();
			// 获取到list中自定义的布局文件
			convertView = LayoutInflater.from(mContext).inflate(R.layout.main_demand_adapter, null);

			listItemView.imageView = (ImageView) convertView.findViewById(R.id.md_ico_image);
			listItemView.disTextView = (TextView) convertView.findViewById(R.id.md_dis_text);
			listItemView.serviceNameTextView = (TextView) convertView.findViewById(R.id.md_service_text);
			listItemView.timeTextView = (TextView) convertView.findViewById(R.id.md_time_text);
			listItemView.validTextView = (TextView) convertView.findViewById(R.id.md_valid_text);

			convertView.setTag(listItemView);

		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// The icon is looked up by name in this package, so serviceTypeId 3 gives the drawable
		// named ico3.
		listItemView.imageView.setImageResource(
				mContext.getResources().getIdentifier("ico"+mlistItems.get(position).get("serviceTypeId").toString(),
				"drawable", mContext.getPackageName()));

		// The pattern ###.0 keeps one decimal and forces no leading zero: 3.46 gives 3.5, and 0.5
		// gives .5.
		DecimalFormat df = new DecimalFormat("###.0");

		// distance must parse as a number; any other text makes parseDouble throw
		// NumberFormatException.
		listItemView.disTextView.setText("距离："+df.format(Double.parseDouble(mlistItems.get(position).get("distance").toString()))+"公里");
		listItemView.serviceNameTextView.setText(mlistItems.get(position).get("serviceTypeName").toString());
		listItemView.timeTextView.setText("发布日期:" + mlistItems.get(position).get("pubTime").toString());
		listItemView.validTextView.setText("有效日期:" + mlistItems.get(position).get("pubTime").toString());

		return convertView;
	}

	public final class ListItemView {
		public ImageView imageView; 		 //服务类型图片
		public TextView disTextView;	 //距离
		public TextView serviceNameTextView; //服务类型的名字


		public TextView timeTextView; 	 //发布日期
		public TextView validTextView; 		 //有效日期
	}
}
