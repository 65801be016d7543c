/*
 * Runs an OAuth sign-in followed by an account lookup, and ends by finishing with a result intent.
 * onCreate normalises the request code and binds the session service. Once the service connects,
 * doSignin starts OAuth through the shared client, and mSigninCallback sorts the outcome. It can
 * finish as cancelled, show an error, retry through doSigninProcess, switch to the another-user
 * flow, or call doAfterSignin. doAfterSignin runs AccountLoadTask on a worker thread, whose
 * onPostExecute stores the token and account or restarts as another user. mMode records the
 * current stage, which terminate uses for cancelling and getErrorDetail for error codes.
 */
package com.ralverio.companionutil;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.ralverio.companionutil.web.CompanionUtilAccount;
import com.ralverio.companionutil.web.CompanionUtilAccountClient;
import com.ralverio.companionutil.web.CompanionUtilNpAccountManagerResult;
import com.ralverio.companionutil.web.CompanionUtilOAuthClient;
import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;

/******************************************************************************
 * <p>
 * CompanionUtilSigninBaseActivity.java *
 * @memo
 * 	         Base Class for SigninActivity and SigninTransparentActivity
 * 	         to have common operation between them.
 *******************************************************************************
 */
public abstract class CompanionUtilSigninBaseActivity extends Activity implements ICompanionUtilSessionServiceCallback {
	private static final String TAG = CompanionUtilSigninBaseActivity.class.getSimpleName();
	
    /**
     * Delay between spinner frames, also used by subclasses for their handler messages; at 12
     * degrees per frame a full turn takes 30 frames, about 1.2 s.
     */
    protected static final int PROGRESS_TIMER = 40; // ms
    
    /**
     * Degrees added to mDegree on each rotateProgressImage call.
     */
    private static final int PROGRESS_ROTATE_DEGREE = 12;

    /**
     * Sign-in stage: UNKNOWN until a sign-in starts, OAUTH while the OAuth client runs, LOGIN
     * while the account is being fetched.
     */
    enum Mode {
    	UNKNOWN,
    	OAUTH,
    	LOGIN,
    }

	// for UI
    private float mDegree = 0;
    /**
     * Non-null only while the error dialog is shown; onErrorOccurred checks it so dialogs never
     * stack.
     */
    private CompanionUtilAlertDialog mFailDialog;

	// for Web
    private CompanionUtilAccountClient mAccountClient;
    /**
     * Protected so subclasses can call other sign-in entry points on the same client.
     */
    protected CompanionUtilOAuthClient mOAuthClient;

    // for work thread
    private AccountLoadTask mAccountLoadTask;
    
    /**
     * Set in onServiceConnected and cleared by terminate or onServiceDisconnected; terminate
     * treats non-null as "still bound".
     */
    private ICompanionUtilSessionService mSessionServiceIf;
    
	Mode mMode = Mode.UNKNOWN;
    protected int mRequestCode = 0;
    
    // for UI
    protected void rotateProgressImage() {
    	// The lookup returns null when the current layout has no loading image, for example a
    	// transparent activity without the indicator layout, and then nothing is drawn.
    	ImageView imageView = (ImageView)findViewById(R.id.com_ralverio_companionutil_id_phone_loading_image_view);
    	if(imageView != null) {
    		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
    				R.drawable.com_ralverio_companionutil_drawable_phone_loading);
    		int srcWidth = bitmap.getWidth();
    		int srcHight = bitmap.getHeight();
    		
    		float imgWidth = imageView.getWidth();
    		float imgHight = imageView.getHeight();
    		
    		// Scales the bitmap to fill the view, e.g. a 200 px view over a 100 px bitmap gives
    		// 2.0.
    		float scaleWidth = imgWidth / srcWidth;  
    		float scaleHight = imgHight / srcHight;  
    		
    		Matrix matrix = new Matrix();
    		// Rotates about the bitmap's centre in source pixels first, then scales from the
    		// origin, so the turned image lands inside the view; the centre uses integer division,
    		// e.g. width 101 gives 50.
    		matrix.postRotate(mDegree, srcWidth / 2, srcHight / 2);
    		matrix.postScale(scaleWidth, scaleHight);  
    		
    		// mDegree is never wrapped; 372 degrees draws the same as 12.
    		mDegree += PROGRESS_ROTATE_DEGREE;
    		imageView.setScaleType(ImageView.ScaleType.MATRIX);  
    		imageView.setImageMatrix(matrix);
    	}
    }
    
    // lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any content view is set; subclasses call setContentView only after this
		// onCreate returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		boolean signinType = CompanionUtilStoreInitialInfo.getInstance().getSigninType();
		{
        	// The client is a shared singleton, so setup rebinds it to this activity and its
        	// sign-in type on every create.
        	mOAuthClient = CompanionUtilOAuthClient.INSTANCE;
        	mOAuthClient.setup(this, new CompanionUtilNpConfig().getNpName(this), signinType);
        }
        mAccountClient = new CompanionUtilAccountClient(new CompanionUtilNpConfig().getNpName(this));

        // A missing extra defaults to REQUEST_SIGNIN.
        mRequestCode = getIntent().getIntExtra(CompanionUtilManager.KEY_REQUEST_CODE, CompanionUtilManager.REQUEST_SIGNIN);
        
        // After this switch mRequestCode holds only REQUEST_SIGNIN or
        // REQUEST_SIGNIN_AS_ANOTHER_USER; transparent and unknown codes both become
        // REQUEST_SIGNIN.
        switch (mRequestCode) {
        	case CompanionUtilManager.REQUEST_SIGNIN:
            case CompanionUtilManager.REQUEST_SIGNIN_TRANSPARENT:
        		mRequestCode = CompanionUtilManager.REQUEST_SIGNIN;
        		break;
            case CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER:
        		mRequestCode = CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER;
        		break;
            default:
        		mRequestCode = CompanionUtilManager.REQUEST_SIGNIN;
        		break;
        }
        
        // An intent with a data URI finishes at once as cancelled, with no service bound, so
        // terminate later does nothing.
        Uri uri = getIntent().getData();
        if (uri == null) {
            Intent intent = new Intent(this, CompanionUtilSessionService.class);
            // Binding completes asynchronously; sign-in starts only in onServiceConnected.
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
        	finishResult(Activity.RESULT_CANCELED, -2131228415);
        }
    }
	@Override
	protected void onPause() {
		super.onPause();

        // Releasing resources here when finishing cancels the work before onDestroy; the second
        // terminate call from onDestroy is then a no-op because mSessionServiceIf is null.
        if (isFinishing()) {
            terminate();
        }
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		terminate();
	}
    @Override
    protected void onNewIntent(Intent intent) {
        CompanionUtilLogUtil.v(TAG, "onNewIntent called");
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;

    	// A Back press finishes as cancelled with detail 0 and reports the key as unhandled; all
    	// other events go to the default dispatch.
    	if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishResult(RESULT_CANCELED, 0);
    	} else {
    		ret = super.dispatchKeyEvent(event);
    	}
        return ret;
    }
    @Override
	public void onResultReady(final int transactionId, final Object data) {
       	CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + transactionId + "]");
	}
    // getter/setter
    int getErrorDetail() {
    	int detail = 0;
    	
    	if (mMode == Mode.OAUTH) {
    		detail = -2131228159;
    	} else if (mMode == Mode.LOGIN) {
    		detail = -2131227903;
    	} else {
    		detail = -2131228159;
    	}
    	return detail;
    }
    
    // private method
    private void terminate() {
        // Everything below is released only while bound, which also makes repeated calls harmless.
        if (mSessionServiceIf != null) {
    		if (mAccountLoadTask != null) {
    			// cancel(true) may interrupt the account request; the task then calls onCancelled
    			// instead of onPostExecute, so no result is stored.
    			mAccountLoadTask.cancel(true);
    			mAccountLoadTask = null;
    		}
            if (mFailDialog != null){
                mFailDialog.dismiss();
                mFailDialog = null;
            }
            // The OAuth client is cancelled only during the OAuth stage, not while the account is
            // loading.
            if (mMode == Mode.OAUTH) {
                mOAuthClient.cancel();
            }
            // Unregistering before unbinding stops the service from calling back into a finishing
            // activity.
            mSessionServiceIf.unregisterCallback(this);
        	unbindService(mConnection);
        	mSessionServiceIf = null;
        }
    }

    // callback
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
        	// The cast assumes the service returns its own local binder.
        	mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
        	mSessionServiceIf.registerCallback(CompanionUtilSigninBaseActivity.this);
        	CompanionUtilLogUtil.d(TAG, "onServiceConnected");
        	
        	// Sign-in waits for the service, so the another-user flow can send its force-close
        	// command.
        	doSignin();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
        	CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            // Clearing the reference means a later terminate skips its release steps.
            if (mSessionServiceIf != null) {
            	mSessionServiceIf.unregisterCallback(CompanionUtilSigninBaseActivity.this);
            	mSessionServiceIf = null;
            }
        }
    };
    
    /**
     * Handles the result of the signin request.
     */
    protected AccountManagerCallback<Bundle> mSigninCallback = new AccountManagerCallback<Bundle>() {
		// The isFinishing check drops a result that arrives after the user has cancelled or the
		// activity has ended.
		public void run(AccountManagerFuture<Bundle> future) {
            try {
        		if (isFinishing()) {
        			return;
        		}
           		CompanionUtilNpAccountManagerResult result = new CompanionUtilNpAccountManagerResult();
        		result.parse(future);
        		
        		// The checks run in order: cancel, service closed, maintenance, UI needed,
        		// success, then failure; cancel finishes with no dialog.
        		if (result.isCanceled()) {
                    finishResult(RESULT_CANCELED, 0);
                    return;
                }
                if (result.isServiceGone()) {  /* PSN Closed */
                	onErrorOccurred(getResources().getString(R.string.com_ralverio_companionutil_msg_error_psn_closed));
                    return;
                }
                if (result.isMaintenance()) {
                	onErrorOccurred(getResources().getString(R.string.com_ralverio_companionutil_msg_error_psn_maintenance));
                    return;
        		}
                // A result that carries an intent means the attempt needs user interaction, so
                // sign-in is redone through doSigninProcess, which subclasses may override.
                if (result.getHasIntent()) {
                	CompanionUtilLogUtil.w(TAG, "need to signin with UI");
                	doSigninProcess();
                    return;
                } else if (!result.isFailed()) {
                    CompanionUtilOAuthToken token = new CompanionUtilOAuthToken();
                    token.accessToken = result.getAccessToken();
                    token.expirationDate = result.getExpirationDate();
                    token.digest = result.getDigest();
                    // A digest that differs from the saved one means the token is for another
                    // user, so the saved data is cleared and sign-in is redone for that user.
                    if (CompanionUtilOAuthClient.isMatchDigest(getApplicationContext(), token.digest)) {
                    	doAfterSignin(token);
                    	return;
                    } else {
                        /* authenticate as another user */
                    	mRequestCode = CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER;
                    	doSigninAsAnotherUserProcess();
                        return;
                    }
                } else {
                	// Failure falls through to the generic error dialog below.
                	CompanionUtilLogUtil.w(TAG, "signin failed:" + result.toString());
                }
            } catch (AuthenticatorException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
            } catch (IOException e) {
                CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
            }
            // Reached on a failed result or either exception.
            onErrorOccurred();
		}
    };
    /**
     * Any exception reported by the OAuth client becomes the generic error dialog.
     */
    protected CompanionUtilSigninExceptionCallback mSigninExceptionCallback = new CompanionUtilSigninExceptionCallback() {
            @Override
            public void callbackCall(final Exception e) {
                onErrorOccurred();
            }
        };
	// UI
    protected void onErrorOccurred() {
		String msg = getResources().getString(R.string.com_ralverio_companionutil_msg_error_occurred);
		msg += "\n";
		// The detail is printed as uppercase two's-complement hex, e.g. a detail of -1 gives
		// "(C-FFFFFFFF)".
		msg += "(C-" + Integer.toHexString(getErrorDetail()).toUpperCase(Locale.ENGLISH) + ")";
		onErrorOccurred(msg);
	}
    protected void onErrorOccurred(final String msg) {
    	// Only the first error shows a dialog; messages arriving while it is open are dropped.
    	if (mFailDialog == null) {
    		mFailDialog = new CompanionUtilAlertDialog(this);
    		mFailDialog.setMessage(msg);
    		mFailDialog.setPositiveButton(getResources().getString(R.string.com_ralverio_companionutil_msg_ok), new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
                    mFailDialog.dismiss();
    				mFailDialog = null;
    				// Dismissing with OK or by cancelling finishes with result code 3 and the
    				// detail for the current mMode.
    				finishResult(3, getErrorDetail());
    			}
    		});
            mFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					mFailDialog.dismiss();
					mFailDialog = null;
					finishResult(3, getErrorDetail());
				}
    		});
            mFailDialog.show();
    	}
	}
    /**
     * The error value is both the activity result code and the value stored in SigninData, which
     * is sent as the "SigninData" extra.
     */
    void finishResult(int error, int detailError) {
		CompanionUtilLogUtil.i(TAG, "finishResult");
		Intent data = new Intent();
		CompanionUtilSigninData SigninData = new CompanionUtilSigninData();
		SigninData.setError(error);
		SigninData.setDetailError(detailError);
		data.putExtra("SigninData", SigninData);
		setResult(error, data);
		finish();
	}
    
    protected void doSigninProcess() {
    	// The mode is set before the call so cancellation and error codes reflect the OAuth stage.
    	mMode = Mode.OAUTH;
    	{
			mOAuthClient.signin(
					CompanionUtilStoreInitialInfo.getInstance().getClientId(),
					CompanionUtilStoreInitialInfo.getInstance().getClientSecret(),
					mSigninCallback, mSigninExceptionCallback);
		}
	}

    protected void doSigninAsAnotherUserProcess() {
    	// To terminate dispatcher service
    	if (mSessionServiceIf != null) {
    		CompanionUtilLogUtil.d(TAG, "doSignin SERVICE_COMMAND_FORCE_CLOSE");
    		mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
    	}
    	
    	// Clearing the token, the account and the saved digest stops the next result from being
    	// matched to the previous user.
    	CompanionUtilStoreToken.getInstance().clear();
    	CompanionUtilStoreAccount.getInstance().clear();

    	CompanionUtilOAuthClient.clearDigest(getApplicationContext());
    	
    	mMode = Mode.OAUTH;
    	mOAuthClient.signinWithAnotherUser(
				CompanionUtilStoreInitialInfo.getInstance().getClientId(),
				CompanionUtilStoreInitialInfo.getInstance().getClientSecret(),
				mSigninCallback, mSigninExceptionCallback);
	}
    /**
     * Switching to LOGIN makes errors report the login detail and keeps terminate from cancelling
     * the OAuth client.
     */
    private void doAfterSignin(CompanionUtilOAuthToken token) {
    	mMode = Mode.LOGIN;
    	mAccountLoadTask = new AccountLoadTask();
    	mAccountLoadTask.execute(token);
    }
    protected void doSignin() {
    	// An ActivityNotFoundException from either path is shown as the generic error.
    	try {
			if (mRequestCode == CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER) {
				doSigninAsAnotherUserProcess();
			} else {
				doSigninProcess();
			}
		} catch (ActivityNotFoundException e) {
			CompanionUtilLogUtil.e(TAG, "doSignin: No Activity");
			onErrorOccurred();
		}
    }

    // inner class
    private class AccountLoadTask extends AsyncTask<CompanionUtilOAuthToken, Void, CompanionUtilAccount> {
		private final String TAG = AccountLoadTask.class.getSimpleName();
		/**
		 * Saved in doInBackground so onPostExecute can store the token that produced the account.
		 */
		private CompanionUtilOAuthToken token;

		@Override
		protected CompanionUtilAccount doInBackground(CompanionUtilOAuthToken... params) {
			CompanionUtilLogUtil.i(TAG, "doInBackground");
			CompanionUtilAccount account = null;
			
			try {
				token = params[0];
				// Network call on the worker thread; protocol and IO failures are logged and leave
				// account null.
				account = mAccountClient.getAccount(token.accessToken);
			} catch (ClientProtocolException e) {
				CompanionUtilLogUtil.w(TAG, "failed to request:" + e);
			} catch (IOException e) {
				CompanionUtilLogUtil.w(TAG, "IOException:" + e);
			}
			return account;
		}

		@Override
		protected void onCancelled() {
			CompanionUtilLogUtil.i(TAG, "onCancelled");
		}

		@Override
		protected void onPostExecute(CompanionUtilAccount result) {
			CompanionUtilLogUtil.i(TAG, "onPostExecute:" + result);
			// A null account, from a failed request, shows the generic error.
			if (result == null) {
        		onErrorOccurred();
			} else {
				CompanionUtilStoreToken storeToken = CompanionUtilStoreToken.getInstance();
				CompanionUtilStoreAccount storeAccount = CompanionUtilStoreAccount.getInstance();
	    		// A stored id that differs from the fetched one restarts the sign-in as another
	    		// user; a null stored id or a matching one accepts the account.
	    		if (storeAccount.getmAccountId() != null && !storeAccount.getmAccountId().equals(result.mAccountId)) {
	    			mRequestCode = CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER;
	    			doSigninAsAnotherUserProcess();
	    		} else {
	    			// The token, digest and account are all saved before finishing with RESULT_OK.
	    			storeToken.setToken(token);
	    			CompanionUtilOAuthClient.setDigest(getApplicationContext(), token.digest);
	    			storeAccount.setAccount(result);
	    			finishResult(RESULT_OK, 0);
	    		}
			}
		}
	}
}
