package com.zalderia.ezj;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

/**
 * Shows the shop page, the same address the side menu's link entry opens, in a WebView.
 */
public class WebActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		ImageView back = (ImageView) findViewById(R.id.d_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView web = (WebView) findViewById(R.id.webView1);
		web.loadUrl("http://shop.example/gouwu/wishmb/home.shtml?id=313");
	}
}
