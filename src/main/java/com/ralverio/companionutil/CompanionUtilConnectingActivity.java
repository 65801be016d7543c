/*
 * Drives one connection to a chosen server: it binds to the session service, logs in, then asks
 * the server to boot a game while showing a rotating progress image and status text, and finishes
 * with a result code and extras. onCreate binds the service, and onServiceConnected loads the
 * server data and title ids, arms a login timeout and calls login() or startGame(). Service
 * results reach onResultReady and are posted to MyHandler, which dispatches them to loginHandler
 * or startGameHandler. mState decides which results and timers are still acted on. Each finish the
 * activity requests goes through finishResult, which sets STATE_START_TERMINATE so later messages
 * and repeat finishes do nothing.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registered as the service callback in onServiceConnected, and unregistered in onDestroy or
 * onServiceDisconnected.
 */
public class CompanionUtilConnectingActivity extends Activity implements ICompanionUtilSessionServiceCallback {
    private static final String TAG = CompanionUtilConnectingActivity.class.getSimpleName();

    /**
     * Holds the arguments of one onActivityResult call so it can be replayed after the service
     * binds; only the most recent call is kept.
     */
    private class ActivityResult {
        int requestCode;
        int resultCode;
        Intent data;
        ActivityResult(int requestCode, int resultCode, Intent data) {
             this.requestCode = requestCode;
             this.resultCode = resultCode;
             this.data = data;
        }
    }

    /**
     * Read in onCreate, where a missing extra means MODE_LOGIN; any other value skips login and
     * goes straight to startGame in onServiceConnected.
     */
    static final String KEY_START_MODE = "start_mode";
    static final int MODE_LOGIN      = 0;
    static final int MODE_START_GAME = 1;

    /**
     * KEY_ERROR_DETAIL is put in every result, while the running app name and connectable title id
     * are added only for RESULT_OK.
     */
    static final String KEY_RUNNING_APP_NAME = "runningAppName";
    static final String KEY_CONNECTABLE_NP_TITLE_ID = "connectableGameNpTitleId";
    static final String KEY_ERROR_DETAIL = "errorDetail";

    /**
     * STATE_START_TERMINATE is set only by finishResult; once set, MyHandler drops every message
     * and finishResult does nothing.
     */
    private static final int STATE_LOGIN = 0;
    private static final int STATE_LOGIN_PIN_PASS = 1;
    private static final int STATE_START_GAME = 2;
    private static final int STATE_START_GAME_DONE = 3;
    private static final int STATE_START_TERMINATE = -1;

    /**
     * Request codes for the PIN and passcode child activities; onActivityResult handles both the
     * same way.
     */
    private static final int COMMAND_PINCODE  = 0;
    private static final int COMMAND_PASSCODE = 1;

    private static final int MSG_RESULT_LOGIN     = 1;
    private static final int MSG_RESULT_BOOT      = 2;
    private static final int MSG_DISPLAY_TIMER    = 3;
    private static final int MSG_PROGRESS_TIMER   = 4;
    private static final int MSG_GAME_BOOT_TIMER  = 5;
    private static final int MSG_LOGIN_TIMER      = 6;
    private static final int MSG_LOGIN_WAKEUP_TIMER = 7;
    private static final int MSG_CHANGE_STATUS    = 8;

    /**
     * All times are in milliseconds: the progress image turns 12 degrees every 40 ms, so one full
     * turn takes 30 ticks or 1.2 s. A game boot times out after 600000 ms, and login after 60000
     * ms, or 180000 ms when the server is in standby.
     */
    private static final int PROGRESS_TIMER = 40;
    private static final int PROGRESS_ROTATE_DEGREE = 12;
    private static final int DISPLAY_TIME = 2000;
    private static final int GAME_BOOT_TIMEOUT = 10 * 60 * 1000;
    private static final int LOGIN_TIMEOUT = 60 * 1000;
    private static final int WAKEUP_LOGIN_TIMEOUT = 3 * 60 * 1000;

    /**
     * Created when the activity is built, so its messages run on the main thread, the same thread
     * as the lifecycle methods and the dialogs.
     */
    private MyHandler mHandler = new MyHandler(this);
    private int mMode;
    /**
     * Grows by PROGRESS_ROTATE_DEGREE on each tick and is never reset.
     */
    private float mDegree = 0;
    private int mState;
    private ICompanionUtilSessionService mSessionServiceIf;
    /**
     * Set in onServiceConnected and later replaced by CALLBACK_RESULT_CHANGE_SERVER updates that
     * carry the same guid; setStatus, login and startGame read it without a null check.
     */
    private CompanionUtilServerData mServerData = null;

    /**
     * A value of -1 means no status text; the id and the name are kept in fields so updateView can
     * restore them after the layout is inflated again.
     */
    private int mConnectingStatusTextId = -1;
    private String mConnectingNameText = "";

    private Button mButtonCancel;
    /**
     * The value 0 means no obstruction dialog; otherwise it holds the id from the last boot
     * result, which the next boot request and cancelGameBoot send back to the server.
     */
    private int mObstructionDialogId = 0;
    private String mObstructionTitleName = null;
    private String mObstructionTitleName2 = null;
    private String mBootTitleId = null;
    private String mBootTitleName = null;
    private ArrayList<String> mTitleIdList = null;
    private int mObstructionType = 0;

    private CompanionUtilAlertDialog mLoginFailDialog;
    private CompanionUtilAlertDialog mGameBootFailDialog;
    private CompanionUtilAlertGameConfirmDialog mGameBootConfirmDialog;

    /**
     * Shared by both fail dialogs; it is set when a dialog is first shown and passed to
     * finishResult when that dialog is closed.
     */
    private int mErrorDetail;

    /**
     * Holds the activity through a WeakReference, so delayed messages (the boot timeout is ten
     * minutes) do not keep a destroyed activity in memory.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<CompanionUtilConnectingActivity> mActivity;

        public MyHandler(CompanionUtilConnectingActivity activity) {
            mActivity = new WeakReference<CompanionUtilConnectingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Progress ticks arrive every 40 ms, so they are left out of the log.
            if( msg.what != MSG_PROGRESS_TIMER ){
                CompanionUtilLogUtil.i(TAG, "what["+msg.what+"]");
            }

            CompanionUtilConnectingActivity activity = mActivity.get();
            // Messages are dropped once the activity has been collected or has already finished.
            if(activity != null && activity.mState != STATE_START_TERMINATE){
                switch(msg.what){
                case  MSG_RESULT_LOGIN:
                    activity.loginHandler(msg.obj);
                    break;
                case MSG_RESULT_BOOT:
                    activity.startGameHandler(msg.obj);
                    break;
                case MSG_DISPLAY_TIMER:
                    // The display timer finishes only if the boot has already succeeded; if the
                    // boot is still running, startGameHandler finishes when its result arrives.
                    if( activity.mState == STATE_START_GAME_DONE ) {
                        activity.finishResult(Activity.RESULT_OK);
                    }
                    break;
                case MSG_PROGRESS_TIMER:
                    activity.rotateProgressImage();
                    break;
                case MSG_GAME_BOOT_TIMER:
                    // boot timed out: cancel it and report a timeout result
                    if( activity.mState == STATE_START_GAME ){
                        // Resets the boot in the service, then removes any boot result already
                        // queued so it is not handled after the synthetic no-response result,
                        // which goes through the same switch as a real result.
                        activity.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GAME_BOOT_RESET, null);
                        activity.mHandler.removeMessages(MSG_RESULT_BOOT);
                        activity.startGameHandler(new CompanionUtilPacketBootResult2(CompanionUtilPacket.ERR_NO_RESPONSE));
                    }
                    break;
                case MSG_LOGIN_TIMER:
                    // The login timed out: the session is force-closed, any queued login result is
                    // discarded, and a network-disconnected result goes through loginHandler.
                    if( activity.mState == STATE_LOGIN ){
                        activity.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
                        activity.mHandler.removeMessages(MSG_RESULT_LOGIN);
                        activity.loginHandler(new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NETWORK_DISCONNECTED, 0));
                    }
                    break;
                // onResultReady posts this message with no delay when the server drops to standby,
                // so while login is still pending it ends the attempt at once with a no-response
                // result.
                case MSG_LOGIN_WAKEUP_TIMER:
                    if( activity.mState == STATE_LOGIN ){
                        activity.mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
                        activity.mHandler.removeMessages(MSG_RESULT_LOGIN);
                        activity.loginHandler(new CompanionUtilPacketLoginResult(CompanionUtilPacket.ERR_NO_RESPONSE, 0));
                    }
                    break;
                case MSG_CHANGE_STATUS:
                    activity.setStatus();
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The mode is read before binding, because onServiceConnected uses it to choose between
        // login and boot.
        mMode = getIntent().getIntExtra(KEY_START_MODE,MODE_LOGIN);

        // A window feature has to be requested before content is set, so this call comes before
        // updateView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = new Intent(this, CompanionUtilSessionService.class);
        // Binding completes asynchronously in mConnection, and mSessionServiceIf stays null until
        // then.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        updateView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CompanionUtilLogUtil.d(TAG, "onConfigurationChanged");
        updateView();
    }

    /**
     * Inflates the layout again and rebinds the cancel button; of the texts, only the status and
     * the name are restored from fields.
     */
    private void updateView(){
        setContentView(R.layout.com_ralverio_companionutil_layout_activity_connecting);
        mButtonCancel = (Button)findViewById(R.id.com_ralverio_companionutil_id_connecting_cancel_button);
        mButtonCancel.setOnClickListener(new onButtonCancelClick());

        TextView statusTextView = (TextView) findViewById(R.id.com_ralverio_companionutil_id_connecting_status_text);
        statusTextView.setText( (mConnectingStatusTextId != -1) ? getResources().getString(mConnectingStatusTextId) : "" );
        TextView nameText = (TextView) findViewById(R.id.com_ralverio_companionutil_id_connecting_name_text);
        nameText.setText( mConnectingNameText );
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Back is consumed and turned into a cancel; every other event goes
        // to the default dispatch.
        boolean ret = false;
        if( event.getAction() == KeyEvent.ACTION_DOWN ){
            if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ){
                finishResult(Activity.RESULT_CANCELED);
                ret = true;
            }
        }
        if( !ret ){
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // rotateProgressImage schedules its own next tick, so the chain is cut here while the
        // activity is paused and started again in onResume.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts a single chain of ticks; because onPause removes it, resuming more than once does
        // not stack up several chains.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops discovery, unregisters and unbinds only while the service is still referenced;
        // after onServiceDisconnected this block is skipped.
        if( mSessionServiceIf != null ){
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
            mSessionServiceIf.unregisterCallback(this);
            unbindService(mConnection);
            mSessionServiceIf = null;
        }
        // Pending timers are removed so none of them fires against a destroyed activity.
        mHandler.removeMessages(MSG_DISPLAY_TIMER);
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
        mHandler.removeMessages(MSG_GAME_BOOT_TIMER);

        mHandler.removeMessages(MSG_LOGIN_TIMER);
        mHandler.removeMessages(MSG_LOGIN_WAKEUP_TIMER);

        // Dialogs still showing are dismissed together with the activity.
        dismissLoginFailDialog();
        dismissGameBootFailDialog();
        dismissGameBootConfirmDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CompanionUtilLogUtil.d(TAG, "onActivityResult requestCode[" + requestCode + "],resultCode[" + resultCode + "]");
        // A child activity can return before the service is bound again; its result is stored and
        // onServiceConnected replays it.
        if (mSessionServiceIf == null) {
            // replayed once the service is connected
            mActivityResult = new ActivityResult(requestCode, resultCode, data);
            return;
        }
        // Clears the buffer so a replayed result is not handled twice.
        mActivityResult = null;

        switch (requestCode) {
          case COMMAND_PINCODE:
          case COMMAND_PASSCODE:
            // Going back to STATE_LOGIN means that a failed PIN or passcode goes through
            // finishResult's login-failure path, which clears the connected device and
            // force-closes the session.
            mState = STATE_LOGIN;
            if (resultCode == RESULT_OK) {
                startGame();
            }
            else {
                // The error detail is taken from the extras the child activity returned.
                finishResult(resultCode, data.getExtras().getInt(KEY_ERROR_DETAIL));
            }
            break;

          default:
            CompanionUtilLogUtil.e(TAG, "onActivityResult default");
            break;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder comes from the local service class, so the service interface is obtained
            // directly from it.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder)service).getService();
            mSessionServiceIf.registerCallback(CompanionUtilConnectingActivity.this);
            CompanionUtilLogUtil.d(TAG, "onServiceConnected");
            // If no server data comes back, the activity finishes at once with result code 3.
            String retAry[] = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GET_SERVERDATA, null);
            CompanionUtilStringArray result = new CompanionUtilStringArray(retAry);
            if( !result.isEmpty() ) {
                mServerData = result.getServerData();
                CompanionUtilLogUtil.v(TAG, "guid = " + mServerData.getGuid());
                CompanionUtilLogUtil.v(TAG, "addr = " + mServerData.getName());
                CompanionUtilLogUtil.v(TAG, "name = " + mServerData.getIpAddress());
                CompanionUtilLogUtil.v(TAG, "port = " + mServerData.getPort());
                CompanionUtilLogUtil.v(TAG, "status = " + mServerData.getStatus());

                // The title id list is used later in boot requests and to find the connectable
                // title id for the result.
                String[] titleArray = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GET_TITLE_ID, null);
                CompanionUtilStringArray resultTitle = new CompanionUtilStringArray(titleArray);
                mTitleIdList = resultTitle.get();

                // A buffered PIN or passcode result is handled before login or boot, because that
                // flow had already passed the login step.
                if( mActivityResult != null ) {
                    CompanionUtilConnectingActivity.this.onActivityResult(mActivityResult.requestCode, mActivityResult.resultCode, mActivityResult.data);
                }
                else if( mMode == MODE_LOGIN ){
                    // A server in standby gets the longer timeout (180000 ms against 60000 ms),
                    // because it first has to wake up.
                    if (mServerData.getStatus() == CompanionUtilDiscovery.STATUS_STANDBY) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER), WAKEUP_LOGIN_TIMEOUT);
                    }
                    else {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LOGIN_TIMER), LOGIN_TIMEOUT);
                    }
                    login();
                }
                else{
                    startGame();
                }
            }else{
                CompanionUtilLogUtil.e(TAG, "fail to get ServerData");
                finishResult(3, -2131228415);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            // Only drops the reference; with mSessionServiceIf set to null, onDestroy does not
            // unbind again.
            if( mSessionServiceIf != null ) {
                mSessionServiceIf.unregisterCallback(CompanionUtilConnectingActivity.this);
                mSessionServiceIf = null;
            }
        }
    };

    /**
     * Decodes the loading bitmap, rotates it by mDegree around its centre and scales it to the
     * view. For example, a 100x100 bitmap in a 200x150 view is scaled by 2.0 and 1.5. The pivot
     * uses integer halves, so a width of 101 pivots at 50. It then schedules the next tick 40 ms
     * later.
     */
    private void rotateProgressImage(){
        ImageView imageView = (ImageView)findViewById(R.id.com_ralverio_companionutil_id_phone_loading_image_view);

        Bitmap sourceBitmap = BitmapFactory.decodeResource(
                getResources(), R.drawable.com_ralverio_companionutil_drawable_phone_loading);
        int sourceWidth = sourceBitmap.getWidth();
        int sourceHight = sourceBitmap.getHeight();

        float imageViewWidth = imageView.getWidth();
        float imageViewHight = imageView.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(mDegree, sourceWidth / 2, sourceHight / 2);
        matrix.postScale(imageViewWidth / sourceWidth, imageViewHight / sourceHight);
        // The angle is advanced after the matrix is built, so the first frame is drawn at 0
        // degrees.
        mDegree += PROGRESS_ROTATE_DEGREE;

        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(matrix);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }

    /**
     * Maps the server status to running or standby text; any other status clears the text. It runs
     * from login and from MSG_CHANGE_STATUS.
     */
    private void setStatus(){
        mConnectingStatusTextId = -1;
        if( mServerData.getStatus() == CompanionUtilDiscovery.STATUS_RUNNING ){
            mConnectingStatusTextId = R.string.com_ralverio_companionutil_msg_comp_running;
        }else if( mServerData.getStatus() == CompanionUtilDiscovery.STATUS_STANDBY ){
            mConnectingStatusTextId = R.string.com_ralverio_companionutil_msg_comp_rest;
        }
        TextView view = (TextView) findViewById(R.id.com_ralverio_companionutil_id_connecting_status_text);
        view.setText( (mConnectingStatusTextId != -1) ? getResources().getString(mConnectingStatusTextId) : "" );
    }

    /**
     * Clears mLoginFailDialog so a new failure can show a dialog, fills in the app and device
     * info, shows the server name and status, and sends the login with the server data under the
     * "ServerData" key.
     */
    private void login(){
        mLoginFailDialog = null;
        setAplicationInfo();
        TextView view = (TextView) findViewById(R.id.com_ralverio_companionutil_id_connecting_name_text);
        mConnectingNameText = mServerData.getName();
        view.setText(mConnectingNameText);
        setStatus();
        TextView view1 = (TextView) findViewById(R.id.com_ralverio_companionutil_id_connecting_progress_text);
        view1.setText(getResources().getString(R.string.com_ralverio_companionutil_msg_comp_connecting));

        ConcurrentHashMap<String,Object> dataMap = new ConcurrentHashMap<String,Object>();
        dataMap.put("ServerData", mServerData);

        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_LOGIN, dataMap);
        // This runs on the main thread, and results are posted to the handler on that same thread,
        // so the state is set before any login result is handled.
        mState = STATE_LOGIN;
    }

    private void loginHandler(Object dataObject){
        // Login results are ignored outside STATE_LOGIN, for example while a PIN or passcode
        // prompt is open or after the activity has finished.
        if(mState == STATE_LOGIN) {
            CompanionUtilPacketLoginResult packetLoginResult = (CompanionUtilPacketLoginResult) dataObject;
            int result = packetLoginResult.getResult();
            // Any real login result cancels both login timers so neither can report a second
            // failure.
            mHandler.removeMessages(MSG_LOGIN_TIMER);
            mHandler.removeMessages(MSG_LOGIN_WAKEUP_TIMER);

            switch(result) {
            // STATE_LOGIN_PIN_PASS makes loginHandler and the login timers ignore everything until
            // the child's result comes back through onActivityResult.
            case CompanionUtilPacket.OCCP_PIN_IS_NEEDED:
                {
                    Intent intent = new Intent(this, CompanionUtilPinCodeActivity.class);
                    intent.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
                    startActivityForResult(intent, COMMAND_PINCODE);
                    mState = STATE_LOGIN_PIN_PASS;
                }
                break;
            case CompanionUtilPacket.OCCP_PASSCODE_IS_NEEDED:
                {
                    Intent intent = new Intent(this, CompanionUtilPassCodeActivity.class);
                    intent.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
                    startActivityForResult(intent, COMMAND_PASSCODE);
                    mState = STATE_LOGIN_PIN_PASS;
                }
                break;
            case CompanionUtilPacket.OCCP_OK:
                {
                    // The server guid is stored as the connected device; finishResult clears it if
                    // login later fails while still in STATE_LOGIN.
                    CompanionUtilConnectedDevice.set(this, mServerData.getGuid());
                    String returnString[] = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GET_GAME_STATUS, null);
                    CompanionUtilStringArray stringArray = new CompanionUtilStringArray(returnString);
                    // If the game is already running, the activity finishes with RESULT_OK at once
                    // without a boot request, so the app name and title id extras come out null.
                    if( stringArray.getInt(0) == CompanionUtilSessionService.STATUS_GAME_ALREADY_BOOT ){
                        finishResult(Activity.RESULT_OK);
                    }
                    else {
                        startGame();
                    }
                }
                break;
            default:
                // Every other login result shows the failure dialog.
                showLoginFailDialog(result);
                break;
            }
        }
    }
    /**
     * Shows the connected and starting texts, arms the 2 s display timer and the 10 min boot
     * timeout, and sends the boot request with the current obstruction dialog id. That id is 0 on
     * the first attempt and, on a retry from the confirm dialog, the id from the last boot result.
     */
    private void startGame(){
        TextView view1 = (TextView) findViewById(R.id.com_ralverio_companionutil_id_connecting_name_text);
        mConnectingNameText = mServerData.getName();
        view1.setText(mConnectingNameText);
        TextView view2 = (TextView) findViewById(R.id.com_ralverio_companionutil_id_connecting_status_text);
        mConnectingStatusTextId = R.string.com_ralverio_companionutil_msg_comp_connected;
        view2.setText(getResources().getString(mConnectingStatusTextId));
        TextView view3 = (TextView) findViewById(R.id.com_ralverio_companionutil_id_connecting_progress_text);
        view3.setText(getResources().getString(R.string.com_ralverio_companionutil_msg_comp_app_starting));

        // Old timers are removed before new ones are posted, so a retry leaves only one of each
        // pending; the login timeout is removed here as well.
        mHandler.removeMessages(MSG_DISPLAY_TIMER);
        mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
        mHandler.removeMessages(MSG_LOGIN_TIMER);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_DISPLAY_TIMER), DISPLAY_TIME);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_GAME_BOOT_TIMER), GAME_BOOT_TIMEOUT);

        try{
            CompanionUtilPacketBootRequest2 packetBootRequest2 = new CompanionUtilPacketBootRequest2(mObstructionDialogId, 0, mTitleIdList);
            String returnAry[] = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_GAME_BOOT2, packetBootRequest2);
            CompanionUtilStringArray result = new CompanionUtilStringArray(returnAry);
            CompanionUtilLogUtil.i(TAG, "serviceCommand(SERVICE_COMMAND_GAME_BOOT2["+result.getInt(0)+"]");
            // A first element equal to 3 or any exception shows the boot fail dialog, and mState
            // is then not moved to STATE_START_GAME.
            if (result.getInt(0)==3){
                CompanionUtilLogUtil.w(TAG,"ERROR_SESSION_FAILED");
                showGameBootFailDialog(-2131228415);
            }
            else{
                mState = STATE_START_GAME;
            }
        }catch(Exception e){
            CompanionUtilLogUtil.e(TAG,"Exception:"+ e.getClass());
            CompanionUtilLogUtil.w(TAG,"ERROR_SESSION_FAILED");
            showGameBootFailDialog(-2131228415);
        }
    }

    /**
     * A cancel is sent only when the server has reported an obstruction dialog id.
     */
    private void cancelGameBoot() {
        if (mObstructionDialogId != 0) {
            CompanionUtilPacketBootDialogCancel2 packetBootDialogControl = new CompanionUtilPacketBootDialogCancel2(mObstructionDialogId);
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_BOOT_DIALOG_CANCEL2, packetBootDialogControl);
        }
    }

    /**
     * Only CompanionUtilPacketBootResult2 carries obstruction and title details; for the other
     * packet type they are reset so nothing is left over from an earlier attempt.
     */
    private void startGameHandler(Object dataObject){
        if(mState == STATE_START_GAME) {
            int result;
            if (dataObject instanceof CompanionUtilPacketBootResult2) {
                CompanionUtilLogUtil.d(TAG, "recv CompanionUtilPacketBootResult2");
                CompanionUtilPacketBootResult2 packetBootResult2 = (CompanionUtilPacketBootResult2) dataObject;
                result = packetBootResult2.getResult();
                mObstructionTitleName = packetBootResult2.getObstructionTitleName();
                mObstructionTitleName2 = packetBootResult2.getObstructionTitleName2();
                mObstructionType = packetBootResult2.getObstructionType();
                mObstructionDialogId = packetBootResult2.getObstructionDialogId();
                mBootTitleId = packetBootResult2.getBootTitleId();
                mBootTitleName = packetBootResult2.getBootTitleName();
            } else {
                CompanionUtilLogUtil.d(TAG, "recv CompanionUtilPacketBootResult");
                CompanionUtilPacketBootResult packetBootResult = (CompanionUtilPacketBootResult) dataObject;
                result = packetBootResult.getResult();
                mObstructionTitleName = null;
                mObstructionTitleName2 = null;
                mObstructionType = 0;
                mObstructionDialogId = 0;
                mBootTitleId = null;
                mBootTitleName = null;
            }
            switch (result) {
            case CompanionUtilPacket.OCCP_OK:
            case CompanionUtilPacket.OCCP_ALREADY_RUNNING:
                // Once the boot has succeeded, the activity finishes at once only if the 2 s
                // display timer has already fired. For example, a result at 500 ms waits for the
                // timer at 2000 ms, while a result at 3 s finishes immediately.
                mState = STATE_START_GAME_DONE;
                if (!mHandler.hasMessages(MSG_DISPLAY_TIMER)) {
                    finishResult(Activity.RESULT_OK);
                }
                break;

            case CompanionUtilPacket.OCCP_ANOTHER_GAME_IS_ACTIVE:
                // Another game is blocking the boot, so the user is asked whether to close it.
                showGameBootConfirmDialog();
                break;

            default:
                showGameBootFailDialog(result);
                break;
            }
        }
    }

    /**
     * Only one login failure dialog is shown at a time; both OK and cancel finish with result code
     * 3 and the converted error detail.
     */
    private void showLoginFailDialog(int result) {
        String errString = CompanionUtilLogUtilErrorString.getStringForLogin(this, result);
        if (mLoginFailDialog == null) {
            mErrorDetail = CompanionUtilResult.convertErrorCode(result);
            mLoginFailDialog = new CompanionUtilAlertDialog(this);
            mLoginFailDialog.setMessage(errString);
            mLoginFailDialog.setPositiveButton(getResources().getString(R.string.com_ralverio_companionutil_msg_ok),
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissLoginFailDialog();
                    finishResult(3, mErrorDetail);
                }
            });
            mLoginFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissLoginFailDialog();
                    finishResult(3, mErrorDetail);
                }
            });
            mLoginFailDialog.show();
        }
    }

    private void dismissLoginFailDialog() {
        if (mLoginFailDialog != null) {
            mLoginFailDialog.dismiss();
            mLoginFailDialog = null;
        }
    }

    /**
     * Besides showing the error, it removes the boot, login and display timers, so no timeout or
     * automatic finish fires while the dialog is up.
     */
    private void showGameBootFailDialog(int result) {
        String errString = CompanionUtilLogUtilErrorString.getStringForGameBoot(this, result);
        if (mGameBootFailDialog == null) {
            mErrorDetail = CompanionUtilResult.convertErrorCode(result);
            mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
            mHandler.removeMessages(MSG_LOGIN_TIMER);
            mHandler.removeMessages(MSG_DISPLAY_TIMER);
            mGameBootFailDialog = new CompanionUtilAlertDialog(this);
            mGameBootFailDialog.setMessage(errString);
            mGameBootFailDialog.setPositiveButton(getResources().getString(R.string.com_ralverio_companionutil_msg_ok),
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissGameBootFailDialog();
                    finishResult(3, mErrorDetail);
                }
            });
            mGameBootFailDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissGameBootFailDialog();
                    finishResult(3, mErrorDetail);
                }
            });
            mGameBootFailDialog.show();
        }
    }

    private void dismissGameBootFailDialog() {
        if (mGameBootFailDialog != null) {
            mGameBootFailDialog.dismiss();
            mGameBootFailDialog = null;
        }
    }

    /**
     * Removes the timers like the fail dialog does and picks the message from mObstructionType;
     * the default case uses the plural wording only when both obstruction names are set. The
     * positive button runs startGame again with the reported dialog id, while the negative button
     * or a cancel asks the server to cancel and then finishes with RESULT_CANCELED.
     */
    private void showGameBootConfirmDialog() {
        if (mGameBootConfirmDialog == null) {
            mHandler.removeMessages(MSG_GAME_BOOT_TIMER);
            mHandler.removeMessages(MSG_LOGIN_TIMER);
            mHandler.removeMessages(MSG_DISPLAY_TIMER);
            mGameBootConfirmDialog = new CompanionUtilAlertGameConfirmDialog(this);
            String obstructionMessage;
            switch ( mObstructionType ) {
            case CompanionUtilPacketBootResult2.OBSTRUCTION_TYPE_SUSPEND:
                obstructionMessage = getString(R.string.com_ralverio_companionutil_msg_suspend_application_conf);
                break;
            case CompanionUtilPacketBootResult2.OBSTRUCTION_TYPE_REBOOT:
                obstructionMessage = getString(R.string.com_ralverio_companionutil_msg_app_close_and_start_again);
                break;
            default:
                if (mObstructionTitleName != null && mObstructionTitleName2 != null) {
                    obstructionMessage = getString(R.string.com_ralverio_companionutil_msg_close_following_application_plural);
                } else {
                    obstructionMessage = getString(R.string.com_ralverio_companionutil_msg_close_following_application);
                }
                break;
            }
            mGameBootConfirmDialog.setMessage(obstructionMessage);
            // Both names are passed when both are set; otherwise only the first name is passed,
            // and it may be null.
            if (mObstructionTitleName != null && mObstructionTitleName2 != null) {
                mGameBootConfirmDialog.setGameName(mObstructionTitleName, mObstructionTitleName2);
            } else {
                mGameBootConfirmDialog.setGameName(mObstructionTitleName);
            }
            mGameBootConfirmDialog.setPositiveButton( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissGameBootConfirmDialog();
                    startGame();
                }
            });
            mGameBootConfirmDialog.setNegativeButton( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissGameBootConfirmDialog();
                    cancelGameBoot();
                    finishResult(Activity.RESULT_CANCELED);
                }
            });
            mGameBootConfirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissGameBootConfirmDialog();
                    cancelGameBoot();
                    finishResult(Activity.RESULT_CANCELED);
                }
            });
            mGameBootConfirmDialog.show();
        }
    }

    private void dismissGameBootConfirmDialog() {
        if (mGameBootConfirmDialog != null) {
            mGameBootConfirmDialog.dismiss();
            mGameBootConfirmDialog.setPositiveButton(null);
            mGameBootConfirmDialog.setNegativeButton(null);
            mGameBootConfirmDialog = null;
        }
    }

    private void setAplicationInfo() {
        // Fills the shared app info store just before each login: a fixed info value, the app
        // name, the OS version, the manufacturer and model, the package name and the app version.
        CompanionUtilStoreAplicationInfo aplStore = CompanionUtilStoreAplicationInfo.getInstance();

        aplStore.setInfo(769);
        aplStore.setName(getApplicationName());
        aplStore.setOsVersion(Build.VERSION.RELEASE);
        aplStore.setModelName(Build.MANUFACTURER+"/"+Build.MODEL);

        String packageName = getPackageName();
        aplStore.setPackageName(packageName);

        try {
            PackageInfo packInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            // If the package lookup fails, the version is simply left unset.
            aplStore.setAppVersion(packInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }

        CompanionUtilStoreAccount accountStore = CompanionUtilStoreAccount.getInstance();

        // Clears any PIN or passcode held by the account store, so the login starts without codes.
        accountStore.setPinCode("");
        accountStore.setPassCode("");
    }

    /**
     * Starts from the application label and, if the package has a launcher activity, uses that
     * activity's label instead; the first match wins.
     */
    private String getApplicationName() {
        PackageManager pm = getPackageManager();

        String packageName = getPackageName();

        String applicationName = getApplicationInfo().loadLabel(pm).toString();

        List<ResolveInfo> launcableResolveInfos = new ArrayList<ResolveInfo>();
        Intent focusedIntent = new Intent(Intent.ACTION_MAIN, null);
        focusedIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        focusedIntent.setPackage(packageName);

        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> queryIntentActivities = packageManager.queryIntentActivities(focusedIntent, 0);
        for (ResolveInfo resolveInfo : queryIntentActivities) {
            if (resolveInfo.activityInfo.packageName.equals(packageName)) {
                applicationName = resolveInfo.activityInfo.loadLabel(pm).toString();
                break;
            }
        }
        return applicationName;
    }

    /**
     * Compares the first 9 characters of the candidate against the start of each id in the list
     * and returns the first match. For example, the candidate "ABCD12345_00" has the prefix
     * "ABCD12345" and matches "ABCD12345_01". A null list, a null candidate or one shorter than 9
     * characters gives null.
     */
    private String searchConnectableGameNpTitleId(String candidateNpTitleId) {
        if (mTitleIdList != null
         && candidateNpTitleId != null && candidateNpTitleId.length() >= 9) {
            for (int i=0; i<mTitleIdList.size(); ++i) {
                String work = mTitleIdList.get(i);
                String prefix = candidateNpTitleId.substring(0, 9);
                if (work.startsWith(prefix)) {
                    return work;
                }
            }
        }
        return null;
    }
    /**
     * The cancel button ends the activity with RESULT_CANCELED, the same as Back.
     */
    class onButtonCancelClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finishResult(Activity.RESULT_CANCELED);
        }
    }

    private void finishResult(int resultCode){
        finishResult(resultCode, 0);
    }
    /**
     * Runs only once. A non-OK finish while still in STATE_LOGIN clears the connected device and
     * force-closes the session, and result code 101 force-closes it in any state. It then marks
     * the activity terminated, puts the error detail and, for RESULT_OK, the boot title extras
     * into the result, and finishes.
     */
    private void finishResult(int resultCode,  int errorDetail){
        if ( mState != STATE_START_TERMINATE) {
           if( mState == STATE_LOGIN && resultCode != Activity.RESULT_OK ) {
               CompanionUtilConnectedDevice.clear(this);
           }
           if( ((mState == STATE_LOGIN && resultCode != Activity.RESULT_OK) || resultCode == 101) && mSessionServiceIf != null ) {
                mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
            }
            mState = STATE_START_TERMINATE;

            CompanionUtilLogUtil.i(TAG,"finishResult");
            Intent data = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_ERROR_DETAIL, errorDetail);
            if (resultCode == Activity.RESULT_OK) {
                bundle.putString(KEY_RUNNING_APP_NAME, mBootTitleName);
                // The title id is null when the last boot result carried no boot title id or
                // nothing in mTitleIdList matches it.
                bundle.putString(KEY_CONNECTABLE_NP_TITLE_ID, searchConnectableGameNpTitleId(mBootTitleId));
            }
            data.putExtras(bundle);
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Login and boot results are posted to the handler, so they are handled on the main thread in
     * order. A server change applies only to the current server's guid; it refreshes the status,
     * and if the server went to standby it swaps the login timeout for an immediate wake-up
     * timeout. A sign-in account update calls finishResult directly instead of posting it.
     */
    @Override
    public void onResultReady(int cmd,Object result) {
        CompanionUtilLogUtil.i(TAG, "onResultReady recv["+cmd+"]");
        Message msg = new Message();
        switch(cmd){
        case CompanionUtilSessionService.CALLBACK_RESULT_LOGIN:
            msg.what = MSG_RESULT_LOGIN;
            msg.obj = result;
            mHandler.sendMessage(msg);
            break;
        case CompanionUtilSessionService.CALLBACK_RESULT_BOOT:
        case CompanionUtilSessionService.CALLBACK_RESULT_BOOT2:
            msg.what = MSG_RESULT_BOOT;
            msg.obj = result;
            mHandler.sendMessage(msg);
            break;
        case CompanionUtilSessionService.CALLBACK_RESULT_CHANGE_SERVER:
            CompanionUtilServerData serverData = (CompanionUtilServerData) result;
            if( mServerData.getGuid().equals(serverData.getGuid()) ) {
                mServerData = serverData;
                mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_STATUS));
                if( mServerData.getStatus() == CompanionUtilDiscovery.STATUS_STANDBY ){
                    mHandler.removeMessages(MSG_LOGIN_TIMER);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_LOGIN_WAKEUP_TIMER));
                }
            }
            break;
        case CompanionUtilSessionService.CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED:
            finishResult(Activity.RESULT_CANCELED);
            break;
        default:
            break;
        }
    }

    /**
     * The child activity result waiting to be replayed; it is null when nothing is pending.
     */
    ActivityResult mActivityResult = null;
}
