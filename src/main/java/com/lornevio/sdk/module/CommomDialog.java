/*
 * A confirmation dialog. Its title and content are stored up front and applied only in onCreate,
 * and both buttons go to one onClick that reports confirm or cancel to an optional
 * OnCloseListener.
 */
package com.lornevio.sdk.module;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lornevio.base.Res;

/**
 * 确认对话框：标题、内容、确定与取消
 */
public class CommomDialog extends Dialog implements View.OnClickListener {
	private String content;
	private String title;
	private OnCloseListener listener;

	public interface OnCloseListener {
		void onClick(Dialog dialog, boolean confirm);
	}

	public CommomDialog(Context context, int themeResId, String content, OnCloseListener listener) {
		super(context, themeResId);
		this.content = content;
		this.listener = listener;
	}

	/**
	 * Returns this for chaining. It takes effect only if called before the dialog is first shown,
	 * because onCreate reads the field at that point.
	 */
	public CommomDialog setTitle(String title) {
		this.title = title;
		return this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getContext();
		setContentView(Res.layout(context, "dialog_commom"));
		// A tap outside does not close the dialog, so the user has to pick one of the two buttons.
		setCanceledOnTouchOutside(false);
		((TextView) findViewById(Res.Id(context, "title"))).setText(title);
		((TextView) findViewById(Res.Id(context, "content"))).setText(content);
		findViewById(Res.Id(context, "submit")).setOnClickListener(this);
		findViewById(Res.Id(context, "cancel")).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any view other than submit, including cancel, counts as a refusal.
		boolean confirm = v.getId() == Res.Id(getContext(), "submit");
		if (listener != null) {
			listener.onClick(this, confirm);
		}
		// Cancel closes the dialog here; confirm leaves closing to the listener.
		if (!confirm) {
			dismiss();
		}
	}
}
