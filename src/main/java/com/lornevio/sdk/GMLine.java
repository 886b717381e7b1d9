package com.lornevio.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lornevio.base.Comm;

/**
 * LINE 分享
 */
public class GMLine {
	private static final String LinePackage = "jp.naver.line.android";
	private Context mContext;

	public GMLine(Context context) {
		mContext = context;
	}

	/** Sends the text to LINE, or opens LINE's store page when LINE is not installed. */
	public void Share(String text) {
		if (Comm.checkApkExist(mContext, LinePackage)) {
			// Uri.encode escapes spaces, slashes and other reserved characters so the text stays
			// one path segment; for example, 'a b' becomes 'a%20b'.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/" + Uri.encode(text)));
			mContext.startActivity(intent);
		} else {
			Comm.openApplicationMarket(mContext, LinePackage);
		}
	}
}
