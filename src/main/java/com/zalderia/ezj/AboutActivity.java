package com.zalderia.ezj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalderia.ezj.utils.MyApp;

/**
 * About screen: the app's version name, whether the server names a different version, and links
 * to the terms of service and the provider registration page.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		ImageView back = (ImageView) findViewById(R.id.d_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView verName = (TextView) findViewById(R.id.about_vername_text);
		verName.setText(MyApp.ver);
		TextView ver = (TextView) findViewById(R.id.about_ver_text);
		// MyApp.sver stays "" until the init extra names the server's version.
		if (MyApp.sver.equals("") || MyApp.sver.equals(MyApp.ver)) {
			ver.setText("已是最新版本");
		} else {
			ver.setText("有新版本 " + MyApp.sver);
		}
		LinearLayout termLayout = (LinearLayout) findViewById(R.id.about_term_layout);
		termLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(AboutActivity.this, TermOfServiceActivity.class));
			}
		});
		LinearLayout regLayout = (LinearLayout) findViewById(R.id.about_servicereg_layout);
		regLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(AboutActivity.this, ServiceREGActivity.class));
			}
		});
	}
}
