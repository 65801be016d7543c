/*
 * Collects an 8-character PIN, sends it to the session service as a login retry, and shows a
 * rotating progress image while it waits. onCreate binds CompanionUtilSessionService;
 * onServiceConnected registers this activity as the callback, reads the server data and enters PIN
 * entry. Service callbacks go through onResultReady and are posted to MyHandler, which runs
 * onLoginResult, the login timeout and the progress ticks. mState decides which layout is shown
 * and which events are acted on. finishResult moves to STATE_TERMINATE, sets a result Intent
 * carrying an error detail, and force-closes the session for any result other than RESULT_OK.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * This class provides the PIN code input screen.
 */
public class CompanionUtilPinCodeActivity extends Activity implements
        ICompanionUtilSessionServiceCallback {
    private static final String TAG = CompanionUtilPinCodeActivity.class
            .getSimpleName();

    // state transition
    private static final int STATE_ENTER_PINCODE = 0;
    /**
     * ENTER_PINCODE inflates the input layout and LOGIN_PROCESSING inflates the spinner layout.
     * LOGIN_ERROR keeps the current layout while a dialog is up. TERMINATE makes onLoginResult and
     * finishResult return early.
     */
    private static final int STATE_LOGIN_PROCESSING = 1;
    private static final int STATE_LOGIN_ERROR = 2;
    private static final int STATE_TERMINATE = 3;

    // message id
    private static final int MSG_PROGRESS_TIMER = 0;
    /**
     * MSG_PROGRESS_TIMER re-arms the spinner, MSG_RESULT_LOGIN and MSG_SOCKET_CLOSE carry service
     * callbacks, and MSG_LOGIN_TIMER fires the login timeout.
     */
    private static final int MSG_RESULT_LOGIN = 1;
    private static final int MSG_LOGIN_TIMER = 2;
    private static final int MSG_SOCKET_CLOSE = 3;

    // progress motion
    private static final int PROGRESS_TIMER = 40;
    // degrees which turn in progress image
    private static final int PROGRESS_ROTATE_DEGREE = 12;

    /**
     * Milliseconds, so 60 s after requestLogin the handler treats the login as a network
     * disconnect.
     */
    private static final int LOGIN_TIMEOUT = 60000;
    // error detail key on Bundle
    static final String KEY_ERROR_DETAIL = "errorDetail";

    // Valid PIN code length
    private static final float VALID_PINCODE_LENGTH = 8;
    /**
     * Send button opacity: fully opaque when enabled, 0.4 when disabled.
     */
    private static final float ALPHA_ENABLE = 1;
    private static final float ALPHA_DISABLE = 0.4f;
    /**
     * Grows by PROGRESS_ROTATE_DEGREE every PROGRESS_TIMER ms, so one full turn is 360 / 12 = 30
     * ticks of 40 ms, or 1.2 s. It is not reset between states.
     */
    private float mDegree =0f;

    // class fields
    private String mInputPincode = "";
    /**
     * Set in onServiceConnected. Its name is the title of both layouts, and its guid is recorded
     * when login succeeds.
     */
    private CompanionUtilServerData mServerData = null;
    /**
     * -1 matches no state until the service connects, so the keyboard and touch branches that test
     * ENTER_PINCODE do nothing before then.
     */
    private int mState = -1;
    private EditText mEditText;
    private Button mButtonDone;
    private MyHandler mHandler = new MyHandler(this);
    /**
     * True when the low four bits of the app info are 0. In that case an unlisted login error
     * finishes at once instead of showing a dialog.
     */
    private boolean isSystemCompanion = false;
    private int mErrorDetail;
    private boolean mHasFocus = false;
    /**
     * Non-null only while an error dialog is open; the show methods check it so a second dialog is
     * never stacked.
     */
    private CompanionUtilAlertDialog mLoginFailDialog;
    private CompanionUtilSoftKeyListenerLinearLayout mPinCodeInputLinearLayout;

    /**
     * This interface has intermediate service function defined in
     * CompanionSession Service
     */
    private ICompanionUtilSessionService mSessionServiceIf;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set no title(edge to edge)
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        CompanionUtilStoreAplicationInfo appInfo = CompanionUtilStoreAplicationInfo
                .getInstance();
        // Keeps only the low nibble. For example, 0x12 gives 2, so the screen is not a system
        // companion, while 0x10 gives 0, so it is.
        int info = appInfo.getInfo();
        int companionKind = info & 0xf;

        if (companionKind == 0) {
            isSystemCompanion = true;
        } else {

            isSystemCompanion = false;
        }

        // Bind intermediate service
        Intent intent = new Intent(this, CompanionUtilSessionService.class);
        // No content view is set here. The screen stays blank until onServiceConnected calls
        // stateTansition.
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mEditText is the field from the last input layout, so the keyboard is hidden before that
        // layout is replaced.
        if (mState == STATE_ENTER_PINCODE) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
        // Re-runs the current state to re-inflate its layout for the new configuration. Because
        // preState equals state, PIN entry does not force the keyboard, and LOGIN_PROCESSING
        // restarts the spinner.
        stateTansition(mState);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
        Handler handler = new Handler();
        // Runs after the current focus callback returns. It reads mHasFocus again when it runs, so
        // if focus is lost in between, the keyboard is not shown.
        final Message msg = Message.obtain(handler, new Runnable() {
            @Override
            public void run() {
                if (mHasFocus && mState == STATE_ENTER_PINCODE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mEditText,
                            InputMethodManager.SHOW_FORCED);
                }
            }
        });

        handler.sendMessage(msg);
    }

    /**
     * push cancel button on pincode input
     *
     * @param v [in] view for cancel button
     */
    public void onButtonCancelClick(View v) {
        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
        finishResult(RESULT_CANCELED);
    }

    /**
     * push send button on pincode input
     *
     * @param v [in] view for send button
     */
    public void onButtonSendClick(View v) {
        CompanionUtilLogUtil.d(TAG, "onButtonSendClick");
        onInputTextDone();
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        boolean result;
        // Back on key down acts like the cancel button and is consumed, so the default back
        // handling never runs.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finishResult(RESULT_CANCELED);
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mEditText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }

        // The login timer survives a pause that is not finishing, so the timeout can still fire
        // later. The progress tick is always removed and is restarted by onResume.
        if (isFinishing()) {
            mHandler.removeMessages(MSG_LOGIN_TIMER);
        }
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the spinner only in processing or error state, and only when the spinner image
        // exists in the current layout.
        rotateProgressImage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters and unbinds only if the connection was made or not yet dropped. The pending
        // timeout is removed so it cannot arrive after destroy.
        if (mSessionServiceIf != null) {
            mSessionServiceIf.unregisterCallback(this);
            unbindService(mConnection);
            mSessionServiceIf = null;
        }
        mHandler.removeMessages(MSG_LOGIN_TIMER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CompanionUtilLogUtil.i(TAG, "X:" + event.getX() + ",Y:" + event.getY());
        // Tapping outside the views hides the keyboard during PIN entry. Returning false leaves
        // the event unconsumed.
        if (mState == STATE_ENTER_PINCODE) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
        return false;
    }

    @Override
    public void onResultReady(int recv, Object data) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + recv + "]");
        // Posts to mHandler, whose looper is the one current when the activity was constructed, so
        // results are handled there. Other recv codes are ignored.
        Message message = new Message();
        switch (recv) {
        case CompanionUtilSessionService.CALLBACK_RESULT_LOGIN:
            message.what = MSG_RESULT_LOGIN;
            message.obj = data;
            mHandler.sendMessage(message);
            break;
        case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE:
            message.what = MSG_SOCKET_CLOSE;
            message.obj = data;
            mHandler.sendMessage(message);
            break;
        default:
            break;
        }
    }

    // //////////////////////////////////////////////////////////////////////////
    // private
    // //////////////////////////////////////////////////////////////////////////

    /**
     * state transition of activity
     *
     * @param state next state
     */
    private void stateTansition(int state) {
        // preState lets ENTER_PINCODE force the keyboard only when it is entered from another
        // state.
        int preState = mState;
        mState = state;
        // Stops pending spinner ticks on every change. LOGIN_PROCESSING re-arms them through
        // rotateProgressImage.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);

        switch (state) {
        case STATE_ENTER_PINCODE:
            setContentView(com.ralverio.companionutil.R.layout.com_ralverio_companionutil_layout_activity_pincode_input);

            TextView title = (TextView) findViewById(com.ralverio.companionutil.R.id.com_ralverio_companionutil_id_pincode_input_title_text);
            title.setText(mServerData.getName());
            mEditText = (EditText) findViewById(com.ralverio.companionutil.R.id.com_ralverio_companionutil_id_pincode_edit_text);
            // Each re-inflation restores the text kept in mInputPincode and places the cursor at
            // its end.
            mEditText.setText(mInputPincode);
            mEditText.setSelection(mInputPincode.length());
            // The listeners go on the newly inflated EditText, because the old one is discarded
            // with its layout.
            mEditText.setOnEditorActionListener(new PincodeEditorAction());
            mEditText.addTextChangedListener(new PincodeTextWatcher());

            mButtonDone = (Button) findViewById(com.ralverio.companionutil.R.id.com_ralverio_companionutil_id_send_button);
            // Gives the button the same enabled state and alpha rule that PincodeTextWatcher
            // applies on each edit.
            if (isValidInputText(mInputPincode)) {
                mButtonDone.setAlpha(ALPHA_ENABLE);
                mButtonDone.setEnabled(true);
            } else {
                mButtonDone.setAlpha(ALPHA_DISABLE);
                mButtonDone.setEnabled(false);
            }

            mEditText.requestFocus();
            title.setText(mServerData.getName());
            ((CompanionUtilAdjustHeaderTextView) title).resize();

            mPinCodeInputLinearLayout = (CompanionUtilSoftKeyListenerLinearLayout) findViewById(com.ralverio.companionutil.R.id.com_ralverio_companionutil_id_pincode_linear_layout);
            // mListner adjusts the message area when the keyboard changes the height of this
            // layout.
            mPinCodeInputLinearLayout.setListener(mListner);

            // Show the soft keyboard when coming from another state.
            if (preState != STATE_ENTER_PINCODE) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
            }

            break;

        case STATE_LOGIN_PROCESSING:
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // mEditText still points to the input field, so the keyboard is hidden before the
            // spinner layout replaces it.
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

            setContentView(com.ralverio.companionutil.R.layout.com_ralverio_companionutil_layout_activity_login_processing);

            title = (TextView) findViewById(com.ralverio.companionutil.R.id.com_ralverio_companionutil_id_login_processing_title_text);
            title.setText(mServerData.getName());
            rotateProgressImage();
            break;

        // The error and terminate states keep whatever layout is on screen, since a dialog or
        // finish() follows.
        case STATE_LOGIN_ERROR:
            break;

        case STATE_TERMINATE:
            break;

        default:
            // Any unknown state value ends up as TERMINATE.
            mState = STATE_TERMINATE;
            break;
        }
    }

    /**
     * This function is executed when Done is pushed after input pincode
     */
    private void onInputTextDone() {
        // Ignores Done before the input layout exists or after submission, so one entry cannot
        // start two logins.
        if (mEditText == null || mState != STATE_ENTER_PINCODE) {
            return;
        }

        String pincode = mEditText.getText().toString();

        // With the wrong length nothing happens and the keyboard stays open.
        if (isValidInputText(pincode)) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

            mEditText.setEnabled(false);
            mEditText.setFocusable(false);

            requestLogin(pincode);
        }
    }

    /**
     * Handles the login result.
     */
    private void onLoginResult(Object param) {
        CompanionUtilPacketLoginResult result = (CompanionUtilPacketLoginResult) param;
        int loginResult = result.getResult();

        // TERMINATE drops every result. Other states accept a result only while processing, except
        // the disconnect code. For example, a socket close during PIN entry passes this check and
        // reaches the default branch.
        if (mState == STATE_TERMINATE) {
            return;
        } else if (mState != STATE_LOGIN_PROCESSING
                && loginResult != CompanionUtilPacket.ERR_NETWORK_DISCONNECTED) {
            return;
        }
        // Cancels the timeout so it cannot fire a second result after this one.
        mHandler.removeMessages(MSG_LOGIN_TIMER);

        switch (loginResult) {
        case CompanionUtilPacket.OCCP_OK:
            // Records the server guid as the connected device and returns RESULT_OK.
            CompanionUtilConnectedDevice.set(this, mServerData.getGuid());
            finishResult(RESULT_OK);
            break;

        case CompanionUtilPacket.OCCP_PASSCODE_IS_NEEDED:
            Intent intent = new Intent(this,
                    CompanionUtilPassCodeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // FORWARD_RESULT hands this activity's caller to the passcode screen, so this activity
            // finishes without setting a result.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
            break;

        // These two codes allow a retry: a dialog is shown, then PIN entry resumes with an empty
        // PIN.
        case CompanionUtilPacket.OCCP_PIN_IS_UNMATCHED:
        case CompanionUtilPacket.OCCP_TOO_MANY_REGISTERED_DEVICES:
            showLoginErrorRetry(loginResult);
            break;

        default:
            // Other codes, including the disconnect code made up on timeout, go here. A system
            // companion finishes with result 3 and the raw login code as the detail; otherwise a
            // dialog shows the converted code.
            if (isSystemCompanion) {
                mErrorDetail = loginResult;
                finishResult(3, mErrorDetail);
            } else {
                showLoginError(loginResult);
            }
            break;
        }
    }

    private void onLoginTimeout() {
        // The timeout and the socket close both build a disconnect result with 0 as the second
        // argument, so they go through the same state checks and error path as a real result.
        onLoginResult(new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NETWORK_DISCONNECTED, 0));
    }

    private void onSocketDisconected() {
        onLoginResult(new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NETWORK_DISCONNECTED, 0));
    }

    /**
     * request login
     *
     * @param pincode input pincode
     */
    private void requestLogin(String pincode) {
        // The spinner is shown first. The account store gets the PIN and an empty passcode before
        // the retry command is sent.
        stateTansition(STATE_LOGIN_PROCESSING);

        CompanionUtilStoreAccount accountStore = CompanionUtilStoreAccount
                .getInstance();
        accountStore.setPinCode(pincode);
        accountStore.setPassCode("");

        mSessionServiceIf.serviceCommand(
                CompanionUtilSessionService.SERVICE_COMMAND_RETRY_LOGIN, null);
        // The timeout is armed only after the command is sent; any result that arrives cancels it.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER),
                LOGIN_TIMEOUT);
    }

    /**
     * rotate progress image
     */
    private void rotateProgressImage() {

        // The spinner image exists only in the processing layout. In any other layout this is null
        // and the loop stops.
        ImageView image = (ImageView) findViewById(com.ralverio.companionutil.R.id.com_ralverio_companionutil_id_login_processing_loading_image);
        // Each call re-posts MSG_PROGRESS_TIMER, which calls this method again. Removing that
        // message or leaving these states stops the loop.
        if((mState == STATE_LOGIN_ERROR || mState == STATE_LOGIN_PROCESSING) && image != null){
            Bitmap bmp = BitmapFactory
                    .decodeResource(
                            getResources(),
                            com.ralverio.companionutil.R.drawable.com_ralverio_companionutil_drawable_phone_loading);
            int bmpWidth = bmp.getWidth();
            int bmpHight = bmp.getHeight();
            float imageViewWidth = image.getWidth();
            float imageViewHight = image.getHeight();

            //Matrix for scale and rotation
            Matrix mx = new Matrix();
            // Rotates around the bitmap centre, then scales the bitmap to fill the view. For
            // example, a 100x100 bitmap in a 200x150 view turns about (50,50) and is scaled by 2.0
            // and 1.5. Before layout the view size is 0, so the scale is 0 until later ticks.
            mx.postRotate(mDegree, bmpWidth/2, bmpHight/2);
            mx.postScale(imageViewWidth/bmpWidth, imageViewHight/bmpHight);

            mDegree += PROGRESS_ROTATE_DEGREE;
            image.setScaleType(ImageView.ScaleType.MATRIX);
            image.setImageMatrix(mx);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
        }
    }

    /**
     * Show error dialog nd can retry
     *
     */

    private void showLoginErrorRetry(int loginResult) {
        if (mLoginFailDialog == null) {
            stateTansition(STATE_LOGIN_ERROR);

            String errString = CompanionUtilLogUtilErrorString.getStringForLogin(this, loginResult);
            // A PIN mismatch replaces the generic error text with the wrong-number message.
            if(loginResult == CompanionUtilPacket.OCCP_PIN_IS_UNMATCHED){
                errString = getResources().getString(R.string.com_ralverio_companionutil_msg_comp_error_wrong_number_entered);
            }

            // Stored, but the retry path returns to PIN entry rather than finishing with it.
            mErrorDetail = CompanionUtilResult.convertErrorCode(loginResult);

            mLoginFailDialog = new CompanionUtilAlertDialog(this);
            mLoginFailDialog.setMessage(errString);
            mLoginFailDialog.setPositiveButton(getResources().getString(R.string.com_ralverio_companionutil_msg_ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // OK and cancel do the same thing: clear the PIN, drop the dialog
                            // reference, and rebuild the input. Since preState is LOGIN_ERROR, the
                            // keyboard is forced open.
                            mInputPincode="";
                            mLoginFailDialog = null;
                            stateTansition(STATE_ENTER_PINCODE) ;
                        }
                    });
            mLoginFailDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mInputPincode="";
                            mLoginFailDialog = null;
                            stateTansition(STATE_ENTER_PINCODE) ;
                        }
                    });
            mLoginFailDialog.show();
        }
    }

    /**
     * Show error dialog
     *
     */
    private void showLoginError(int loginResult) {
        // Unlike the retry dialog, closing this one in any way finishes with result 3 and the
        // converted error code.
        if (mLoginFailDialog == null) {
            stateTansition(STATE_LOGIN_ERROR);

            String errStr = CompanionUtilLogUtilErrorString
                    .getStringForLogin(this, loginResult);
            mErrorDetail = CompanionUtilResult.convertErrorCode(loginResult);

            mLoginFailDialog = new CompanionUtilAlertDialog(this);
            mLoginFailDialog.setMessage(errStr);
            mLoginFailDialog.setPositiveButton(getResources().getString(R.string.com_ralverio_companionutil_msg_ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishResult(3, mErrorDetail);
                        }
                    });
            mLoginFailDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finishResult(3, mErrorDetail);
                        }
                    });
            mLoginFailDialog.show();
        }
    }

    /**
     * validation of input text
     *
     * @param text input text
     * @return true:String input, false:Null,or Number of string is not matched.
     */
    private boolean isValidInputText(String text) {
        // Checks only that the length is exactly 8, with no check on the characters. For example,
        // "1234567" fails, "12345678" passes and null fails.
        return (text != null && text.length() == VALID_PINCODE_LENGTH) ? true
                : false;
    }

    private void finishResult(int result) {
        // A plain result carries 0 as the error detail.
        finishResult(result, 0);
    }

    private void finishResult(int result, int errorDetail) {
        // Returns at once on a second call, so a dialog callback or the back key after finishing
        // does not send a second result.
        if (mState == STATE_TERMINATE) {
            return;
        }

        CompanionUtilLogUtil.i(TAG, "finishResult");

        stateTansition(STATE_TERMINATE);

        // Any result other than RESULT_OK force-closes the session while bound. On success the
        // session stays open.
        if (result != RESULT_OK && mSessionServiceIf != null) {
            mSessionServiceIf
                    .serviceCommand(
                            CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE,
                            null);
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The detail is always put in the extras under KEY_ERROR_DETAIL, even when it is 0.
        bundle.putInt(CompanionUtilPinCodeActivity.KEY_ERROR_DETAIL, errorDetail);
        intent.putExtras(bundle);

        setResult(result, intent);
        finish();
    }

    /**
     * service connection
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");

            // Get interface of service
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service)
                    .getService();
            // Registers before anything else so that login and socket callbacks reach
            // onResultReady.
            mSessionServiceIf.registerCallback(CompanionUtilPinCodeActivity.this);

            String[] retAry = mSessionServiceIf.serviceCommand(
                    CompanionUtilSessionService.SERVICE_COMMAND_GET_SERVERDATA, null);
            // An empty server data array ends the screen with result 3 and a fixed detail code.
            // Otherwise PIN entry starts.
            CompanionUtilStringArray cArray = new CompanionUtilStringArray(retAry);
            if (!cArray.isEmpty()) {
                mServerData = cArray.getServerData();
                stateTansition(STATE_ENTER_PINCODE);
            } else {
                CompanionUtilLogUtil
                        .e(TAG, "fail to get ServerData");
                finishResult(3,
                        -2131228415);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            // Only drops the reference. MyHandler then ignores every message, because it requires
            // mSessionServiceIf to be non-null.
            if(mSessionServiceIf != null){
                mSessionServiceIf.unregisterCallback(CompanionUtilPinCodeActivity.this);
                mSessionServiceIf = null;
            }
        }
    };

    private static class MyHandler extends Handler {
        /**
         * A weak reference, so the 60 s delayed message does not keep a finished activity alive.
         */
        private final WeakReference<CompanionUtilPinCodeActivity> mActivity;

        public MyHandler(CompanionUtilPinCodeActivity activity) {
            mActivity = new WeakReference<CompanionUtilPinCodeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");
            CompanionUtilPinCodeActivity activity = mActivity.get();

            // Spinner ticks are dropped too when the service is gone, so the spinner stops.
            if (activity != null && activity.mSessionServiceIf != null) {
                switch (msg.what) {

                case MSG_PROGRESS_TIMER:
                    activity.rotateProgressImage();
                    break;
                case MSG_RESULT_LOGIN:
                    activity.onLoginResult(msg.obj);
                    break;

                case MSG_LOGIN_TIMER:
                    activity.onLoginTimeout();
                    break;
                case MSG_SOCKET_CLOSE:
                    activity.onSocketDisconected();
                    break;
                default:
                    break;
                }
            }
        }
    }

    /** the listener for EditText. */
    private class PincodeEditorAction implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean executed = false;
            CompanionUtilLogUtil
                    .d(TAG, "onEditorAction:actionId = "
                            + actionId
                            + " event = "
                            + (event == null ? "null" : event));

            // Hardware Enter, or any action id other than IME_NULL such as Done, submits the PIN.
            // A repeat call after submission returns early in onInputTextDone.
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    || actionId != EditorInfo.IME_NULL) {
                executed = true;

                CompanionUtilLogUtil.d(TAG, "onEditorAction check");

                onInputTextDone();
            }
            return executed;
        }
    }

    private class PincodeTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable e) {
            CompanionUtilLogUtil.d(TAG, "afterTextChanged:" + e.toString());
            // Keeping mInputPincode current lets re-inflation after a configuration change restore
            // the typed text.
            mInputPincode = e.toString();

            if (isValidInputText(mInputPincode)) {
                mButtonDone.setAlpha(ALPHA_ENABLE);
                mButtonDone.setEnabled(true);
            } else {
                mButtonDone.setAlpha(ALPHA_DISABLE);
                mButtonDone.setEnabled(false);
            }
        }
    }

    CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener mListner =
        new CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener() {
            // Used as a pixel threshold: more free height than this means the keyboard is treated
            // as shown.
            private static final int KEYBORD_HEIGHT_MINIMUM = 120;
            @Override
            public void onSoftKeyShown(final int viewHeight) {
                // Runs only during PIN entry; other layouts have no message area.
                if (mState != STATE_ENTER_PINCODE) {
                    return;
                }
                float density = getResources().getDisplayMetrics().density;
                WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                Display disp = windowManager.getDefaultDisplay();
                Point displaySize = new Point();
                disp.getSize(displaySize);
                int height = displaySize.y;

                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int stackBarHeight = r.top;

                int keyboardHeight = (int)(44.0f * density);
                // For example, with density 2 the reserved height is 88. With a display of 1920,
                // top inset 50 and viewHeight 1000, the base is 1920 - 50 - 1000 - 88 = 782, which
                // is above 120, so the keyboard counts as shown.
                int baseHeight = height - stackBarHeight - viewHeight - keyboardHeight;
                boolean isKeyboard = (baseHeight > KEYBORD_HEIGHT_MINIMUM) ? true : false;

                if(isKeyboard){
                    LinearLayout messageLinearLayout =
                            (LinearLayout) findViewById(com.ralverio.companionutil.R.id.com_ralverio_companionutil_id_pincode_message_linear_layout);
                    int messageLinearLayoutHeight = messageLinearLayout.getHeight();
                    int paddingTop;
                    // When the message area is taller than the visible height, a negative top
                    // padding shifts it up. For example, 600 against 500 gives -100. Otherwise all
                    // four paddings are reset to zero.
                    if (messageLinearLayoutHeight > viewHeight) {
                        int paddingLeft = messageLinearLayout.getPaddingLeft();
                        int paddingRight = messageLinearLayout.getPaddingRight();
                        int paddingBottom = messageLinearLayout.getPaddingBottom();
                        paddingTop = viewHeight - messageLinearLayoutHeight;
                        messageLinearLayout.setPadding(paddingLeft, paddingTop,
                            paddingRight, paddingBottom);
                    } else {
                        messageLinearLayout.setPadding(0, 0, 0, 0);
                    }
                }
            }
        };

}
