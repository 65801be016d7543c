package com.ralverio.companionutil;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/** Automatic adjustment ratio calculation class. */
public class CompanionUtilAdjustRatio {
    // Constant for ratio calculation
    private static final float FONTSIZE_CONSTANT = 10.0f;

    private static final float SMART_WIDTH1 = 320.0f;
    private static final float SMART_FONT_SIZE1 = 10.0f;

    private static final float SMART_WIDTH2 = 600.0f;
    private static final float SMART_FONT_SIZE2 = 16.0f;

    private static final float TABLET_WIDTH1 = 600.0f;
    private static final float TABLET_FONT_SIZE1 = 8.5f;

    private static final float TABLET_WIDTH2 = 1024.0f;
    private static final float TABLET_FONT_SIZE2 = 14.5f;

    private static final int TABLET_SMALLEST_SCREEN_WIDTH_DP = 600;

    /** Log output tag. */
    private static final String TAG = CompanionUtilAdjustRatio.class.getSimpleName();

    /** Display density and scaled density. */
    private static float mDensity = 0;
    private static float mScaleDensity = 0;

    /** Ratio. */
    private static float mRatio = 0;

    /** The instance of the singleton class. */
    private static CompanionUtilAdjustRatio mInstance;

    //////////////////////////////////////////////////
    // Constructor
    //////////////////////////////////////////////////

    /**
     * Constructor.
     * 
     * @param context The context
     */
    private CompanionUtilAdjustRatio(Context context) {
        // Get smallest width for this screen.
        float smallestWidth = context.getResources().getConfiguration().smallestScreenWidthDp;
        // A linear interpolation between the two reference widths. On the phone line, 320 dp gives
        // 10 and 360 dp gives 10 + 40 * 6 / 280 = 10.857. Widths outside the range extrapolate:
        // 280 dp gives about 9.14.
        float fontsize = 0.0f;

        // Interpolate the font size linearly between the two reference widths
        if (isTablet(context)) {
            // The tablet line gives 8.5 at 600 dp and about 11.33 at 800 dp. Because 600 dp
            // already counts as a tablet, the ratio falls from about 1.598 at 599 dp to 0.85 at
            // 600 dp.
            fontsize = TABLET_FONT_SIZE1
                    + (((smallestWidth - TABLET_WIDTH1) * (TABLET_FONT_SIZE2 - TABLET_FONT_SIZE1))
                       / (TABLET_WIDTH2 - TABLET_WIDTH1));
        } else {
            fontsize = SMART_FONT_SIZE1
                    + (((smallestWidth - SMART_WIDTH1) * (SMART_FONT_SIZE2 - SMART_FONT_SIZE1))
                       / (SMART_WIDTH2 - SMART_WIDTH1));
        }

        mDensity = context.getResources().getDisplayMetrics().density;
        mScaleDensity = context.getResources().getDisplayMetrics().scaledDensity;

        // The ratio is the font size divided by 10. A 320 dp phone gets 1.0, and a 1024 dp tablet
        // gets 1.45.
        mRatio = fontsize / FONTSIZE_CONSTANT;
    }

    //////////////////////////////////////////////////
    // Static methods
    //////////////////////////////////////////////////

    /**
     * Initialize the instance of this class as a singleton class, calculate the ratio.
     * 
     * @param context The context
     * 
     */
    public static synchronized void initialize(Context context) {
        CompanionUtilLogUtil.v(TAG, "### initialize ####");
        // Only the first call computes anything. Later calls, even with another context, keep the
        // stored ratio and densities.
        if (null == mInstance) {
            CompanionUtilLogUtil.v(TAG, "### initialize new ####");
            mInstance = new CompanionUtilAdjustRatio(context);
        }
    }

    /**
     * Get the instance of this class.
     * 
     * @return The instance of this class
     * 
     */
    public static synchronized CompanionUtilAdjustRatio getInstance() {
        CompanionUtilLogUtil.v(TAG, "### getInstance ####");
        // Returns null until initialize has run.
        return mInstance;
    }

    /**
     * Get ratio.<p/>
     * 
     * @return ratio
     */
    public float getRatio() {
        return mRatio;
    }

    /**
     * Get density.<p/>
     * 
     * @return density
     */
    public float getDensity() {
        return mDensity;
    }

    /**
     * Get Scale density.<p/>
     * 
     * @return scaled density
     */
    public float getScaleDensity() {
        return mScaleDensity;
    }

    /**
     * Determine if it is a tablet
     * 
     * @param context The context
     * @return
     *          true : Tablet
     *          false : Not tablet
     */
    public static boolean isTablet(Context context) {
        Resources r = context.getResources();
        Configuration configuration = r.getConfiguration();

        // Widths of 600 dp and above count as a tablet. smallestScreenWidthDp does not change with
        // rotation, so the result stays the same in both orientations.
        return (configuration.smallestScreenWidthDp < TABLET_SMALLEST_SCREEN_WIDTH_DP) ? false
                : true;
    }

}
