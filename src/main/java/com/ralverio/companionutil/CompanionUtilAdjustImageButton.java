package com.ralverio.companionutil;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton class with automatic ratio adjustment(Only CompanionUtilAdjustRatio is available)
 * 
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
 *     </tbody>
 * </table>
 * All units should be set with "dp",
 * Refer to {@link com.ralverio.companionutil.CompanionUtilAdjustUtil#getUserAttrPx(String, AttributeSet) getUserAttrPx()}.
 */
public class CompanionUtilAdjustImageButton extends ImageButton {
    /** Log output tag. */
    private static final String TAG = CompanionUtilAdjustImageButton.class.getSimpleName();

    /**
     * Ratio adjustment util.
     * 
     */
    private CompanionUtilAdjustUtil mAdjustUtil = new CompanionUtilAdjustUtil(this);

    /**
     * Constructor.
     * 
     * @param context The context
     * @param attrs   The attribute set
     */
    public CompanionUtilAdjustImageButton(Context context, AttributeSet attrs) {
        // mAdjustUtil comes from its field initializer, which runs after super(...) and before
        // initAttribute, so it is ready when the attributes are read.
        super(context, attrs);
        // The attributes are read once here; later resize passes scale from these stored
        // originals.
        initAttribute(context, attrs);
    }

    /**
     * Called when the view is attached to a window; applies the ratio adjustment.
     * 
     * @see android.widget.ImageButton
     */
    @Override
    protected void onAttachedToWindow() {
        CompanionUtilLogUtil.d(TAG, "### onAttachedToWindow ###");
        super.onAttachedToWindow();

        // The superclass attach runs first. The layout parameters and padding are then scaled
        // before the button is first drawn.
        resize();
    }

    /**
     * (Usually, automatically)calls onDraw when it is first drawn, and when it is invalidated.
     * 
     * @param canvas The canvas to draw
     * @see android.widget.ImageButton
     */
    @Override
    protected void onDraw(Canvas canvas) {
        CompanionUtilLogUtil.d(TAG, "### onDraw ###");

        // Resizing on every draw, before super.onDraw, keeps the drawn image consistent with the
        // scaled layout parameters and padding. The ratio itself comes from a singleton computed
        // once, so repeat passes work from the same ratio.
        resize();

        super.onDraw(canvas);
    }

    /**
     * Resize and adjust the values.
     * <ul>
     *   <li>Set ratio</li>
     *   <li>Set layout parameters</li>
     *   <li>Set padding</li>
     * </ul>
     */
    private void resize() {
        // Nothing is scaled in the layout editor. CompanionUtilAdjustRatio.initialize must have
        // run before the button attaches, because getInstance returns null until then.
        if (false == isInEditMode()) {
            // Ratio setting
            mAdjustUtil.setRatio(CompanionUtilAdjustRatio.getInstance().getRatio());

            // LayoutParams setting
            mAdjustUtil.setLayoutParams();

            // Padding settings
            mAdjustUtil.setPadding();
        }
    }

    /**
     * Read original attribute values.
     * 
     * @param context The context
     * @param attrs   The attribute set
     */
    private void initAttribute(Context context, AttributeSet attrs) {
        // The attributes are skipped in edit mode. resize also does nothing there, so the util is
        // never asked to scale values it did not read.
        if (false == isInEditMode()) {
            // Initialized attribute utilities
            mAdjustUtil.initAttribute(attrs);
        }
    }
}
