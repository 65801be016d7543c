package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * CompanionUtilPassCodeActivity<br>
 * <br>
 * This class provides passcode login UI for the CompanionUtil
 */
public class CompanionUtilPassCodeActivity extends Activity implements
		ICompanionUtilSessionServiceCallback {

	private static final String TAG = CompanionUtilPassCodeActivity.class
			.getSimpleName();

	/** error detail key */
	static final String KEY_ERROR_DETAIL = "errorDetail";

	private static final int PROGRESS_TIMER = 40;
	private static final int PROGRESS_ROTATE_DEGREE = 12;
	private static final int LOGIN_TIMEOUT = 60000;

	private static final float VALID_PASSCODE_LENGTH = 4;

	private static final int STATE_ENTER_PASSCODE = 0;
	private static final int STATE_LOGIN_PROCESSING = 1;
	private static final int STATE_LOGIN_ERROR = 2;
	private static final int STATE_TERMINATE = 3;

	private static final int MSG_PROGRESS_TIMER = 0;
	private static final int MSG_RESULT_LOGIN = 1;
	private static final int MSG_LOGIN_TIMER = 2;
	private static final int MSG_SOCKET_CLOSE = 3;

	private CompanionUtilSoftKeyListenerLinearLayout mPasscodeInputLinearLayout;
	private LinearLayout mInstructionLayout;

	private EditText mEditText1;
	private EditText mEditText2;
	private EditText mEditText3;
	private EditText mEditText4;
	private TextView mWarnignText;

	private float mDegree = 0;

	char[] mInputChars = new char[4];

	boolean mFailRetry = false;

	private CompanionUtilServerData mServerData = null;
	private int mState = -1;

	private MyHandler mHandler = new MyHandler(CompanionUtilPassCodeActivity.this);
	private ICompanionUtilSessionService mSessionServiceIf;
	private boolean mHasFocus = false;
	private boolean mIsSystemCompanion = false;
	private boolean mIsSmallLayout = false;

	private CompanionUtilAlertDialog mLoginFailDialog;
	private int mErrorDetail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		int configInfo = CompanionUtilStoreAplicationInfo.getInstance()
				.getInfo();
		// the low four bits being zero marks the system companion
		if ((configInfo & 0x0000000f) == 0) {
			mIsSystemCompanion = true;
		} else {
			mIsSystemCompanion = false;
		}
		Intent intent = new Intent(CompanionUtilPassCodeActivity.this,
				CompanionUtilSessionService.class);
		bindService(intent, mConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the passcode screen rebuilds its layout for the new configuration. The typed digits
		// are restored from mInputChars.
		if (mState == STATE_ENTER_PASSCODE) {
			stateTansition(STATE_ENTER_PASSCODE);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mHasFocus = hasFocus;
		// open the soft key after the activity has focus
		Handler handler = new Handler();
		// Posting defers the call until after the focus change finishes. mHasFocus and mState are
		// checked again when it runs.
		Message message = Message.obtain(handler, new Runnable() {
			@Override
			public void run() {
				if (mHasFocus && mState == STATE_ENTER_PASSCODE) {
					showSoftInput();
				}
			}
		});
		handler.sendMessage(message);
	}

	/**
	 * handle the cancel button on click
	 * 
	 * @param v
	 *            view
	 */
	public void onButtonCancelClick(View v) {
		CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
		finishResult(Activity.RESULT_CANCELED);
	}

	/**
	 * handle the click of the login area
	 * 
	 * @param v
	 *            view
	 */
	public void onClickPasscodeArea(View v) {
		CompanionUtilLogUtil.d(TAG, "onClickPasscodeArea");
		showSoftInput();
	}

	/**
	 * handling the hard key event
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		// Back on key down cancels and is consumed. Other keys keep default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finishResult(Activity.RESULT_CANCELED);
			ret = true;
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mState == STATE_ENTER_PASSCODE) {
			hideSoftInput();
		}
		// The login timer survives a plain pause, so the timeout still fires after returning. The
		// spinner is stopped and onResume restarts it.
		if (isFinishing()) {
			mHandler.removeMessages(MSG_LOGIN_TIMER);
		}
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// rotate the progress dialog image
		rotateProgressImage();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSessionServiceIf != null) {
			mSessionServiceIf.unregisterCallback(this);
			unbindService(mConnection);
			mSessionServiceIf = null;
		}
		mHandler.removeMessages(MSG_LOGIN_TIMER);
	}

	/**
	 * notify the command and result from the CompanionUtilSessionService
	 * 
	 * @param cmd
	 *            command
	 * @param data
	 *            result data
	 */
	@Override
	public void onResultReady(int cmd, Object data) {
		CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + cmd + "]");
		// The result is handed to mHandler, created with the activity on the main thread, so UI
		// work runs there whatever thread calls back.
		Message message = new Message();
		switch (cmd) {
		case CompanionUtilSessionService.CALLBACK_RESULT_LOGIN:
			message.what = MSG_RESULT_LOGIN;
			message.obj = data;
			mHandler.sendMessage(message);
			break;
		// Commands other than these two are ignored.
		case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE:
			message.what = MSG_SOCKET_CLOSE;
			message.obj = data;
			mHandler.sendMessage(message);
			break;
		}
	}

	/**
	 * updating the layout and UI while the passcode was wrong
	 */
	private void updateWarning() {
		// The first edit after a wrong passcode swaps the warning back to the instruction, once.
		if (mFailRetry == true) {
			// setting the the fail retry flag to false
			mFailRetry = false;
			mInstructionLayout.setVisibility(View.VISIBLE);
			mWarnignText.setVisibility(View.GONE);
		}
	}

	/**
	 * handling state transition
	 * 
	 * @param state
	 *            display state
	 */
	private void stateTansition(int state) {
		int lastState = mState;
		// mState is set before the layout is built, so watchers and onInputTextDone fired during
		// the rebuild see the new state.
		mState = state;
		// Every transition stops the spinner. Only LOGIN_PROCESSING restarts it, through
		// rotateProgressImage.
		mHandler.removeMessages(MSG_PROGRESS_TIMER);
		switch (state) {
		case STATE_ENTER_PASSCODE:
			if (mIsSmallLayout) {
				setContentView(R.layout.com_ralverio_companionutil_layout_activity_passcode_input_small);
			} else {
				setContentView(R.layout.com_ralverio_companionutil_layout_activity_passcode_input);
			}
			// set the title text
			TextView titleText = (TextView) findViewById(R.id.com_ralverio_companionutil_id_passcode_input_title_text);
			titleText.setText(mServerData.getName());

			mPasscodeInputLinearLayout = (CompanionUtilSoftKeyListenerLinearLayout) findViewById(R.id.com_ralverio_companionutil_id_passcode_linear_layout);
			mPasscodeInputLinearLayout.setListener(mListner);

			mEditText1 = (EditText) findViewById(R.id.com_ralverio_companionutil_id_passcord_edit_text1);
			mEditText2 = (EditText) findViewById(R.id.com_ralverio_companionutil_id_passcord_edit_text2);
			mEditText3 = (EditText) findViewById(R.id.com_ralverio_companionutil_id_passcord_edit_text3);
			mEditText4 = (EditText) findViewById(R.id.com_ralverio_companionutil_id_passcord_edit_text4);
			mInstructionLayout = (LinearLayout) findViewById(R.id.com_ralverio_companionutil_id_passcord_instruction_layout);
			mWarnignText = (TextView) findViewById(R.id.com_ralverio_companionutil_id_passcord_warning_text);
			mEditText1.addTextChangedListener(new PasscodeTextWatcher(1,
					mEditText1, mEditText2));
			mEditText2.addTextChangedListener(new PasscodeTextWatcher(2,
					mEditText2, mEditText3));
			mEditText3.addTextChangedListener(new PasscodeTextWatcher(3,
					mEditText3, mEditText4));
			mEditText4.addTextChangedListener(new PasscodeTextWatcher(4,
					mEditText4, null));
			mEditText1.setOnKeyListener(new PasscodeOnKeyListener(mEditText1,
					null));
			mEditText2.setOnKeyListener(new PasscodeOnKeyListener(mEditText2,
					mEditText1));
			mEditText3.setOnKeyListener(new PasscodeOnKeyListener(mEditText3,
					mEditText2));
			mEditText4.setOnKeyListener(new PasscodeOnKeyListener(mEditText4,
					mEditText3));

			// After a wrong passcode the warning replaces the instruction until the next
			// keystroke.
			if (mFailRetry == true) {
				mInstructionLayout.setVisibility(View.GONE);
				mWarnignText.setVisibility(View.VISIBLE);
			} else {
				mInstructionLayout.setVisibility(View.VISIBLE);
				mWarnignText.setVisibility(View.GONE);
			}
			// the edit text 1 should get the focus
			mEditText1.requestFocus();
			// The watchers are attached above, so each restored digit goes through
			// afterTextChanged like a typed one: it is masked, focus moves on and onInputTextDone
			// runs.
			if (mInputChars[0] != 0) {
				mEditText1.setText(String.valueOf(mInputChars[0]));
			}
			if (mInputChars[1] != 0) {
				mEditText2.setText(String.valueOf(mInputChars[1]));
			}
			if (mInputChars[2] != 0) {
				mEditText3.setText(String.valueOf(mInputChars[2]));
			}
			if (mInputChars[3] != 0) {
				mEditText4.setText(String.valueOf(mInputChars[3]));
			}
			// open the soft key
			showSoftInput();
			break;
		case STATE_LOGIN_PROCESSING:
			// close the soft key
			hideSoftInput();
			setContentView(R.layout.com_ralverio_companionutil_layout_activity_login_processing);
			TextView loginTitleText = (TextView) findViewById(R.id.com_ralverio_companionutil_id_login_processing_title_text);
			loginTitleText.setText(mServerData.getName());
			rotateProgressImage();
			break;
		case STATE_TERMINATE:
		case STATE_LOGIN_ERROR:
			// The soft key is hidden only when leaving passcode entry.
			if (lastState == STATE_ENTER_PASSCODE) {
				// close the soft key
				hideSoftInput();
			}
			break;
		// Any unknown state is treated as terminated.
		default:
			mState = STATE_TERMINATE;
		}
	}

	/**
	 * show the soft key for the focused passcode edit text
	 */
	private void showSoftInput() {
		// The fields are set only on the first ENTER_PASSCODE transition after the service
		// connects. Focus and pause events can arrive before that.
		if (mEditText1 != null && mEditText2 != null && mEditText3 != null
				&& mEditText4 != null) {
			EditText focusedEditText = mEditText1;
			// Falls back to the first field when none has focus.
			if (mEditText1.isFocused()) {
				focusedEditText = mEditText1;
			} else if (mEditText2.isFocused()) {
				focusedEditText = mEditText2;
			} else if (mEditText3.isFocused()) {
				focusedEditText = mEditText3;
			} else if (mEditText4.isFocused()) {
				focusedEditText = mEditText4;
			} else {
				focusedEditText = mEditText1;
			}
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(focusedEditText,
					InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 * hide the soft key of the focused passcode edit text
	 */
	private void hideSoftInput() {
		if (mEditText1 != null && mEditText2 != null && mEditText3 != null
				&& mEditText4 != null) {
			EditText focusedEditText = mEditText1;
			if (mEditText1.isFocused()) {
				focusedEditText = mEditText1;
			} else if (mEditText2.isFocused()) {
				focusedEditText = mEditText2;
			} else if (mEditText3.isFocused()) {
				focusedEditText = mEditText3;
			} else if (mEditText4.isFocused()) {
				focusedEditText = mEditText4;
			} else {
				focusedEditText = mEditText1;
			}
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(
					focusedEditText.getWindowToken(), 0);
		}
	}

	/**
	 * The function sends login request to the server when the user input the
	 * latest passcode digital.
	 */
	private void onInputTextDone() {
		if (mState != STATE_ENTER_PASSCODE) {
			return;
		}
		// The string is always four chars long. Empty slots hold '\0', which fails the digit
		// check, so a login is sent only once all four slots hold digits.
		String inputText = new String(mInputChars);
		if (isValidInputText(inputText)) {
			requestLogin(inputText);
		}
	}

	/**
	 * show the result of the login
	 * 
	 * @param data
	 *            login result packet
	 */
	private void onLoginResult(Object data) {
		CompanionUtilPacketLoginResult packet = (CompanionUtilPacketLoginResult) data;
		int result = packet.getResult();
		if (mState == STATE_TERMINATE) {
			return;
		}

		// ERR_NETWORK_DISCONNECTED is posted on login timeout and socket close
		if (mState == STATE_LOGIN_PROCESSING
				|| result == CompanionUtilPacket.ERR_NETWORK_DISCONNECTED) {
			mHandler.removeMessages(MSG_LOGIN_TIMER);
			switch (result) {
			case CompanionUtilPacket.OCCP_OK:
				CompanionUtilConnectedDevice.set(CompanionUtilPassCodeActivity.this,
						mServerData.getGuid());
				finishResult(Activity.RESULT_OK);
				break;
			case CompanionUtilPacket.OCCP_PASSCODE_IS_UNMATCHED:
				showLoginErrorRetry(result);
				break;
			default:
				// The system companion finishes at once with the raw result as detail. Other
				// builds show a dialog and report the converted error code.
				if (mIsSystemCompanion == true) {
					mErrorDetail = result;
					// Result code 3 differs from RESULT_OK (-1) and RESULT_CANCELED (0).
					finishResult(3, mErrorDetail);
				} else {
					showLoginError(result);
				}
				break;
			}
		}
	}

	/**
	 * login timeout event handler
	 */
	private void onLoginTimeout() {
		onLoginResult(new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NETWORK_DISCONNECTED, 0));
	}

	private void onSocketDisconected() {
		onLoginResult(new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NETWORK_DISCONNECTED, 0));
	}

	/**
	 * send login request
	 * 
	 * @param passCode
	 *            passcode digital
	 */
	private void requestLogin(String passCode) {
		// The state must be LOGIN_PROCESSING before the command goes out, or onLoginResult ignores
		// the reply.
		stateTansition(STATE_LOGIN_PROCESSING);
		CompanionUtilStoreAccount account = CompanionUtilStoreAccount.getInstance();
		// The account singleton is filled before RETRY_LOGIN is sent. The pin code is cleared so
		// only the passcode is used.
		account.setPinCode("");
		account.setPassCode(passCode);
		mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_RETRY_LOGIN,
				null);
		// If no result arrives within 60 s, MSG_LOGIN_TIMER posts a disconnected result.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER),
				LOGIN_TIMEOUT);
	}

	/**
	 * rotate the process dialog image
	 */
	private void rotateProgressImage() {

		// LOGIN_ERROR is accepted, so onResume restarts the spinner behind the error dialog.
		if (mState != STATE_LOGIN_ERROR && mState != STATE_LOGIN_PROCESSING) {
			return;
		}

		ImageView iv = (ImageView) findViewById(R.id.com_ralverio_companionutil_id_login_processing_loading_image);
		if (iv == null) {
			return;
		}
		Bitmap src = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.com_ralverio_companionutil_drawable_phone_loading);
		int srcW = src.getWidth();
		int srcH = src.getHeight();
		float ivW = iv.getWidth();
		float ivH = iv.getHeight();
		Matrix matrix = new Matrix();
		// Rotates about the bitmap centre, then scales to the view size. Before layout the view
		// size is 0, so that frame scales to nothing.
		matrix.postRotate(mDegree, srcW / 2, srcH / 2);
		matrix.postScale(ivW / srcW, ivH / srcH);
		// 12 degrees every 40 ms gives 300 degrees per second, one full turn in 1.2 s.
		mDegree += PROGRESS_ROTATE_DEGREE;

		iv.setScaleType(ScaleType.MATRIX);
		iv.setImageMatrix(matrix);

		// Reschedules itself. It is stopped by removeMessages in onPause and stateTansition.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER),
				PROGRESS_TIMER);
	}

	/**
	 * clear the input and return to the passcode entry with the warning shown
	 * 
	 * @param result
	 *            login result
	 */
	private void showLoginErrorRetry(int result) {
		// set the retry flag true
		mFailRetry = true;
		// A fresh array clears the digits, so the rebuilt layout starts empty.
		mInputChars = new char[4];
		stateTansition(STATE_ENTER_PASSCODE);
	}

	/**
	 * show login error dialog
	 * 
	 * @param result
	 *            login result
	 */
	private void showLoginError(int result) {
		// Only one dialog is built. Later errors are ignored while it exists.
		if (mLoginFailDialog == null) {
			stateTansition(STATE_LOGIN_ERROR);
			String text = CompanionUtilLogUtilErrorString
					.getStringForLogin(CompanionUtilPassCodeActivity.this, result);
			mErrorDetail = CompanionUtilResult.convertErrorCode(result);
			mLoginFailDialog = new CompanionUtilAlertDialog(
					CompanionUtilPassCodeActivity.this);
			mLoginFailDialog.setMessage(text);
			mLoginFailDialog.setPositiveButton(
					getResources().getString(R.string.com_ralverio_companionutil_msg_ok),
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							finishResult(3, mErrorDetail);
						}
					});
			mLoginFailDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finishResult(3, mErrorDetail);
				}
			});
			mLoginFailDialog.show();
		}
	}

	/**
	 * check that the passcode has only digits and the valid length
	 * 
	 * @param text
	 *            passcode text
	 * @return true: the passcode is OK false: invalid passcode
	 */
	private boolean isValidInputText(String text) {
		// Accepts only ASCII 0-9 and exactly VALID_PASSCODE_LENGTH characters. A null, empty or
		// partly filled passcode is rejected.
		if (text == null
				|| text.matches("^[\\u0030-\\u0039]+$") != true
				|| text.length() != VALID_PASSCODE_LENGTH) {
			return false;
		}

		return true;
	}

	/**
	 * finish activity with result code
	 * 
	 * @param resultCode
	 *            Activity result code
	 */
	private void finishResult(int resultCode) {
		finishResult(resultCode, 0);
	}

	/**
	 * finish activity with result code
	 * 
	 * @param resultCode
	 *            Activity result code
	 * @param errorDetail
	 *            error detail put into the result
	 */
	private void finishResult(int resultCode, int errorDetail) {
		// A second call does nothing, for example a dialog cancel after the activity is already
		// finishing.
		if (mState != STATE_TERMINATE) {
			CompanionUtilLogUtil.i(TAG, "finishResult");
			stateTansition(STATE_TERMINATE);
			// Any non-OK result force-closes the session. Success leaves it open.
			if (resultCode != Activity.RESULT_OK && mSessionServiceIf != null) {
				mSessionServiceIf.serviceCommand(
						CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
			}
			Intent data = new Intent();

			Bundle bundle = new Bundle();
			// KEY_ERROR_DETAIL is always present, and is 0 for a plain cancel or OK.
			bundle.putInt(KEY_ERROR_DETAIL, errorDetail);
			data.putExtras(bundle);

			setResult(resultCode, data);
			finish();
		}
	}

	CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener mListner = new CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener() {

		// fixed minimum heights
		private final static int KEYBORD_HEIGHT_MINIMUM = 120;
		private final static int DIAPLAY_HEIGHT_MINIMUM = 110;

		/**
		 * called once the soft key is shown
		 * 
		 * @param viewHeight
		 *            view height
		 */
		@Override
		public void onSoftKeyShown(int viewHeight) {

			float scale = getResources().getDisplayMetrics().density;
			// get the screen hight
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			Point size = new Point();
			disp.getSize(size);
			int screenHeight = size.y;

			// get the status height
			Rect r = new Rect();
			Window window = getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(r);
			int statusHeight = r.top;

			// get keyboard size according to the view height
			int keyboardHeight = screenHeight - statusHeight - viewHeight
					- ((int) (44 * scale)); // 44 for header

			// The keyboard minimum is compared in raw pixels, while the view minimum is scaled by
			// density.
			boolean compress = keyboardHeight > KEYBORD_HEIGHT_MINIMUM;
			boolean noSpaceForInstructionAndButton = viewHeight < DIAPLAY_HEIGHT_MINIMUM
					* scale;
			if (compress && noSpaceForInstructionAndButton) {
				// The switch to the small layout happens once and is never undone.
				if (mIsSmallLayout == false) {
					mIsSmallLayout = true;
					stateTansition(STATE_ENTER_PASSCODE);
				}
			}
		}
	};

	/**
	 * monitor the text change of passcode editing box
	 * 
	 */
	private class PasscodeTextWatcher implements TextWatcher {
		/**
		 * 1-based, matching the asterisk id suffixes 1 to 4. Slot mIndex-1 in mInputChars.
		 */
		int mIndex = 0;
		EditText mOwnEditText;
		EditText mNextEditText;
		boolean mSkipOnTextChangedTrig = false;

		/**
		 * constructor
		 * 
		 * @param index
		 *            edit text index
		 * @param own
		 *            edit text
		 * @param next
		 *            next edit text
		 */
		public PasscodeTextWatcher(int index, EditText own, EditText next) {
			super();
			mIndex = index;
			mOwnEditText = own;
			mNextEditText = next;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		/**
		 * put the edit text from normal to the password-concealed one.
		 * 
		 * @param s
		 *            edit text
		 */
		@Override
		public void afterTextChanged(Editable s) {
			CompanionUtilLogUtil.d(TAG, "afterTextChanged:" + s.toString());
			// setText("*") below runs this watcher again synchronously. The flag makes that nested
			// call return at once, so the stored digit is not overwritten with '*' and the warning
			// and focus logic run once per keystroke.
			if (mSkipOnTextChangedTrig == true) {
				mSkipOnTextChangedTrig = false;
				return;
			}
			updateWarning();
			int id = getResources()
					.getIdentifier(
							"com_ralverio_companionutil_id_passcord_asterisk"
									+ mIndex, "id", getPackageName());
			ImageView c = (ImageView) findViewById(id);
			if (s.length() == 0) {
				// An emptied field resets its slot to 0, which blocks the login check.
				mInputChars[mIndex - 1] = 0;
				c.setVisibility(View.INVISIBLE);
			} else {
				// Only the first character is kept. The field itself shows just "*".
				mInputChars[mIndex - 1] = s.charAt(0);
				mSkipOnTextChangedTrig = true;
				mOwnEditText.setText("*");
				c.setVisibility(View.VISIBLE);
				mOwnEditText.setSelection(1);
				if (mNextEditText != null) {
					mNextEditText.requestFocus();
				}
				// Called after every digit. It sends a login only when all four slots are digits.
				onInputTextDone();
			}
		}
	}

	/**
	 * monitors the key event on the edit text
	 * 
	 */
	private class PasscodeOnKeyListener implements OnKeyListener {

		EditText mOwnEditText;
		EditText mNextEditText;

		/**
		 * constructor
		 * 
		 * @param own
		 *            edit text
		 * @param next
		 *            next edit text
		 */
		public PasscodeOnKeyListener(EditText own, EditText next) {
			super();
			mOwnEditText = own;
			mNextEditText = next;
		}

		/**
		 * listener for observing the key event in the edit text
		 * 
		 * @param v
		 *            view
		 * @return the key event has been consumed or not
		 */
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean ret = false;
			switch (keyCode) {
			case KeyEvent.KEYCODE_DEL:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					// The second constructor argument is the field to the left. On DEL release it
					// is cleared and focused. The first field has none, so nothing happens there.
					if (mOwnEditText.isFocused() && mNextEditText != null) {
						mNextEditText.setText("");
						mNextEditText.requestFocus();
					}
				}
				break;
			// Arrow keys are consumed so the cursor cannot move inside or between fields.
			case KeyEvent.KEYCODE_DPAD_LEFT:
				ret = true;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				ret = true;
				break;
			}
			return ret;
		}

	}

	/**
	 * connecting to the CompanionUtilSessionService
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		/**
		 * Connected to the CompanionUtilSessionService and get the
		 * ServiceBinder object and bind the service, get the service binder and
		 * register the call back to the service.
		 * 
		 * @param className
		 *            the component name
		 * @param service
		 *            the binder
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			CompanionUtilLogUtil.d(TAG, "onServiceConnected");
			CompanionUtilSessionService.SessionServiceBinder binder = (CompanionUtilSessionService.SessionServiceBinder) service;
			mSessionServiceIf = binder.getService();
			// The callback is registered before any command, so no result is missed.
			mSessionServiceIf.registerCallback(CompanionUtilPassCodeActivity.this);

			// fetch the server data
			String[] retAry = mSessionServiceIf.serviceCommand(
					CompanionUtilSessionService.SERVICE_COMMAND_GET_SERVERDATA, null);
			CompanionUtilStringArray strAry = new CompanionUtilStringArray(retAry);
			if (!strAry.isEmpty()) {
				mServerData = strAry.getServerData();
				// The first passcode layout is set only here, after the server data is known.
				stateTansition(STATE_ENTER_PASSCODE);
			} else {
				CompanionUtilLogUtil.e(TAG, "fail to get ServerData");
				// No server data ends the screen with result 3 and a fixed detail code.
				finishResult(3,
						-2131228415);
			}
		}

		/**
		 * disconnect from the CompanionUtilSessionService and unregister the
		 * callback
		 * 
		 * @param className
		 *            the component name
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) {
			CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
			// Clearing the interface makes the handler drop messages, and onDestroy skips
			// unbinding.
			if (mSessionServiceIf != null) {
				mSessionServiceIf.unregisterCallback(CompanionUtilPassCodeActivity.this);
				mSessionServiceIf = null;
			}
		}
	};

	/**
	 * handler for activity
	 */
	private static class MyHandler extends Handler {
		/**
		 * A weak reference keeps the pending 60 s timer from holding the activity.
		 */
		private final WeakReference<CompanionUtilPassCodeActivity> mActivity;

		public MyHandler(CompanionUtilPassCodeActivity activity) {
			mActivity = new WeakReference<CompanionUtilPassCodeActivity>(activity);
		}

		/**
		 * message handler
		 * 
		 * @param message
		 *            message instance
		 */
		@Override
		public void handleMessage(Message message) {
			CompanionUtilLogUtil.i(TAG, "what[" + message.what + "]");
			// hold the activity
			CompanionUtilPassCodeActivity activity = mActivity.get();
			// Messages are dropped once the activity is collected or the service is unbound.
			if (activity == null || activity.mSessionServiceIf == null) {
				return;
			}
			switch (message.what) {
			case MSG_PROGRESS_TIMER:
				activity.rotateProgressImage();
				break;
			case MSG_RESULT_LOGIN:
				activity.onLoginResult(message.obj);
				break;
			case MSG_LOGIN_TIMER:
				activity.onLoginTimeout();
				break;
			case MSG_SOCKET_CLOSE:
				activity.onSocketDisconected();
				break;
			}
		}
	}
}
