package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Header TextView class with automatic ratio adjustment and automatic text size adjustment.</br>
 * Note: This class is only available for UI components having individual text sizes.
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
 *             <td align="center">textSize0, textSize1, ...</td>
 *             <td align="center">custom</td>
 *             <td align="left">Text size of the UI component</td>
 *         </tr>
 *     </tbody>
 * </table>
 * All units should be set with "dp",
 * Refer to {@link com.ralverio.companionutil.CompanionUtilAdjustUtil#getUserAttrPx(String, AttributeSet) getUserAttrPx()}.
 * The text sizes should be ordered from the largest to the smallest.
 */
public class CompanionUtilAdjustHeaderTextView extends TextView {
    /** Log output tag. */
    private static String TAG = CompanionUtilAdjustHeaderTextView.class.getSimpleName();

    /** Context used to get the display width. */
    private Context mContext;

    /** Layout values. */
    private int mLeft = -1;
    /**
     * All four bounds stay at -1 until the first onLayout.
     */
    private int mTop = -1;
    private int mRight = -1;
    private int mBottom = -1;

    /** Text size array */
    private List<Float> mTextSizeArray = new ArrayList<Float>();

    /** Ratio adjustment util. */
    private CompanionUtilAdjustUtil mAdjustUtil = new CompanionUtilAdjustUtil(this);

    /**
     * Constructor.
     * 
     * @param context The context
     * @param attrs   The attribute set
     */
    public CompanionUtilAdjustHeaderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        CompanionUtilLogUtil.v(TAG, "=============================================");
        initAttribute(context, attrs);
    }

    /**
     * Method called by Android Framework when measuring screen layout.
     * 
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     * @see android.widget.TextView
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // onMeasure runs before the first onLayout, while mRight - mLeft - 1 is -1. The fit test
        // then shrinks the text to the smallest listed size. The later onLayout pass undoes this,
        // because resize always restarts from textSize0.
        resize();
    }

    /**
     * Called when the layout is updated; remembers the bounds and resizes the text.
     * 
     * @see android.widget.TextView
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;

        CompanionUtilLogUtil.v(TAG, "onLayout" + left + "," + top + "," + right + "," + bottom);
        resize();
    }

    /**
     * Read original attribute values.
     * 
     * @param context The context
     * @param attrs   The attribute set
     */
    private void initAttribute(Context context, AttributeSet attrs) {
        if (false == isInEditMode()) {
            // Initialized attribute utilities
            mAdjustUtil.initAttribute(attrs);

            // Read textSize0, textSize1, ... until one is not set.
            for (int i = 0; ; i++) {
                // The first index that reads as 0 ends the list, so indices must have no gaps and
                // 0 cannot be used as a size. If textSize0 is absent the list is empty, and resize
                // keeps the view's own text size without fitting.
                String attr = "textSize" + i;
                float textSize = mAdjustUtil.getUserAttrPx(attr, attrs);
                if (0 == textSize) {
                    break;
                }
                mTextSizeArray.add(textSize);
            }
        }
    }

    /**
     * Resize and adjust the values.
     * <ul>
     *   <li>Set ratio</li>
     *   <li>Automatically adjust maximum text size</li>
     *   <li>Set text size(setTextSize())</li>
     *   <li>Set left padding to center the text on the display</li>
     * </ul>
     */
    void resize() {
        if (false == isInEditMode()) {
            // Ratio setting
            mAdjustUtil.setRatio(CompanionUtilAdjustRatio.getInstance().getRatio());

            /////////////////////////////////////////////////// Resize correctly for text size
            CompanionUtilLogUtil.v(TAG, "-------------------resize()--------------------------");

            // get the ratio
            float ratio = mAdjustUtil.applyRatio(1000.0f) / 1000.0f;
            // applyRatio returns a whole number, so scaling 1000 recovers the ratio to three
            // decimals, e.g. 1085 / 1000 = 1.085. Every listed size is multiplied by this value.
            CompanionUtilLogUtil.v(TAG,
                    "ratio:" + ratio + ", density:" + mAdjustUtil.getDensity());

            // Get the display width.
            int bitmapWidth = (int) CompanionUtilAdjustUtil.getDisplayWidth(mContext);

            // Set the initial default font size
            if (mTextSizeArray.size() > 0)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeArray.get(0) * ratio);

            // The text size was just reset to the largest listed size. Each call therefore fits
            // from the top, and a smaller size picked with earlier bounds does not carry over.
            Paint testpaint = new Paint();
            float fontSize = this.getTextSize();
            CompanionUtilLogUtil.v(TAG, "fontSize(getTextSize):" + fontSize + "px");
            testpaint.setTextSize(fontSize);
            float textWidth = testpaint.measureText(this.getText().toString());
            CompanionUtilLogUtil.v(TAG, "textWidth(pre) :" + textWidth);

            // Adjust the font size to show parent length - edge
            if (mTextSizeArray.size() > 0) {
                // The available width is right minus left minus one pixel. Each pass moves
                // fontSize to the first listed size below it, which is the next smaller one when
                // the list runs largest to smallest. fontSize strictly falls, so the loop always
                // ends.
                while ((mRight - mLeft - 1 < textWidth)) {
                    int size = mTextSizeArray.size();
                    // At or below the smallest listed size: stop and keep it, even though the text
                    // still overflows.
                    if (mTextSizeArray.get(size - 1) * ratio >= fontSize) {
                        break;
                    } else {
                        for (int i = 1; i < size; i++) {
                            if (fontSize > mTextSizeArray.get(i) * ratio) {
                                fontSize = mTextSizeArray.get(i) * ratio;
                                break;
                            }
                        }
                    }

                    testpaint.setTextSize(fontSize);
                    textWidth = testpaint.measureText(this.getText().toString());
                    CompanionUtilLogUtil.v(TAG,
                            "textWidth=" + textWidth + ", textSize=" + fontSize);
                }
            }

            CompanionUtilLogUtil.v(TAG, "textWidth(post):" + textWidth + ",fontSize:" + fontSize
                    + "[" + this.getText().toString() + "]");

            // Set the text size
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

            // Example: display 1080, text 600, mLeft 100, mRight 700 gives left = 540 - 300 - 100
            // - 2 = 138 and right = 700 - 840 = -140. Together they give -2, which is then raised
            // to 0.
            int leftPadding = (bitmapWidth / 2) - (int) (textWidth / 2.0f) - mLeft - 2;
            int rightPadding = (mRight) - (bitmapWidth / 2 + (int) (textWidth / 2.0f));
            // A negative value means text centred on the display would pass the view's right edge.
            // Shifting left by that amount brings its right end back to the edge.
            if (rightPadding < 0) {
                leftPadding = leftPadding + rightPadding;
                CompanionUtilLogUtil.v(TAG, "Right Padding Minus " + rightPadding);
            }

            CompanionUtilLogUtil.v(TAG, "width=" + bitmapWidth + ",(R-L)=" + (mRight - mLeft)
                    + ",mLeft=" + mLeft + ",mTop=" + mTop + ",mRight=" + mRight + ",mBottom="
                    + mBottom);
            // Reset padding to adjust to new layout parameters
            if (leftPadding < 0) {
                // Padding cannot be negative. When the text is wider than the room on the left, it
                // starts at the view's left edge instead of being centred.
                leftPadding = 0;
            }

            CompanionUtilLogUtil.v(TAG, "Padding: left=" + leftPadding + ",Top="
                    + getPaddingTop() + ",Right=" + getPaddingTop() + ",Bottom="
                    + getPaddingBottom());

            // Only the left padding is replaced; top, right and bottom keep their current values.
            this.setPadding(leftPadding, this.getPaddingTop(), this.getPaddingRight(),
                    this.getPaddingBottom());
        }
    }
}
