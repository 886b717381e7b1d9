/*
 * A VideoView subclass that changes only its measuring. Its one constructor takes just a context,
 * so it is created in code, not inflated from XML.
 */
package com.lornevio.sdk.module;

import android.content.Context;
import android.widget.VideoView;

/**
 * 填满父视图的视频背景
 */
public class CustomVideoView extends VideoView {

	public CustomVideoView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the video's aspect ratio and takes the whole space the parent offers.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}
}
