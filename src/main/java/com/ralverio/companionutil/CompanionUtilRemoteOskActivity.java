/*
 * Mirrors the console's on-screen keyboard in an EditText that stays disabled until the console's
 * text arrives. On binding, it registers as the session service's callback, checks that a session
 * is alive and asks the keyboard to start. The start result sets the length limit and the initial
 * text and adds mWatcher, which sends each local edit to the console. Console edits, controls and
 * socket closes come in through onResultReady and are handled on the UI thread. finishResult ends
 * the Activity exactly once.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;

/**
 * The console's on-screen keyboard, typed on this device: it opens the console's keyboard, sends
 * each edit to the console, shows the console's own edits, and ends with the text entered
 * (extra "RemoteOskData").
 */
public class CompanionUtilRemoteOskActivity extends Activity implements ICompanionUtilSessionServiceCallback {
	private static final String TAG = CompanionUtilRemoteOskActivity.class.getSimpleName();

	/**
	 * Null until the service connects, and null again after unbinding or disconnection; every send
	 * checks it, so edits and controls made while it is null are dropped.
	 */
	private ICompanionUtilSessionService mSessionServiceIf = null;
	private EditText mEditText;
	/** true while the console's edit is applied, so that it is not sent back */
	private boolean mApplyingConsoleEdit = false;
	/**
	 * Set by the first finishResult. Later calls, such as a control packet that arrives after
	 * Enter, return early, so the result is set only once.
	 */
	private boolean mFinished = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_ralverio_companionutil_layout_activity_remote_osk);
		mEditText = (EditText) findViewById(R.id.com_ralverio_companionutil_id_remote_osk_edit_text);
		// Stays disabled until the start result is handled, so nothing can be typed before the
		// console's text is loaded.
		mEditText.setEnabled(false);
		bindService(new Intent(this, CompanionUtilSessionService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters and unbinds only while connected; after onServiceDisconnected has cleared
		// the field, it does neither.
		if (mSessionServiceIf != null) {
			mSessionServiceIf.unregisterCallback(this);
			unbindService(mConnection);
			mSessionServiceIf = null;
		}
	}

	@Override
	public void onBackPressed() {
		onButtonCancelClick(null);
	}

	public void onButtonEnterClick(View v) {
		// The console is told first; then the local result takes the field's current text.
		sendControl(CompanionUtilPacketOSKControl.OPTION_ENTER);
		finishResult(RESULT_OK, 0);
	}

	public void onButtonCancelClick(View v) {
		sendControl(CompanionUtilPacketOSKControl.OPTION_CANCEL);
		finishResult(RESULT_CANCELED, 0);
	}

	private void sendControl(int option) {
		if (mSessionServiceIf != null) {
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_OSK_CONTROL, new CompanionUtilPacketOSKControl(option));
		}
	}

	/**
	 * error becomes both the data's error and the Activity's result code: RESULT_OK,
	 * RESULT_CANCELED, or 3 on the failure paths. Only RESULT_OK carries the text.
	 */
	private void finishResult(int error, int detailError) {
		if (mFinished) {
			return;
		}
		mFinished = true;
		CompanionUtilRemoteOskData data = new CompanionUtilRemoteOskData();
		data.setError(error);
		data.setDetailError(detailError);
		if (error == RESULT_OK) {
			data.setText(mEditText.getText().toString());
		}
		setResult(error, new Intent().putExtra("RemoteOskData", data));
		finish();
	}

	@Override
	public void onResultReady(final int resultId, final Object obj) {
		CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + resultId + "]");
		// Callbacks may come off the UI thread, so the views are touched only in handleResult,
		// which runs on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handleResult(resultId, obj);
			}
		});
	}

	private void handleResult(int resultId, Object obj) {
		switch (resultId) {
		case CompanionUtilSessionService.CALLBACK_RESULT_OSK_INIT_STRING: {
			CompanionUtilPacketOSKStartResult start = (CompanionUtilPacketOSKStartResult) obj;
			// A start result other than OCCP_OK ends the screen with 3 and the converted code as
			// the detail error.
			if (start.getResult() != CompanionUtilPacket.OCCP_OK) {
				finishResult(3, CompanionUtilResult.convertErrorCode(start.getResult()));
				return;
			}
			// A max of 0 or less sets no length limit.
			if (start.getMax() > 0) {
				mEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(start.getMax())});
			}
			// Replaces the whole field with the initial text, and caret -1 puts the caret at the
			// end. mWatcher is added only afterwards, so the initial text is not sent back.
			applyConsoleEdit(0, mEditText.length(), start.getInitialStr(), -1);
			mEditText.addTextChangedListener(mWatcher);
			mEditText.setEnabled(true);
			mEditText.requestFocus();
			break;
		}
		case CompanionUtilSessionService.CALLBACK_RESULT_OSK_CHANGE_STRING: {
			CompanionUtilPacketOSKChangeStrings change = (CompanionUtilPacketOSKChangeStrings) obj;
			String text = (change.getChangeStr() == null) ? "" : change.getChangeStr();
			// The removed count is the new text's length minus the length change. Example: "abc"
			// edited at index 1 with text "xy" and change +1 gives removed 2-1=1, so "b" becomes
			// "xy" and the field reads "axyc".
			applyConsoleEdit(change.getEditIndex(), text.length() - change.getEditLengthChange(), text, change.getCaretIdx());
			break;
		}
		case CompanionUtilSessionService.CALLBACK_RESULT_OSK_CONTROL: {
			int option = ((CompanionUtilPacketOSKControl) obj).getOption();
			// Any option other than OPTION_ENTER, OPTION_CANCEL included, ends the screen as
			// canceled.
			finishResult(option == CompanionUtilPacketOSKControl.OPTION_ENTER ? RESULT_OK : RESULT_CANCELED, 0);
			break;
		}
		case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE:
			finishResult(3, CompanionUtilResult.convertErrorCode(CompanionUtilPacket.ERR_NETWORK_DISCONNECTED));
			break;
		default:
			break;
		}
	}

	/** Replaces the removed characters at index with the text, then puts the caret where the console has it. */
	private void applyConsoleEdit(int index, int removed, String text, int caret) {
		Editable editable = mEditText.getText();
		// Clamps the range to the text. For example, index 7 on 5 characters gives start 5. A
		// negative removed count makes end equal start, so the edit only inserts.
		int start = Math.max(0, Math.min(index, editable.length()));
		int end = Math.max(start, Math.min(start + removed, editable.length()));
		// The flag keeps mWatcher, which the replace calls synchronously, from sending the
		// console's own edit back.
		mApplyingConsoleEdit = true;
		editable.replace(start, end, text == null ? "" : text);
		mApplyingConsoleEdit = false;
		// A negative caret means the end of the text; any other caret is capped at the length.
		mEditText.setSelection(caret < 0 ? editable.length() : Math.min(caret, editable.length()));
	}

	/** Sends each edit typed here to the console. */
	private final TextWatcher mWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Skips the console's own edits, and any edit made while no service is connected.
			if (mApplyingConsoleEdit || mSessionServiceIf == null) {
				return;
			}
			Editable editable = mEditText.getText();
			// The composing span is sent as the pre-edit range. With no span, both getters return
			// -1, which gives index 0 and length 0.
			int preEditIndex = Math.max(0, BaseInputConnection.getComposingSpanStart(editable));
			int preEditLength = Math.max(0, BaseInputConnection.getComposingSpanEnd(editable) - preEditIndex);
			// Example: typing "d" after "abc" gives start 3, before 0, count 1, so this sends 4
			// (start+count), 3 (start), +1 (count-before) and "d".
			mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_OSK_CHANGE_STRING, new CompanionUtilPacketOSKChangeStrings(preEditIndex, preEditLength,
					start + count, start, count - before, s.subSequence(start, start + count).toString()));
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
			mSessionServiceIf.registerCallback(CompanionUtilRemoteOskActivity.this);
			// An empty answer to SESSION_ALIVE means there is no console session, so the screen
			// ends at once with error 3; otherwise the keyboard start is requested.
			if (new CompanionUtilStringArray(mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SESSION_ALIVE, null)).isEmpty()) {
				CompanionUtilLogUtil.w(TAG, "no console session");
				finishResult(3, -2131228415);
			} else {
				mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_OSK_START, null);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (mSessionServiceIf != null) {
				mSessionServiceIf.unregisterCallback(CompanionUtilRemoteOskActivity.this);
				mSessionServiceIf = null;
			}
		}
	};
}
