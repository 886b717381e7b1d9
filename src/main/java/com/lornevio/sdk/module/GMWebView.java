/*
 * Extends WebView with two overlay children: a thin horizontal progress bar fed by the inner
 * chrome client, and a translucent menu bar of back, forward, refresh, share and close buttons.
 * WebView places children at absolute content coordinates, so onScrollChanged moves both overlays
 * to the current scroll offset to keep them fixed on screen while the page scrolls. The
 * constructor builds the progress bar and the menu before it installs the chrome client, whose
 * callback reads mProgressBar.
 */
package com.lornevio.sdk.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lornevio.base.Res;

@SuppressLint({ "NewApi", "RtlHardcoded" })
public class GMWebView extends WebView {
	private Context mContext;
	private ProgressBar mProgressBar;
	private RelativeLayout mMainLayout;
	private RelativeLayout mMenuLayout;
	private Button btnBack;
	private Button btnGo;
	private Button btnRefresh;
	private Button btnShare;
	private Button btnClose;
	
	@SuppressLint({ "NewApi", "RtlHardcoded" })
	public GMWebView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		mContext = context;
		setWebViewProgressBar();
		setMainMenuButton();
		setWebChromeClient(new WebChromeClient());
	}
	
	private void setWebViewProgressBar() {		
		mProgressBar = new ProgressBar(mContext, null, Res.attr(mContext, "progressBarStyleHorizontal"));
		// Only the full width and 20 px height carry over: addView converts these LinearLayout
		// params into the WebView's absolute params with x and y at 0, which is what
		// onScrollChanged later casts.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 20);
		mProgressBar.setLayoutParams(params);		
		mProgressBar.setMax(100);
		addView(mProgressBar);
	}
	
	@SuppressLint("RtlHardcoded")
	private void setMainMenuButton() {		
		mMainLayout = new RelativeLayout(mContext);
		// This full-size container gives the menu a top or bottom edge to align to, and
		// onScrollChanged re-places it at the scroll offset.
		RelativeLayout.LayoutParams mainParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		mMainLayout.setLayoutParams(mainParam);
		
		mMenuLayout = new RelativeLayout(mContext);
		mMenuLayout.setBackgroundColor(Color.parseColor("#000000"));
		// An alpha of 200 out of 255 makes the black bar translucent; setMenuBackgroundAlpha later
		// acts on whatever the background drawable is at that time.
		mMenuLayout.getBackground().setAlpha(200);
		mMenuLayout.setGravity(Gravity.BOTTOM);
		// The bar is 80 px tall, and the 50 px buttons with a 15 px bottom margin sit inside it.
		RelativeLayout.LayoutParams menuParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,80);
		menuParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mMenuLayout.setLayoutParams(menuParam);
		
		
		//Back Button
		btnBack = new Button(mContext);
		btnBack.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext, "menu_back")));
		RelativeLayout.LayoutParams ButtonLeft = new RelativeLayout.LayoutParams(50, 50);
		ButtonLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Each button is aligned to the parent's left edge on its own, and start margins of 50,
		// 250, 450 and 650 space them 200 px apart. The setMargins call that follows supplies the
		// 15 px bottom margin.
		ButtonLeft.setMarginStart(50);
		ButtonLeft.setMargins(0, 0, 0, 15);
		btnBack.setLayoutParams(ButtonLeft);
		btnBack.setGravity(Gravity.CENTER);
		btnBack.setOnClickListener(btnBack_Event);
		mMenuLayout.addView(btnBack);
		
		//Forward Button
		btnGo = new Button(mContext);
		btnGo.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext, "menu_go")));
		RelativeLayout.LayoutParams ButtonLeft1 = new RelativeLayout.LayoutParams(50, 50);
		ButtonLeft1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		ButtonLeft1.setMarginStart(250);
		ButtonLeft1.setMargins(0, 0, 0, 15);
		btnGo.setLayoutParams(ButtonLeft1);
		btnGo.setGravity(Gravity.CENTER);
		btnGo.setOnClickListener(btnGo_Event);
		mMenuLayout.addView(btnGo);
		
		//Refresh Button
		btnRefresh = new Button(mContext);
		btnRefresh.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext, "menu_refresh")));
		RelativeLayout.LayoutParams ButtonLeft2 = new RelativeLayout.LayoutParams(50, 50);
		ButtonLeft2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		ButtonLeft2.setMarginStart(450);
		ButtonLeft2.setMargins(0, 0, 0, 15);
		btnRefresh.setLayoutParams(ButtonLeft2);
		btnRefresh.setGravity(Gravity.CENTER);
		btnRefresh.setOnClickListener(btnRefresh_Event);
		mMenuLayout.addView(btnRefresh);
		
		//Share Button
		btnShare = new Button(mContext);
		btnShare.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext, "menu_share")));
		RelativeLayout.LayoutParams ButtonLeft3 = new RelativeLayout.LayoutParams(50, 50);
		ButtonLeft3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		ButtonLeft3.setMarginStart(650);
		ButtonLeft3.setMargins(0, 0, 0, 15);
		btnShare.setLayoutParams(ButtonLeft3);
		btnShare.setGravity(Gravity.CENTER);
		btnShare.setOnClickListener(btnShare_Event);
		// The share button stays hidden until setButtonShare(true). Every button is positioned
		// from an edge on its own, so hiding this one shifts no other.
		btnShare.setVisibility(View.GONE);
		mMenuLayout.addView(btnShare);
		
		//Close Button
		btnClose = new Button(mContext);
		btnClose.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext, "menu_close")));
		RelativeLayout.LayoutParams ButtonRight = new RelativeLayout.LayoutParams(50, 50);
		ButtonRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ButtonRight.setMarginEnd(50);
		ButtonRight.setMargins(0, 0, 0, 15);
		btnClose.setGravity(Gravity.CENTER);
		btnClose.setLayoutParams(ButtonRight);		
		btnClose.setOnClickListener(btnClose_Event);
		mMenuLayout.addView(btnClose);
		
		mMainLayout.addView(mMenuLayout);
		addView(mMainLayout);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		 super.onScrollChanged(l, t, oldl, oldt);
		 // LayoutParams here is the AbsoluteLayout.LayoutParams inherited through WebView. The
		 // cast holds because addView converted the progress bar's params.
		 @SuppressWarnings("deprecation")
		LayoutParams lp = (AbsoluteLayout.LayoutParams)mProgressBar.getLayoutParams();   
		 // l and t are the new scroll offsets in content pixels. After scrolling down 300 px, t is
		 // 300 and the bar is drawn at content y 300, which is the top of the visible area.
		 lp.x = l;     
		 lp.y = t;
		 mProgressBar.setLayoutParams(lp);
		 
		 // The main layout is also moved to the viewport origin at full size, so a bottom-aligned
		 // menu stays at the bottom of the screen.
		 LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, l, t); 
		 mMainLayout.setLayoutParams(params);
        }   
	
	@SuppressLint("RtlHardcoded")
	public void setMenuTop(boolean Top) {
		if(Top) {
			RelativeLayout.LayoutParams menuParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,80);
			menuParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mMenuLayout.setLayoutParams(menuParam);
		}
		else {
			RelativeLayout.LayoutParams menuParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,80);
			menuParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mMenuLayout.setLayoutParams(menuParam);
		}
	}
	
	public void setMenuBackgroundColor(String color) {
		mMenuLayout.setBackgroundColor(Color.parseColor(color));
	}
	
	// This acts on the current background, so call it after setMenuBackgroundColor or
	// setMenuBackgroundImage. After setMenuBackgroundImage(0) there is no background, and
	// getBackground returns null.
	public void setMenuBackgroundAlpha(int Alpha) {
		mMenuLayout.getBackground().setAlpha(Alpha);
	}
	
	public void setMenuBackgroundImage(int drawableId) {
		mMenuLayout.setBackgroundResource(drawableId);
	}
	
	@SuppressWarnings("deprecation")
	public void setButtonBackPress(boolean enable) {
		if(enable) {
			btnBack.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext, "menu_back")));
		}
		else {
			btnBack.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext, "menu_back_false")));
		}
	}
	
	@SuppressWarnings("deprecation")
	public void setButtonGoPress(boolean enable) {
		if(enable) {
			btnGo.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext, "menu_go")));
		}
		else {
			btnGo.setBackground(mContext.getResources().getDrawable(Res.drawable(mContext, "menu_go_false")));
		}
	}
	
	public void setButtonShare(boolean show) {
		if(show) {
			btnShare.setVisibility(View.VISIBLE);
		}
		else {
			btnShare.setVisibility(View.GONE);
		}
	}
	
	protected OnClickListener btnBack_Event = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The page script is notified through a javascript: URL before the history step. This
			// call runs even when there is no history to go back to.
			loadUrl("javascript:apppay.pageTransfer(-1)");
			if (GMWebView.this.canGoBack()) {
				GMWebView.this.goBack();                
            }			
		}
	};
	
	protected OnClickListener btnGo_Event = new OnClickListener() {
		@Override
		public void onClick(View v) {			
			// Forward works like back, with 1 as the argument, and goForward runs only when
			// forward history exists.
			loadUrl("javascript:apppay.pageTransfer(1)");
			if (GMWebView.this.canGoForward()) {
				GMWebView.this.goForward();   
            }	
		}
	};
	
	protected OnClickListener btnRefresh_Event = new OnClickListener() {
		@Override
		public void onClick(View v) {			
			GMWebView.this.reload();
		}
	};
	
	protected OnClickListener btnShare_Event = new OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	
	// The constructor's context must be an Activity; any other context fails the cast when the
	// button is clicked.
	protected OnClickListener btnClose_Event = new OnClickListener() {
		@Override
		public void onClick(View v) {
			((Activity)mContext).finish();
		}
	};
	
	// The class is inner rather than static, so it updates the enclosing view's mProgressBar.
	public class WebChromeClient extends android.webkit.WebChromeClient   {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		    Log.i("ProgressWebView", "GMLog_ WebView Progres:"+ newProgress + "%");
		    // At 100 the bar is hidden. Any lower value, such as 40 on the next load, shows it
		    // again and fills it to 40 of the maximum of 100.
		    if (newProgress == 100) {
		    	mProgressBar.setVisibility(View.GONE);
		 	}else {
		 		if (mProgressBar.getVisibility() == View.GONE){
		 			mProgressBar.setVisibility(View.VISIBLE);
		 		}
		 		mProgressBar.setProgress(newProgress);
		 	}
		 	super.onProgressChanged(view, newProgress);
		 }
	}
}
