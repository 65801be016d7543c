package com.ralverio.companionutil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells its listener its new height whenever its size changes, as when the soft
 * keyboard opens. The call is posted, so the listener may change the layout.
 */
public class CompanionUtilSoftKeyListenerLinearLayout extends LinearLayout {

	public interface OnSoftKeyShownListener {
		void onSoftKeyShown(int viewHeight);
	}

	private OnSoftKeyShownListener mListener;

	public CompanionUtilSoftKeyListenerLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(OnSoftKeyShownListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onSoftKeyShown(h);
				}
			}
		});
	}
}
