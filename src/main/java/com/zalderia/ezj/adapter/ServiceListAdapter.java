package com.zalderia.ezj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.zalderia.ezj.R;
import com.zalderia.ezj.utils.BitmapCache;
import com.zalderia.ezj.utils.CircularImage;
import com.zalderia.ezj.utils.MyApp;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

/**
 * Adapter for service-provider rows. It reads userAvatar, score, uname, addr and distance.
 */
public class ServiceListAdapter extends BaseAdapter {
	private List<Map<String, String>> mlistItems;
	private Context mContext;
	ListItemView listItemView = null;
	private RequestQueue queue;
	private ImageLoader imageLoader;
	public ServiceListAdapter(Context context,List<Map<String, String>> listItems) {
		this.mlistItems = listItems;
		this.mContext = context;
		// Each adapter has its own image loader with BitmapCache, over the app's one request queue.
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			listItemView = new ListItemView();
			// 获取到list中自定义的布局文件
			convertView = LayoutInflater.from(mContext).inflate(R.layout.service_list, null);

			listItemView.icoImageView = (CircularImage) convertView.findViewById(R.id.list_service_circularImage1);
			listItemView.nameTextView = (TextView) convertView.findViewById(R.id.list_service_name);
			listItemView.disTextView = (TextView) convertView.findViewById(R.id.list_service_dis);
			listItemView.addTextView = (TextView) convertView.findViewById(R.id.list_service_adder);
			listItemView.ratingBar = (RatingBar) convertView.findViewById(R.id.list_service_ratingBar1);

			System.out.println("getconvertView1"
							 );
			convertView.setTag(listItemView);

		} else {

			listItemView = (ListItemView) convertView.getTag();
		}		
		// The avatar request is issued on every bind, recycled or not, so the image follows the
		// current position. The placeholder is shown while loading and on failure. A recycled row's
		// earlier request is cancelled, so its late answer can't replace this position's avatar.
		if (listItemView.avatar != null) listItemView.avatar.cancelRequest();
		ImageListener listener = ImageLoader.getImageListener(listItemView.icoImageView,
				R.drawable.me_head_bg, R.drawable.me_head_bg);
		listItemView.avatar = imageLoader.get(MyApp.serverUrl + mlistItems.get(position).get("userAvatar"), listener);
	
		// The literal text "null" means no score. Such rows show zero stars instead of reaching
		// Float.valueOf, which would throw on it.
		if(!mlistItems.get(position).get("score").toString().trim().equals("null")){
	
		listItemView.ratingBar.setRating( Float.valueOf(mlistItems.get(position).get("score")));
		}
		else{
			listItemView.ratingBar.setRating(0);
		}
		
		listItemView.nameTextView.setText(mlistItems.get(position).get("uname"));
		listItemView.addTextView.setText(mlistItems.get(position).get("addr"));
		DecimalFormat df = new DecimalFormat("###.0");
		// Distance is formatted only when it is not the text "null", and cleared when it is. It keeps
		// one decimal, so 3.46 gives "3.5".
		if(!mlistItems.get(position).get("distance").toString().equals("null")){
		listItemView.disTextView.setText(df.format( Double.parseDouble(mlistItems.get(position).get("distance").toString())));
		}
		else{
			listItemView.disTextView.setText("");
		}

		return convertView;
	}

	public final class ListItemView {
		public CircularImage icoImageView;
		public TextView nameTextView;
		public TextView disTextView;
		public TextView addTextView;
		public RatingBar ratingBar;
		public ImageLoader.ImageContainer avatar; //头像的请求

	}
}
