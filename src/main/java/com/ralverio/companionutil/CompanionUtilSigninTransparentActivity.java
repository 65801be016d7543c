/*
 * Attempts a sign-in with no visible screen, with an optional spinning indicator, and hands off to
 * the visible sign-in activity when that is not enough. The silent attempt goes through the base
 * callback. If it needs interaction or a different user, the overridden doSigninProcess or
 * doSigninAsAnotherUserProcess starts CompanionUtilSigninActivity with the matching request code
 * and finishes this activity. Because the result is forwarded, the visible activity's result
 * reaches this activity's caller directly.
 */
package com.ralverio.companionutil;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/******************************************************************************
 * <p>
 * CompanionUtilSigninTransparentActivity.java *
 * @memo
 *       This class is a activity which is executed in order to OAuth to the user.
 *       Display Drawable in Progress Bar during a Signin process
 *******************************************************************************
 */
public class CompanionUtilSigninTransparentActivity extends CompanionUtilSigninBaseActivity {
	private static final String TAG = CompanionUtilSigninTransparentActivity.class.getSimpleName();
	
    private static final int MSG_PROGRESS_TIMER = 1;

	// for UI
	private boolean mShowIndicator = false;
    /**
     * Holds the activity weakly, so a queued timer message does not keep a finished activity
     * alive.
     */
    private MyHandler mHandler = new MyHandler(this);
    
    // lifecycle
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		CompanionUtilLogUtil.v(TAG, "onCreate called");
        // Set before super.onCreate, so it is in place before the base binds the service and
        // sign-in starts.
        CompanionUtilStoreInitialInfo.getInstance().setSigninBackground(true);
        super.onCreate(savedInstanceState);
        // A missing "type" extra means the indicator is shown; any other type sets no content view
        // and leaves mShowIndicator false.
        int type = getIntent().getIntExtra("type", CompanionUtilManager.TYPE_SIGNIN_TRANSPARENT_INDICATOR);
        if (type == CompanionUtilManager.TYPE_SIGNIN_TRANSPARENT_INDICATOR) {
        	mShowIndicator = true;
            setContentView(R.layout.com_ralverio_companionutil_layout_activity_signin_transparent);
        }
    }
    @Override
    protected void onResume() {
        CompanionUtilLogUtil.v(TAG, "onResume called");
        super.onResume();
        // The first tick is posted even without an indicator; rotateProgressImage then neither
        // draws nor reschedules, so the timer stops after one message.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }
    @Override
	protected void onPause() {
		super.onPause();
        // UI
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
	}
    @Override
	protected void onDestroy() {
        CompanionUtilLogUtil.v(TAG, "onDestroy called");
		super.onDestroy();
		// UI
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
	}
    @Override
    protected void onNewIntent(final Intent intent) {
        CompanionUtilLogUtil.v(TAG, "onNewIntent called");
        super.onNewIntent(intent);
    }

    // for UI
	@Override
	protected void rotateProgressImage() {
		// Frames are redrawn and rescheduled only when the indicator layout is shown.
		if (mShowIndicator) {
			super.rotateProgressImage();
	        // UI
	        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
		}
	}
	
    // for signin process
    @Override
    protected void doSignin() {
    	try {
			if (mRequestCode == CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER) {
				doSigninAsAnotherUserProcess();
			} else {
				// The silent path; if the result needs interaction, the base callback calls the
				// overridden doSigninProcess below.
				doSigninProcessWithNoDisplay();
			}
		} catch (ActivityNotFoundException e) {
			CompanionUtilLogUtil.e(TAG, "doSignin: No Activity");
			onErrorOccurred();
		}
    }
    @Override
    protected void doSigninProcess() {
    	// The visible activity redoes the sign-in with its own UI.
    	launchActivity(CompanionUtilManager.REQUEST_SIGNIN);
        finish();
    }
    /**
     * Same as the base doSigninProcess but calls the client's no-display sign-in.
     */
    private void doSigninProcessWithNoDisplay() {
    	mMode = Mode.OAUTH;
    	{
			mOAuthClient.signinWithNoDisplay(
					CompanionUtilStoreInitialInfo.getInstance().getClientId(),
					CompanionUtilStoreInitialInfo.getInstance().getClientSecret(),
					mSigninCallback, mSigninExceptionCallback);
		}
    }

	@Override
    protected void doSigninAsAnotherUserProcess() {
    	// Here the force-close and clearing happen in the launched activity, because this override
    	// skips the base steps.
    	launchActivity(CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER);
        finish();
    }
	private void launchActivity(int requestCode) {
		Intent intent = new Intent(this, CompanionUtilSigninActivity.class);
		// FLAG_ACTIVITY_FORWARD_RESULT passes the launched activity's result to this activity's
		// caller, which is why each launch is followed by finish().
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		intent.putExtra(CompanionUtilManager.KEY_REQUEST_CODE, requestCode);
		startActivity(intent);
	}
	
	// inner class
	// for UI handler
	private static class MyHandler extends Handler {
        private final WeakReference<CompanionUtilSigninTransparentActivity> mActivity; 
		public MyHandler(CompanionUtilSigninTransparentActivity activity) {
			mActivity = new WeakReference<CompanionUtilSigninTransparentActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
            // Every message is logged, not only timer ticks.
            CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");
            CompanionUtilSigninTransparentActivity activity = mActivity.get();
            if (activity != null) {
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
	};
}
