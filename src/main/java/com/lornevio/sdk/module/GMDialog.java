/*
 * Shows toasts, single-button alert dialogs and an indeterminate progress dialog for the stored
 * context. Every UI call is posted to the main looper, so callers may be on any thread. LoadShow
 * and dismiss share mDialog, and both run as main-thread posts in call order. A dismiss issued
 * after LoadShow therefore closes that dialog, while a second LoadShow before dismiss overwrites
 * mDialog and leaves the first dialog showing.
 */
package com.lornevio.sdk.module;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class GMDialog {	
	private Context mContext;
	private ProgressDialog mDialog;

	public GMDialog(Context context) {
		mContext = context;
	}

	public void Task(final String msg)  {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
		      @Override
		      public void run() {
		    	  // The application context is used, so the toast does not depend on an activity.
		    	  Toast.makeText(mContext.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		      }
		    });
	}
	
	public void Alert(final String title, final String msg, final DialogInterface.OnClickListener listener)  {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
		      @Override
		      public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				    AlertDialog  alertDialog = builder.create();
				    alertDialog.setTitle(title);
				    alertDialog.setMessage(msg);
				    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", listener);   
				    alertDialog.show();
		      }
		    });
	}
	
	public void LoadShow(final String Msg)  {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
		      @Override
		      public void run() {
		    	  // The dialog is indeterminate and has no title; the stored reference is the one
		    	  // dismiss later closes.
		    	  mDialog = ProgressDialog.show(mContext, null, Msg, true);     	  
		      }
		    });
	}
	
	public void dismiss() {
		// Checked on the main looper, after any LoadShow posted before this call has stored its dialog.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if(mDialog != null) {
					mDialog.dismiss();
				}
			}
		});
	}
	
}
