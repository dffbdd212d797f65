package com.norveren.business.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norveren.business.R;
import com.norveren.business.base.BaseActivity;

/**
 * 网页：显示传入的标题并加载传入的url
 */
public class JustWebActivity extends BaseActivity {

	private RelativeLayout rl_back;
	private TextView tv_title;
	private WebView wv;
	private ProgressBar progressbar;

	@Override
	protected int findContentView() {
		return R.layout.activity_just_web;
	}

	@Override
	protected void findViews() {
		rl_back = findAndCastView(R.id.rl_back);
		tv_title = findAndCastView(R.id.tv_title);
		wv = findAndCastView(R.id.wv);
		progressbar = findAndCastView(R.id.progressbar);
	}

	@Override
	protected void setViews(Bundle savedInstanceState) {
		tv_title.setText(getIntent().getStringExtra("title"));
		wv.getSettings().setJavaScriptEnabled(true);
		// 页面内跳转仍在本页打开
		wv.setWebViewClient(new WebViewClient());
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressbar.setProgress(newProgress);
				progressbar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
			}
		});
	}

	@Override
	protected void registerListeners() {
		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void doOtherEvents() {
		wv.loadUrl(getIntent().getStringExtra("url"));
	}
}
