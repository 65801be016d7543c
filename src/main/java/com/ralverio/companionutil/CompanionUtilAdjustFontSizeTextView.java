package com.ralverio.companionutil;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

/*
 *   Adjusts the font size and left padding of the text whenever the layout or the configuration changes,
 *   stepping down through fixed font sizes until the text fits the view width
 */
public class CompanionUtilAdjustFontSizeTextView extends TextView {

	/** Log output tag. */
	private static final String TAG = CompanionUtilAdjustFontSizeTextView.class.getSimpleName();

	private Context mContext;

	/**
	 * -1 means onLayout has not run yet. A configuration change before the first layout passes
	 * these values to resize, which then uses -1 as left.
	 */
	private int mLeft = -1;
	private int mTop = -1;
	private int mRight = -1;
	private int mBottom = -1;

	// Text size constants
	private static final float LARGE_TEXT_DIP = (float) 25.0;
	private static final float MEDIUM_TEXT_DIP = (float) 21.0;
	private static final float MIN_TEXT_DIP = (float) 18.0;

	// Padding constant
	private static final int PADDING = 11;

	// Margin Constant
	private static final int MARGIN = 22;

	// Pixel text dimensions
	private float mLargeTextPx;
	private float mMediumTextPx;
	private float mMinTextPx;
	private float mPaddingPx;
	private float mMarginPx;

	// Constructors
	public CompanionUtilAdjustFontSizeTextView (Context pContext) {
		super(pContext);
		mContext = pContext;
		setup();
	}

	public CompanionUtilAdjustFontSizeTextView (Context pContext, AttributeSet pAttr) {
		super(pContext, pAttr);
		mContext = pContext;
		setup();
	}

	// Pseudo-constructor that sets up pixel text dimensions
	private void setup() {
		// Density turns the dp constants into pixels once. For example, density 3 gives 75, 63 and
		// 54 px text sizes, a 33 px minimum padding and a 66 px margin.
		final float scale = getContext().getResources().getDisplayMetrics().density;
		mLargeTextPx = LARGE_TEXT_DIP * scale;
		mMediumTextPx = MEDIUM_TEXT_DIP * scale;
		mMinTextPx = MIN_TEXT_DIP * scale;
		mPaddingPx = PADDING * scale;
		mMarginPx = MARGIN * scale;
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		// Remember the layout bounds and adjust the font size and text padding
		super.onLayout(changed, left, top, right, bottom);
		mLeft = left;
		mTop = top;
		mRight = right;
		mBottom = bottom;
		resize(left, top, right, bottom);
	}

	/**
	 * Only left and the view's own width feed the result; top, right and bottom are only logged.
	 */
	private void resize(int left, int top, int right, int bottom) {
		final int width = getWidth();
			
		float fontSize = mLargeTextPx;
		
		// Get Screen Width
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		Point point = new Point();
		disp.getSize(point);
		int sw = point.x;
		
		// Measure the text width
		Paint testPaint = new Paint();
		testPaint.setTextSize(fontSize);
		float textWidth = testPaint.measureText(this.getText().toString());

		// Adjust the view font size to show parent length - edge
		// Iterate through various font sizes starting at the largest until the text fits in the available space
		while(( (width - mMarginPx < textWidth) || (fontSize > mLargeTextPx)) && !(mMinTextPx >= fontSize)) {
			// Each pass drops one step: 25, then 21, then 18 dp. The loop ends when the text fits
			// within the width minus the margin, or when 18 dp is reached even if the text still
			// overflows.
			if(fontSize > mLargeTextPx) {
				fontSize = mLargeTextPx;
			}
			else if(fontSize > mMediumTextPx) {
				fontSize = mMediumTextPx;
			}
			else if(fontSize > mMinTextPx) {
				fontSize = mMinTextPx;
			}
			testPaint.setTextSize(fontSize);
			textWidth = testPaint.measureText(this.getText().toString());
		}

		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

		CompanionUtilLogUtil.i(TAG, "[" + textWidth + "]" + this.getText().toString());
		// This puts the text's centre at half the display width, with left counted from the
		// display edge. Example: width 1080, left 40, text 400 gives 540 - 40 - 200 = 300 px.
		int localPadding = (int)((sw / 2) - left - (textWidth / 2.0f) );
		
		CompanionUtilLogUtil.i(TAG, "leftPadding[" + localPadding + "]," + left + "," + top + "," + right + "," + bottom);

		// Reset padding to adjust to new layout parameters
		// Keep at least the minimum padding
		if(localPadding < mPaddingPx)
			localPadding = (int) mPaddingPx;
		
		// Only the left padding changes; the other three sides are kept as they are.
		this.setPadding(localPadding, this.getPaddingTop(), this.getPaddingRight(), this.getPaddingBottom());
	}
	
	// On configuration change, UI elements need to be re-adjusted
	// Screen size affects updated font sizes for UI features
	@Override
	protected void onConfigurationChanged (Configuration pNewConfig) {
		super.onConfigurationChanged(pNewConfig);
		// The bounds saved by the last onLayout are reused because a configuration change does not
		// supply them.
		resize(mLeft, mTop, mRight, mBottom);
	}
}
