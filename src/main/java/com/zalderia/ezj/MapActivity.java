package com.zalderia.ezj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.zalderia.ezj.utils.MyApp;

/**
 * Map screen. Extra "type" "1" shows the "lat"/"lng" extras with a marker (none when they are
 * "null"). Type "0" picks a point: it marks the current fix, and the confirm button returns the
 * edited "addr" and the fix's "lat" and "lng" as strings.
 */
public class MapActivity extends Activity {

	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private EditText adderEditText;
	private String lat, lng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_map);
		ImageView back = (ImageView) findViewById(R.id.d_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		adderEditText = (EditText) findViewById(R.id.map_adder_edit);
		LinearLayout searchLayout = (LinearLayout) findViewById(R.id.map_search_layout);
		Intent intent = getIntent();
		if ("1".equals(intent.getStringExtra("type"))) {
			searchLayout.setVisibility(View.GONE);
			// A point of "null" (a provider with no position) gets no marker.
			if (!"null".equals(intent.getStringExtra("lat")))
				mark(new LatLng(Double.parseDouble(intent.getStringExtra("lat")),
						Double.parseDouble(intent.getStringExtra("lng"))));
			return;
		}
		adderEditText.setText(MyApp.Address);
		mBaiduMap.setMyLocationEnabled(true);
		if (MyApp.locData != null) {
			mBaiduMap.setMyLocationData(MyApp.locData);
			mark(new LatLng(MyApp.locData.latitude, MyApp.locData.longitude));
		}
		Button okButton = (Button) findViewById(R.id.map_search_btn);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("addr", adderEditText.getText().toString().trim());
				data.putExtra("lat", lat);
				data.putExtra("lng", lng);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	/** Centres the map on the point, puts the only marker there and keeps it as the picked point. */
	private void mark(LatLng ll) {
		lat = String.valueOf(ll.latitude);
		lng = String.valueOf(ll.longitude);
		mBaiduMap.clear();
		mBaiduMap.addOverlay(new MarkerOptions().position(ll)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding)));
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(ll));
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}
}
