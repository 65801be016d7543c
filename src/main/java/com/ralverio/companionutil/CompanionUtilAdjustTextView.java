package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView class with automatic ratio adjustment(Only CompanionUtilAdjustRatio is available)
 * <table border="1">
 *     <caption>Ratio adjustment targets</caption>
 *     <thead>
 *         <tr>
 *             <th align="center">Attribute name</th>
 *             <th align="center">Namespace</th>
 *             <th align="center">Note</th>
 *         </tr>
 *     </thead>
 *     <tbody>
 *         <tr>
 *             <td align="center">width</td>
 *             <td align="center">android</td>
 *             <td align="left">Corresponding to android:layout_width. The property of the parents layout is not covered</td>
 *         </tr>
 *         <tr>
 *             <td align="center">width</td>
 *             <td align="center">custom</td>
 *             <td align="left">Same as android:layout_width.</td>
 *         </tr>
 *         <tr>
 *             <td align="center">height</td>
 *             <td align="center">android</td>
 *             <td align="left">Corresponding to android:layout_height. The property of the parents layout is not covered</td>
 *         </tr>
 *         <tr>
 *             <td align="center">height</td>
 *             <td align="center">custom</td>
 *             <td align="left">Same as android:layout_height.</td>
 *         </tr>
 *         <tr>
 *             <td align="center">paddingLeft</td>
 *             <td align="center">custom</td>
 *             <td align="left">Same as android:layout_height.</td>
 *         </tr>
 *         <tr>
 *             <td align="center">paddingRight</td>
 *             <td align="center">custom</td>
 *             <td align="left">Same as android:layout_height.</td>
 *         </tr>
 *         <tr>
 *             <td align="center">paddingTop</td>
 *             <td align="center">custom</td>
 *             <td align="left">Same as android:layout_height.</td>
 *         </tr>
 *         <tr>
 *             <td align="center">paddingBottom</td>
 *             <td align="center">custom</td>
 *             <td align="left">Same as android:layout_height.</td>
 *         </tr>
 *         <tr>
 *             <td align="center">paddingStart</td>
 *             <td align="center">android</td>
 *             <td align="left">Same as android:layout_height.</td>
 *         </tr>
 *         <tr>
 *             <td align="center">paddingEnd</td>
 *             <td align="center">android</td>
 *             <td align="left">Same as android:layout_height.</td>
 *         </tr>
 *         <tr>
 *             <td align="center">paddingTop</td>
 *             <td align="center">android</td>
 *             <td align="left">Same as android:layout_height.</td>
 *         </tr>
 *         <tr>
 *             <td align="center">paddingBottom</td>
 *             <td align="center">android</td>
 *             <td align="left">Same as android:layout_height.</td>
 *         </tr>
 *         <tr>
 *             <td align="center">minWidth</td>
 *             <td align="center">android</td>
 *             <td align="left">Same as android:layout_height.</td>
 *         </tr>
 *         <tr>
 *             <td align="center">textSize</td>
 *             <td align="center">android</td>
 *             <td align="left">Same as android:layout_height.</td>
 *         </tr>
 *     </tbody>
 * </table>
 * 
 * -------------<br/>
 * Warning<br/>
 * -------------<br/>
 * All units should be set with "dp",<br/>
 * Refer to {@link com.ralverio.companionutil.CompanionUtilAdjustUtil#getUserAttrPx(String, AttributeSet) getUserAttrPx()},<br/>
 * Except for"minWidth" and "textSize" which are using "sp".<br/>
 * Refer to {@link com.ralverio.companionutil.CompanionUtilAdjustUtil#getAndroidAttrPx(String, AttributeSet) getAndroidAttrPx()}.<br/>
 */
public class CompanionUtilAdjustTextView extends TextView {

	/** Log output tag. */
	private static final String TAG = CompanionUtilAdjustTextView.class
			.getSimpleName();

	/**
	 * Ratio adjustment util.
	 * 
	 */
	private CompanionUtilAdjustUtil mAdjustUtil = new CompanionUtilAdjustUtil(this);

	/** Non-ratio-adjusted original minimum width. */
	private float mMinWidth;

	/** Ratio-adjusted minimum width. */
	private int mRatioMinWidth;

	/** Non-ratio-adjusted original max text size(pixel). */
	private float mTextSize;

	/** Ratio-adjusted text size(pixel). */
	private int mRatioTextSize;

	/**
	 * Constructor.
	 * 
	 * @param context The context
	 * @param attrs   The attribute set
	 */
	public CompanionUtilAdjustTextView(Context context, AttributeSet attrs) {
		// The attributes are read once here; later resize passes scale from the originals stored
		// now.
		super(context, attrs);
		// mAdjustUtil comes from its field initializer, which runs after super(...) and before
		// this call, so it is ready when initAttribute uses it.
		initAttribute(context, attrs);
	}

	/**
	 * Called when the view is attached to a window; applies the ratio adjustment.
	 * 
	 * @see android.widget.TextView
	 */
	@Override
	protected void onAttachedToWindow() {
		CompanionUtilLogUtil.d(TAG, "### onAttachedToWindow ###");
		// The superclass attach runs first. The layout parameters and padding are then scaled
		// before the view is first drawn.
		super.onAttachedToWindow();

		resize();
	}

	/**
	 * (Usually, automatically)calls onDraw when it is first drawn, and when it is invalidated.
	 * 
	 * @param canvas The canvas to draw
	 * @see android.widget.TextView
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		CompanionUtilLogUtil.d(TAG, "### onDraw ###");

		// Runs on every draw and before super.onDraw, so the text is painted at the size set in
		// this pass. The checks in resize keep repeat calls from resetting values that already
		// match.
		resize();

		super.onDraw(canvas);
	}

	/**
	 * Resize for all properties.<p/>
	 * </p>
	 * Set ratio
	 * Set layout parameters
	 * Set padding
	 * Set minimum width(setMinWidth())
	 * Set text size(setTextSize())
	 * 
	 */
	public void resize() {
		// Nothing is scaled in the layout editor. CompanionUtilAdjustRatio.initialize must have
		// run before this runs, because getInstance returns null until then. This method is
		// public, so it can also be called outside attach and draw.
		if (false == isInEditMode()) {
			// Ratio setting
			mAdjustUtil.setRatio(CompanionUtilAdjustRatio.getInstance().getRatio());

			// LayoutParams setting
			mAdjustUtil.setLayoutParams();

			// Padding settings
			mAdjustUtil.setPadding();

			// Set minimum width
			if (mRatioMinWidth != mAdjustUtil.applyRatio(mMinWidth)) // Change minimum width
			{
				// The scaled value is stored first so later passes compare against it. setMinWidth
				// and setTextSize request a new layout, so without the check every onDraw would
				// request another one. Both fields start at 0, so a scaled value of 0 never calls
				// the setter and the XML value stays.
				mRatioMinWidth = mAdjustUtil.applyRatio(mMinWidth);
				setMinWidth(mRatioMinWidth);
			}

			// Set text size
			if (mRatioTextSize != mAdjustUtil.applyRatio(mTextSize)) // Change text size
			{
				mRatioTextSize = mAdjustUtil.applyRatio(mTextSize);
				// COMPLEX_UNIT_PX because the value is already in pixels; a density-based unit
				// would scale it again. The size is a whole number of pixels because applyRatio's
				// result is stored in an int.
				setTextSize(TypedValue.COMPLEX_UNIT_PX, mRatioTextSize);
			}
		}
	}

	/**
	 * Read original attribute values.
	 * 
	 * @param context The context
	 * @param attrs   The attribute set
	 */
	private void initAttribute(Context context, AttributeSet attrs) {
		// In edit mode mMinWidth and mTextSize stay 0. That matches resize, which also does
		// nothing in edit mode.
		if (false == isInEditMode()) {
			// Initialized attribute utilities
			mAdjustUtil.initAttribute(attrs);

			// Non-ratio-adjusted original minWidth
			mMinWidth = mAdjustUtil.getAndroidAttrPx("minWidth", attrs);

			// Non-ratio-adjusted original max text size(pixel)
			mTextSize = mAdjustUtil.getAndroidAttrPx("textSize", attrs);
		}
	}
}
