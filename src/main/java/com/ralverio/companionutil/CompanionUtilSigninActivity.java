package com.ralverio.companionutil;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

/******************************************************************************
 * <p>
 * CompanionUtilSigninActivity.java *
 * @memo
 *       This class is a activity which is executed in order to OAuth to the user.
 *       Display Drawable in Progress Bar to rotate meanwhile performing the Signin 
 *       process of OAuth2.0.
 *******************************************************************************
 */
public class CompanionUtilSigninActivity extends CompanionUtilSigninBaseActivity {
	private static final String TAG = CompanionUtilSigninActivity.class.getSimpleName();
	
    private static final int MSG_PROGRESS_TIMER = 1;
    
    // for UI
    private MyHandler mHandler = new MyHandler(this);
    
    // lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		CompanionUtilLogUtil.v(TAG, "onCreate called");
        // Set before super.onCreate so the flag is already in place while the base class sets up
        // the OAuth client and binds the session service.
        CompanionUtilStoreInitialInfo.getInstance().setSigninBackground(false);
        super.onCreate(savedInstanceState);
        updateView();
    }
    /**************************************************************************
     * @description
     *        Function callback that is called by a system when
     *        device setting is changed while Activity is displaying.
     *        
     *        Reloads the View-Layout, e.g. after Screen-Rotation.
     *************************************************************************
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	CompanionUtilLogUtil.d(TAG, "onConfigurationChanged");
    	updateView();
    }
    /**************************************************************************
     * @description
     *        Function for changing Layout-formation.
     *************************************************************************
     */
    private void updateView() {
    	// The layout is inflated again on every configuration change, which replaces the
    	// ImageView. The progress rotation keeps working because rotateProgressImage looks the
    	// view up by id on each tick.
    	setContentView(R.layout.com_ralverio_companionutil_layout_activity_signin);
    }
    @Override
	protected void onPause() {
		// Removes the pending tick while the activity is hidden. onResume posts a new one, so only
		// one tick chain is ever running.
		super.onPause();
		// UI
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
	}
    @Override
    protected void onResume() {
        CompanionUtilLogUtil.v(TAG, "onResume called");
        // Starts the progress loop. The first frame is drawn PROGRESS_TIMER (40 ms) after resume.
        super.onResume();
        // UI
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }
	@Override
	protected void onDestroy() {
        CompanionUtilLogUtil.v(TAG, "onDestroy called");
		super.onDestroy();
		// UI
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
	}
	/**************************************************************************
	 * @description
	 *      Procedure when "Cancel Button" on View is pushed.
	 *      
	 * @param[in] v     
	 *                   Link object pushed on (onClick id)
	 *************************************************************************
	 */
	public void onButtonCancelClick(View v) {
		CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
		// Cancel ends the activity the same way as the back key in the base class: RESULT_CANCELED
		// with detail 0.
		finishResult(RESULT_CANCELED, 0);
	}
	@Override
	protected void rotateProgressImage() {
		// Each tick posts the next one after 40 ms, about 25 frames per second, until onPause or
		// onDestroy removes the pending message.
		super.rotateProgressImage();
        // UI
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
	}
	/**
	 * Static and holding only a weak reference, so a delayed message cannot keep a finished
	 * activity in memory. Ticks that arrive after the activity is gone are dropped.
	 */
	private static class MyHandler extends Handler {
        private final WeakReference<CompanionUtilSigninActivity> mActivity; 
        private MyHandler(CompanionUtilSigninActivity activity) {
            mActivity = new WeakReference<CompanionUtilSigninActivity>(activity);
       	}
       	@Override
       	public void handleMessage(Message msg) {
            CompanionUtilSigninActivity activity = mActivity.get();
           	if(activity != null){
           		switch (msg.what) {
           		// Timer
                case MSG_PROGRESS_TIMER:
           			activity.rotateProgressImage();
                    break;
                default:
                	break;
           		}
           	}
        }
	}
}
