/*
 * Reads a view's size, margin and padding attributes from its XML attribute set, converts each to
 * pixels, and later writes them back onto the view multiplied by a ratio. The intended order is
 * initAttribute with the view's AttributeSet, then setRatio if needed, then setLayoutParams and
 * setPadding. Those two methods scale the stored pixel values and touch the view only when a
 * scaled margin or padding differs from what is already applied. Static helpers report the default
 * display's size and rotation, and getBodySize swaps width and height when the display is turned
 * 90 or 270 degrees.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class CompanionUtilAdjustUtil {
    private View mView;

    private float mPaddingLeft;
    private float mPaddingRight;
    private float mPaddingBottom;
    private float mPaddingTop;

    private float mMarginLeft;
    private float mMarginRight;
    private float mMarginBottom;
    private float mMarginTop;
    private float mHeight;
    private float mWidth;

    private float mDensity;
    private float mScaleDensity;
    /**
     * Defaults to 1.0, so without setRatio the stored pixel values are applied unscaled, only
     * truncated to int.
     */
    private float mRatio = (float) 1.0;

    /**
     * Padding last passed to the view. These start at 0, so setPadding does nothing while every
     * scaled padding is still 0.
     */
    private int mRatioPaddingLeft;
    private int mRatioPaddingTop;
    private int mRatioPaddingRight;
    private int mRatioPaddingBottom;

    private static final String NAME_SPACE_ANDROID = "http://schemas.android.com/apk/res/android";

    public CompanionUtilAdjustUtil(View view) {
        mView = view;
        // density converts dp to px, and scaledDensity also includes the user's font scale, which
        // is why getAttrPx uses it for sp.
        mDensity = mView.getResources().getDisplayMetrics().density;
        mScaleDensity = mView.getResources().getDisplayMetrics().scaledDensity;
    }

    public void setRatio(float ratio) {
        mRatio = ratio;
        return;
    }

    public int applyRatio(float ratioValue) {
        // Truncates toward zero. With ratio 1.5 and 15.4 px, 23.1 becomes 23.
        return (int) (mRatio * ratioValue);
    }

    public void setLayoutParams() {

        // The cast requires the parent's layout params to be MarginLayoutParams, otherwise it
        // throws ClassCastException.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mView.getLayoutParams();

        // Only positive sizes are scaled. 0, which is what a missing attribute gives, and negative
        // values pass through unchanged, so values equal to MATCH_PARENT (-1) or WRAP_CONTENT (-2)
        // keep their meaning.
        if (mHeight > 0) {
            params.height = applyRatio(mHeight);
        } else {
            params.height = (int) mHeight;
        }

        if (mWidth > 0) {
            params.width = applyRatio(mWidth);
        } else {
            params.width = (int) mWidth;
        }

        // Height and width were already written into this same params object above, but
        // setLayoutParams is called only when some scaled margin differs from the current one.
        if (params.leftMargin != applyRatio(mMarginLeft)
                || params.rightMargin != applyRatio(mMarginRight)
                || params.topMargin != applyRatio(mMarginTop)
                || params.bottomMargin != applyRatio(mMarginBottom)) {
            params.leftMargin = applyRatio(mMarginLeft);
            params.rightMargin = applyRatio(mMarginRight);
            params.topMargin = applyRatio(mMarginTop);
            params.bottomMargin = applyRatio(mMarginBottom);
            mView.setLayoutParams(params);
        }

    }

    public float getDensity() {
        return mDensity;
    }
    public void setPadding() {
        // Compares against the cached values, so repeated calls with the same ratio skip
        // View.setPadding.
        if (mRatioPaddingLeft != applyRatio(mPaddingLeft)
                || mRatioPaddingTop != applyRatio(mPaddingTop)
                || mRatioPaddingRight != applyRatio(mPaddingRight)
                || mRatioPaddingBottom != applyRatio(mPaddingBottom)) {
            mRatioPaddingLeft = applyRatio(mPaddingLeft);
            mRatioPaddingTop = applyRatio(mPaddingTop);
            mRatioPaddingRight = applyRatio(mPaddingRight);
            mRatioPaddingBottom = applyRatio(mPaddingBottom);
            mView.setPadding(
                    applyRatio(mPaddingLeft),
                    applyRatio(mPaddingTop),
                    applyRatio(mPaddingRight),
                    applyRatio(mPaddingBottom)
            );
        }
    }

    public float getAndroidAttrPx(String attrString, AttributeSet attrs) {
        return getAttrPx(NAME_SPACE_ANDROID, attrString, attrs);
    }

    public float getUserAttrPx(String attrString, AttributeSet attrs) {
        return getAttrPx(null, attrString, attrs);
    }

    /**
     * A null namespace, as used by getUserAttrPx, looks up an attribute without a namespace, and a
     * missing attribute gives 0. At density 2, "10dp" gives 20 and "12pt" gives 12*2*160/72 ≈
     * 53.3. A string with no listed unit is parsed as a bare number, and a non-numeric one throws
     * NumberFormatException.
     */
    public float getAttrPx(String nameSpace, String attrString, AttributeSet attrs) {
        String valueString = attrs.getAttributeValue(nameSpace, attrString);
        float value;
        if (valueString == null) {
            value = (float) 0.0;
        } else if (valueString.endsWith("px")) {
            value = Float.parseFloat(valueString.replace("px", ""));
        } else if (valueString.endsWith("pt")) {
            // One point is 1/72 inch, and density*160 is the screen's dots per inch.
            value = Float.parseFloat(valueString.replace("pt", "")) * mDensity * 160 / 72;
        } else if (valueString.endsWith("dip")) {
            value = Float.parseFloat(valueString.replace("dip", "")) * mDensity;
        } else if (valueString.endsWith("dp")) {
            value = Float.parseFloat(valueString.replace("dp", "")) * mDensity;
        } else if (valueString.endsWith("sp")) {
            value = Float.parseFloat(valueString.replace("sp", "")) * mScaleDensity;
        } else {
            value = Float.parseFloat(valueString);
        }
        return value;
    }

    /**
     * Must run before setLayoutParams and setPadding, because until then every stored value is 0
     * and setLayoutParams would set width and height to 0. Only the four per-side margin and
     * padding attributes are read.
     */
    public void initAttribute(AttributeSet attrs) {
        mHeight = getAndroidAttrPx("layout_height", attrs);
        mWidth = getAndroidAttrPx("layout_width", attrs);

        mMarginLeft = getAndroidAttrPx("layout_marginLeft", attrs);
        mMarginRight = getAndroidAttrPx("layout_marginRight", attrs);
        mMarginTop = getAndroidAttrPx("layout_marginTop", attrs);
        mMarginBottom = getAndroidAttrPx("layout_marginBottom", attrs);

        mPaddingLeft = getAndroidAttrPx("paddingLeft", attrs);
        mPaddingRight = getAndroidAttrPx("paddingRight", attrs);
        mPaddingTop = getAndroidAttrPx("paddingTop", attrs);
        mPaddingBottom = getAndroidAttrPx("paddingBottom", attrs);

        return;
    }

    public static Display getDisplay(Context context) {
        WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return mgr.getDefaultDisplay();
    }

    public static boolean isLandscape(Display disp) {
        return (disp.getRotation() == Surface.ROTATION_90 || disp.getRotation() == Surface.ROTATION_270) ? true : false;
    }

    /**
     * Applies the same test as isLandscape, so the two always agree.
     */
    public static boolean isRotate(Display disp) {
        return (disp.getRotation() == Surface.ROTATION_90 || disp.getRotation() == Surface.ROTATION_270) ? true : false;
    }

    /**
     * The size is returned with width and height swapped when rotated. For example, 1920x1080
     * reported at ROTATION_90 comes back as 1080x1920.
     */
    public static Point getBodySize(Display disp) {
        Point ret = getDisplaySize(disp);
        if (isLandscape(disp)) {
            int tmp = ret.y;
            ret.y = ret.x;
            ret.x = tmp;
        }
        return ret;
    }

    /**
     * Display.getSize is deprecated on newer API levels, and the annotation silences that warning.
     */
    @SuppressWarnings("deprecation")
    public static Point getDisplaySize(Display disp) {
        Point ret = new Point();
        disp.getSize(ret);
        return ret;
    }

    public static float getDisplayWidth(Context context) {
        return getDisplaySize(getDisplay(context)).x;
    }

    public static float getDisplayHeight(Context context) {
        return getDisplaySize(getDisplay(context)).y;
    }

    public static float getBodyWidth(Context context) {
        return getBodySize(getDisplay(context)).x;
    }

    public static float getBodyHeight(Context context) {
        return getBodySize(getDisplay(context)).y;
    }
}
