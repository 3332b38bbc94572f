/*
 * Shows a fixed web page in a WebView under a back arrow that closes the screen, with GBK as the
 * default text encoding.
 */
package com.zalderia.ezj;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

public class ServiceREGActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_reg);
		ImageView back = (ImageView) findViewById(R.id.d_back);
        back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        WebView web = (WebView) findViewById(R.id.webView1);
        // GBK decodes the page's bytes when the page itself declares no encoding.
        web.getSettings().setDefaultTextEncodingName("gbk");
        web.loadUrl("http://www.provider-service.example/xy.htm");
	}
}
