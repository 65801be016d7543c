/*
 * Runs a bound Android service that keeps at most one network session to a chosen server, a
 * discovery scanner for that server, a second time-limited "anonymous" scan, and a wake-up sender
 * for servers in standby. Clients bind, receive this service through SessionServiceBinder,
 * register callbacks, and drive everything through serviceCommand with SERVICE_COMMAND_* codes,
 * getting String arrays back. Session, discovery and account events come back through the
 * interface methods and are passed to every registered callback by broadCast with a
 * CALLBACK_RESULT_* code. onBind runs initialize and onUnbind runs terminate, which stops all
 * workers and clears the shared store singletons. While a session runs, a 30 second repeating
 * alarm and a 10 minute disconnect alarm force-close it once this app leaves the foreground; Wi-Fi
 * loss and account changes also force-close it.
 */
package com.ralverio.companionutil;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import com.ralverio.companionutil.web.CompanionUtilNpAccountManager;
import com.ralverio.companionutil.web.ICompanionUtilNpAccountManagerCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * サーバ（リモートプレイ）との通信サービスを行うクラス
 * 
 * @see ICompanionUtilSessionService
 * @hide
 */
public class CompanionUtilSessionService extends Service implements
        ICompanionUtilSessionCallback, ICompanionUtilSessionService,
        ICompanionUtilDiscoveryCallback {

    /**
     * Listeners for broadCast, in registration order. add does no duplicate check, so a listener
     * registered twice is called twice, and the list size is what SERVICE_COMMAND_CLOSE uses to
     * decide whether other clients still need the session.
     */
    private final ArrayList<ICompanionUtilSessionServiceCallback> mCallbackList = new ArrayList<ICompanionUtilSessionServiceCallback>();
    private static final String TAG = CompanionUtilSessionService.class
            .getSimpleName();

    /**
     * Command codes accepted as the cmd argument of serviceCommand. They are matched by value, not
     * declaration order (GET_GAME_STATUS is 10 and SET_GAME_STATUS is 9), and any other value
     * reaches the default branch.
     */
    static final int SERVICE_COMMAND_SESSION_ALIVE = 0;
    static final int SERVICE_COMMAND_SET_SERVERDATA = 1;
    static final int SERVICE_COMMAND_GET_SERVERDATA = 2;
    static final int SERVICE_COMMAND_LOGIN = 3;
    /** サービス接続状態を解除する */
    static final int SERVICE_COMMAND_CLOSE = 4;
    /** サービス接続状態を強制解除する */
    static final int SERVICE_COMMAND_FORCE_CLOSE = 5;
    static final int SERVICE_COMMAND_BUFFER_SIZE_REQUEST = 6;
    static final int SERVICE_COMMAND_PHOTO_SHOT = 7;
    static final int SERVICE_COMMAND_GAME_BOOT = 8;
    static final int SERVICE_COMMAND_GET_GAME_STATUS = 10;
    static final int SERVICE_COMMAND_SET_GAME_STATUS = 9;
    static final int SERVICE_COMMAND_OSK_START = 11;
    static final int SERVICE_COMMAND_OSK_CHANGE_STRING = 12;
    static final int SERVICE_COMMAND_OSK_CONTROL = 13;
    static final int SERVICE_COMMAND_OSK_SYNC = 14;
    static final int SERVICE_COMMAND_SET_TITLE_ID = 15;
    static final int SERVICE_COMMAND_GAME_BOOT_RESET = 16;
    static final int SERVICE_COMMAND_STANDBY = 17;
    static final int SERVICE_COMMAND_STANDBY_RESET = 18;
    static final int SERVICE_COMMAND_RC_STATUS = 19;
    static final int SERVICE_COMMAND_RETRY_LOGIN = 20;
    static final int SERVICE_COMMAND_START_DISCOVERY = 21;
    static final int SERVICE_COMMAND_STOP_DISCOVERY = 22;
    static final int SERVICE_COMMAND_LOGOUT = 23;
    static final int SERVICE_COMMAND_GAME_BOOT2 = 24;
    static final int SERVICE_COMMAND_GET_TITLE_ID = 25;
    static final int SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY = 26;
    static final int SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY = 27;
    static final int SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY = 28;
    static final int SERVICE_COMMAND_BOOT_DIALOG_CANCEL2 = 29;
    static final int SERVICE_COMMAND_SEND_CLIENT_STATUS = 30;
    static final int SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST = 31;
    static final int SERVICE_COMMAND_COMMENT_VIEWER_EVENT = 32;
    static final int SERVICE_COMMAND_COMMENT_VIEWER_SEND_COMMENT = 33;

    static final int SERVICE_RESULT_OK = 0;
    static final int SERVICE_RESULT_NG = 1;

    /**
     * Codes passed as the first argument of onResultReady so listeners can tell which packet or
     * object the second argument holds.
     */
    static final int CALLBACK_RESULT_LOGIN = 0;
    static final int CALLBACK_RESULT_BOOT = 1;
    static final int CALLBACK_RESULT_BOOT2 = 13;
    static final int CALLBACK_RESULT_OSK_INIT_STRING = 2;
    static final int CALLBACK_RESULT_OSK_CHANGE_STRING = 3;
    static final int CALLBACK_RESULT_OSK_CONTROL = 4;
    static final int CALLBACK_RESULT_STANDBY = 5;
    static final int CALLBACK_RESULT_HTTPD_STATUS = 6;
    static final int CALLBACK_RESULT_SCREEN_STATUS = 7;
    static final int CALLBACK_RESULT_SOCKET_CLOSE = 8;
    static final int CALLBACK_RESULT_ADD_SERVER = 9;
    static final int CALLBACK_RESULT_DELETE_SERVER = 10;
    static final int CALLBACK_RESULT_CHANGE_SERVER = 11;
    static final int CALLBACK_RESULT_LOGOUT = 12;
    static final int CALLBACK_RESULT_ANONYMOUS_DISCOVERY = 14;
    static final int CALLBACK_RESULT_COMMENT_VIEWER_START_RESULT = 15;
    static final int CALLBACK_RESULT_COMMENT_VIEWER_NEW_COMMENT = 16;
    static final int CALLBACK_RESULT_COMMENT_VIEWER_NEW_COMMENT_HALF = 17;
    static final int CALLBACK_RESULT_COMMENT_VIEWER_EVENT = 18;
    static final int CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED = 19;

    /**
     * Target server, replaced by SERVICE_COMMAND_SET_SERVERDATA and by changeServer when a wake-up
     * completes; LOGIN, GET_SERVERDATA and SESSION_ALIVE read its fields without a null check.
     */
    private CompanionUtilServerData mServerData;
    /**
     * Non-null from a LOGIN (or a completed wake-up) until a close; most commands are ignored
     * while it is null.
     */
    private CompanionUtilSession mSession = null;
    /**
     * Scanner created by SERVICE_COMMAND_START_DISCOVERY with this service as its callback; the
     * wake-up branches of LOGIN, deleteServer and changeServer call it directly.
     */
    private CompanionUtilDiscovery mDiscovery = null;
    /**
     * Separate scanner whose events go to AnonymousDiscoveryCallback instead of the registered
     * listeners.
     */
    private CompanionUtilDiscovery mAnonymousDiscovery = null;
    private CompanionUtilWakeup mWakeup = null;
    /**
     * Set only by START_DISCOVERY; LOGIN takes the wake-up branch only when it is true.
     */
    private boolean mIsGameCompanion = false;
    /**
     * True from LOGIN's wake-up branch until the target server is changed or deleted, or discovery
     * is stopped; deleteServer and changeServer act only while it is set.
     */
    private boolean mIsWakeup = false;
    /**
     * Starts at 0, which equals STATUS_GAME_NO_BOOT; clients write it with SET_GAME_STATUS and
     * every session close resets it.
     */
    private int mGameBootStatus;
    /**
     * Null until SERVICE_COMMAND_SET_TITLE_ID; handed to gameBoot and startDiscovery as is.
     */
    private ArrayList<String> mTitleIdList = null;
    /**
     * Last Wi-Fi state seen by initialize or the connectivity receiver; START_ANONYMOUS_DISCOVERY
     * scans only when it is true or on an emulator.
     */
    private boolean mWifiConnected = false;
    private AnonymousDiscoveryCallback mAnonymousDiscoveryCallback;
    /**
     * Result object rebuilt on each START_ANONYMOUS_DISCOVERY, filled by
     * AnonymousDiscoveryCallback and sent to listeners when the timer message runs.
     */
    private CompanionUtilDiscoveryResult mAnonymousDiscoveryResult;
    private MyHandler mMyHandler;
    /**
     * 256 * 3 = 768, the only message code MyHandler handles; the timer is 1000 * 5 = 5000 ms, so
     * an anonymous scan collects servers for five seconds before its result is broadcast.
     */
    static final int MSG_ANONYMOUS_DISCOVERY_TIMER = 256 * 3;
    private static final int ANONYMOUS_DISCOVERY_TIMER = 1000 * 5;

    /**
     * Actions of the two alarm broadcasts; setPackage on each intent restricts delivery to this
     * app, where mAlarmReceiver picks them up.
     */
    private static final String ACTION_REPEAT_ALARM = "com.ralverio.companionutil.ACTION_REPEAT_ALARM";
    private static final String ACTION_DISCONNECT_ALARM = "com.ralverio.companionutil.ACTION_DISCONNECT_ALARM";
    /**
     * Both times are in seconds and multiplied by 1000 when scheduled: 30 s between repeat alarms,
     * 600 s (10 minutes) before a disconnect alarm fires.
     */
    private static final int REPEAT_ALARM_TIME = 30;
    private static final int DISCONNECT_ALARM_TIME = 10 * 60;

    /**
     * Process-wide singletons cached in initialize; terminate clears all of them, and the httpd
     * and screen stores are also refreshed and cleared by the session callbacks.
     */
    private CompanionUtilStoreToken mStoreToken;
    private CompanionUtilStoreAccount mStoreAccount;
    private CompanionUtilStoreInitialInfo mStoreInitialInfo;
    private CompanionUtilStoreBaseUrl mStoreBaseUrl;
    private CompanionUtilStoreAplicationInfo mAplicationInfo;
    private CompanionUtilStoreHttpdStatus mHttpdStatus;
    private CompanionUtilStoreScreenStatus mScreenStatus;
    private CompanionUtilNpAccountManager mNpAccountManager;

    /** ゲームの起動を行っていない状態 */
    static final int STATUS_GAME_NO_BOOT = 0;
    /** ゲームの起動を行っている状態 */
    static final int STATUS_GAME_ALREADY_BOOT = 1;

    /**
     * Only logs; all setup happens in initialize, called from onBind.
     */
    @SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" })
    @Override
    public void onCreate() {
        super.onCreate();
        CompanionUtilLogUtil.d(TAG, "onCreate");
    }

    /**
     * Leaves start handling and restart behaviour to the Service default; clients are expected to
     * bind.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CompanionUtilLogUtil.d(TAG, "onStartCommand");

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receivers, stores and the handler are set up before the binder is returned, so commands
     * issued right after binding find them ready.
     */
    @Override
    public IBinder onBind(Intent intent) {
        CompanionUtilLogUtil.d(TAG, "onBind");
        initialize();

        return new SessionServiceBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CompanionUtilLogUtil.d(TAG, "onDestory");
    }

    /**
     * terminate undoes everything initialize set up, including unregistering both receivers, and
     * clears the shared stores; the session, if any, is force-closed.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        CompanionUtilLogUtil.d(TAG, "onUnbind");
        terminate();

        return true;
    }

    /**
     * In-process binder: a client casts the IBinder from onServiceConnected to this class and
     * calls getService to reach the service object itself.
     */
    public class SessionServiceBinder extends Binder {
        /**
         * SessionService を取得する
         * 
         * @return ICompanionUtilSessionService
         */
        ICompanionUtilSessionService getService() {
            return CompanionUtilSessionService.this;
        }
    }

    /*
     * （非 Javadoc）
     * 
     * @see com.ralverio.companionutil.ICompanionUtilSessionService#
     * registerCallback
     * (com.ralverio.companionutil.ICompanionUtilSessionServiceCallback)
     */
    @Override
    public void registerCallback(ICompanionUtilSessionServiceCallback callback) {

        // No duplicate check; every entry is called by broadCast, and the count decides whether
        // SERVICE_COMMAND_CLOSE really closes the session.
        mCallbackList.add(callback);

        CompanionUtilLogUtil.i(TAG, "ISessionService.Stub registerCallback["
                + mCallbackList.size() + "]");
    }

    /*
     * （非 Javadoc）
     * 
     * @see com.ralverio.companionutil.ICompanionUtilSessionService#
     * unregisterCallback
     * (com.ralverio.companionutil.ICompanionUtilSessionServiceCallback)
     */
    @Override
    public void unregisterCallback(ICompanionUtilSessionServiceCallback callback) {

        // ArrayList.remove drops the first equal entry and does nothing if the callback was never
        // registered.
        mCallbackList.remove(callback);

        CompanionUtilLogUtil.i(TAG, "ISessionService.Stub unregisterCallback["
                + mCallbackList.size() + "]");
    }

    /*
     * （非 Javadoc）
     * 
     * @see com.ralverio.companionutil.ICompanionUtilSessionService#
     * serviceComand(int, java.lang.Object)
     */
    @Override
    public String[] serviceCommand(final int cmd, final Object data) {
        String[] returnValue = null;

        CompanionUtilLogUtil.i(TAG, "ISessionService.serviceComand[" + cmd
                + "]");

        CompanionUtilStringArray arrayList = new CompanionUtilStringArray();

        switch (cmd) {
        // Returns guid, name, IP address, port and status in that order, and only while a session
        // exists and its socket is alive; otherwise the result has nothing added, which callers
        // can read as "no live session".
        case SERVICE_COMMAND_SESSION_ALIVE:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SESSION_ALIVE");
            if (mSession == null) {
                CompanionUtilLogUtil
                        .d(TAG, "ISessionService.serviceComand session==null");
                returnValue = arrayList.toArray();
                break;
            }
            if (!mSession.isSocketAlive()) {
                CompanionUtilLogUtil
                        .d(TAG,
                                "ISessionService.serviceComand isSocketAlive==false");
                returnValue = arrayList.toArray();
                break;
            }
            CompanionUtilLogUtil.d(TAG,
                    "ISessionService.serviceComand isSocketAlive==true");
            arrayList.add(mServerData.getGuid());
            arrayList.add(mServerData.getName());
            arrayList.add(mServerData.getIpAddress());
            arrayList.add(mServerData.getPort());
            arrayList.add(mServerData.getStatus());
            returnValue = arrayList.toArray();
            break;
        // data must be a ConcurrentHashMap holding the server under the key "ServerData"; a map
        // without that key sets mServerData to null.
        case SERVICE_COMMAND_SET_SERVERDATA:
            // セットしたいserverDataをdata内にConcurrentHashMapとして持たせるようにする。
            mServerData = ((ConcurrentHashMap<String, CompanionUtilServerData>) data)
                    .get("ServerData");
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SET_SERVERDATA["
                    + mServerData + "]");
            returnValue = arrayList.toArray();
            break;
        // Same five fields in the same order as SESSION_ALIVE, read from mServerData whether or
        // not a session exists.
        case SERVICE_COMMAND_GET_SERVERDATA:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GET_SERVERDATA");
            arrayList.add(mServerData.getGuid());
            arrayList.add(mServerData.getName());
            arrayList.add(mServerData.getIpAddress());
            arrayList.add(mServerData.getPort());
            arrayList.add(mServerData.getStatus());
            returnValue = arrayList.toArray();
            break;
        // Two paths. In discovery mode with a server reported as STATUS_STANDBY, it sends wake-up
        // packets and switches discovery to wake-up mode, and the session opens later in
        // changeServer once the server reports STATUS_RUNNING. Otherwise it opens the session at
        // once. Either way the result is empty and the login outcome arrives through
        // loginResultCallback or deleteServer.
        case SERVICE_COMMAND_LOGIN:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_LOGIN");
            if (mIsGameCompanion
                    && mServerData
                            .getStatus() == CompanionUtilDiscovery.STATUS_STANDBY) {
                mIsWakeup = true;
                CompanionUtilLogUtil.d(TAG, "STATUS_STANDBY .. start wakeup");
                // The account id from the shared store goes into the wake-up packets.
                String id = CompanionUtilStoreAccount.getInstance()
                        .getmAccountId();
                // Stopping the previous sender first leaves only one wake-up sender running after
                // repeated LOGIN commands.
                if (mWakeup != null) {
                    mWakeup.stopWakeup();
                }
                mWakeup = new CompanionUtilWakeup(
                        mServerData.getIpAddress(),
                        CompanionUtilDiscovery.BROADCAST_PORT, id);
                mWakeup.startWakeup();
                mDiscovery.setSearchMode(CompanionUtilDiscovery.MODE_WAKEUP);
            } else {
                mSession = new CompanionUtilSession(mServerData.getIpAddress(),
                        mServerData.getPort());
                // The callback is attached and the alarms armed before startSession, so results
                // from the new session reach this service and the disconnect timer already runs.
                mSession.setCallback(CompanionUtilSessionService.this);
                startAlarm();
                mSession.startSession();
            }

            returnValue = arrayList.toArray();
            break;
        // Alarms are cancelled unconditionally, but the session closes only when at most one
        // listener is registered. For example, with two clients registered, the session stays open
        // and only the alarms stop.
        case SERVICE_COMMAND_CLOSE:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_CLOSE ["
                    + mCallbackList.size() + "]");
            cancelAlarm();
            if (mSession != null) {
                if (mCallbackList.size() <= 1) {
                    mSession.stopSession();
                    mSession = null;
                    mGameBootStatus = STATUS_GAME_NO_BOOT;
                }
            }
            returnValue = arrayList.toArray();
            break;
        // Closes regardless of how many listeners remain; the alarm receiver, the Wi-Fi receiver
        // and the account callback all use this path.
        case SERVICE_COMMAND_FORCE_CLOSE:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_FORCE_CLOSE");
            cancelAlarm();
            if (mSession != null) {
                mSession.stopSession();
                mSession = null;
                mGameBootStatus = STATUS_GAME_NO_BOOT;
            }
            returnValue = arrayList.toArray();
            break;
        // Returns one element: -1 when the boot request was handed to the session, 3 when there is
        // no session. The outcome arrives later as CALLBACK_RESULT_BOOT. mTitleIdList is passed as
        // is, null if SET_TITLE_ID never ran.
        case SERVICE_COMMAND_GAME_BOOT:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GAME_BOOT");

            if (mSession != null) {
                mSession.gameBoot(mTitleIdList);
                arrayList.add(-1);
            } else {
                arrayList.add(3);
            }
            returnValue = arrayList.toArray();
            break;
        // Unboxing the Integer throws NullPointerException for null data and ClassCastException
        // for other types.
        case SERVICE_COMMAND_SET_GAME_STATUS:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SET_GAME_STATUS");
            mGameBootStatus = (Integer) data;
            returnValue = arrayList.toArray();
            break;
        case SERVICE_COMMAND_GET_GAME_STATUS:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GET_GAME_STATUS");
            arrayList.add(mGameBootStatus);
            returnValue = arrayList.toArray();
            break;
        // Requests that need a session are silently dropped without one; the result has nothing
        // added in both cases, so callers cannot tell the two apart from it.
        case SERVICE_COMMAND_OSK_START:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_OSK_START");
            if (mSession != null) {
                mSession.oskStart();
            }
            returnValue = arrayList.toArray();
            break;
        case SERVICE_COMMAND_OSK_CHANGE_STRING:
            CompanionUtilLogUtil
                    .d(TAG, "SERVICE_COMMAND_OSK_CHANGE_STRING");
            if (mSession != null) {
                mSession.oskChgStr(data);
            }
            returnValue = arrayList.toArray();
            break;
        case SERVICE_COMMAND_OSK_CONTROL:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_OSK_CONTROL");
            if (mSession != null) {
                mSession.oskControl(data);
            }
            returnValue = arrayList.toArray();
            break;
        // Keeps the caller's list object itself, so later changes to that list show up in
        // GAME_BOOT and discovery.
        case SERVICE_COMMAND_SET_TITLE_ID:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SET_TITLE_ID");
            mTitleIdList = (ArrayList<String>) data;
            returnValue = arrayList.toArray();
            break;
        case SERVICE_COMMAND_GAME_BOOT_RESET:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GAME_BOOT_RESET");
            if (mSession != null) {
                mSession.gameBootReset();
            }
            returnValue = arrayList.toArray();
            break;
        case SERVICE_COMMAND_STANDBY:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_STANDBY");
            if (mSession != null) {
                mSession.standbyRequest();
            }
            returnValue = arrayList.toArray();
            break;
        case SERVICE_COMMAND_STANDBY_RESET:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_STANDBY_RESET");
            if (mSession != null) {
                mSession.standbyResetRequest();
            }
            returnValue = arrayList.toArray();
            break;
        case SERVICE_COMMAND_RC_STATUS:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_RC_STATUS");
            if (mSession != null) {
                mSession.remoteControlRequest(data);
            }
            returnValue = arrayList.toArray();
            break;
        case SERVICE_COMMAND_RETRY_LOGIN:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_RETRY_LOGIN");
            if (mSession != null) {
                mSession.retryLogin();
            }
            returnValue = arrayList.toArray();
            break;
        // The scanner is created once with the emulator flag and the shared broadcast address,
        // then reused. If startDiscovery fails it is dropped so the next call rebuilds it, and the
        // caller gets {"false"}; on success returnValue stays null.
        case SERVICE_COMMAND_START_DISCOVERY:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_START_DISCOVERY");
            mIsGameCompanion = true;
            if (mDiscovery == null) {
                mDiscovery = new CompanionUtilDiscovery(
                        CompanionUtilDummyActivity.isEmulator(),
                        CompanionUtilManager.mBroadCastAddress);
                mDiscovery.setCallback(this);
            }
            if (!mDiscovery.startDiscovery(mTitleIdList)) {
                mDiscovery = null;
                returnValue = new String[] { "false" };
            }
            break;
        // Stops both scanner and wake-up sender but keeps the objects for reuse, and leaves
        // LOGIN's next call free to start over; returns null.
        case SERVICE_COMMAND_STOP_DISCOVERY:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_STOP_DISCOVERY");
            if (mDiscovery != null) {
                mDiscovery.stopDiscovery();
            }
            if (mWakeup != null) {
                mWakeup.stopWakeup();
            }
            mIsWakeup = false;
            break;
        // Returns null; the outcome arrives through logoutResultCallback as
        // CALLBACK_RESULT_LOGOUT.
        case SERVICE_COMMAND_LOGOUT:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_LOGOUT");
            if (mSession != null) {
                mSession.logout();
            }
            break;
        // Same return convention as GAME_BOOT (-1 sent, 3 no session), with data forwarded to
        // gameBoot2 and the outcome reported as CALLBACK_RESULT_BOOT2.
        case SERVICE_COMMAND_GAME_BOOT2:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GAME_BOOT2");

            if (mSession != null) {
                mSession.gameBoot2(data);
                arrayList.add(-1);
            } else {
                arrayList.add(3);
            }
            returnValue = arrayList.toArray();
            break;
        // Requires an earlier SET_TITLE_ID: mTitleIdList starts as null and toArray on null throws
        // NullPointerException.
        case SERVICE_COMMAND_GET_TITLE_ID:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_GET_TITLE_ID");
            returnValue = mTitleIdList.toArray(new String[0]);
            break;
        case SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY:
            CompanionUtilLogUtil.d(TAG,
                    "SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY");
            // add returns an object with toArray, so each branch yields a one-element array,
            // "true" only while the anonymous scanner exists and is scanning.
            returnValue = (mAnonymousDiscovery != null && mAnonymousDiscovery
                    .isDiscovery()) ? arrayList.add("true").toArray()
                    : arrayList.add("false").toArray();
            break;
        // Scans only with Wi-Fi or on an emulator. When the scan starts, the result is reset to
        // error -1 with zero detail and reason, the timer is restarted, and the break inside the
        // if leaves the switch with "true". If there is no Wi-Fi or the start fails, control falls
        // through to build an error result and post the timer message at once, so listeners still
        // get CALLBACK_RESULT_ANONYMOUS_DISCOVERY asynchronously while the caller sees "false".
        case SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY:
            CompanionUtilLogUtil.d(TAG,
                    "SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY");
            if (mAnonymousDiscovery == null) {
                mAnonymousDiscovery = new CompanionUtilDiscovery(
                        CompanionUtilDummyActivity.isEmulator(),
                        CompanionUtilManager.mBroadCastAddress);
                // Events from this scanner only fill mAnonymousDiscoveryResult; they never go
                // straight to the listeners.
                mAnonymousDiscovery.setCallback(mAnonymousDiscoveryCallback);
            }

            if (mWifiConnected || CompanionUtilDummyActivity.isEmulator()) {
                mAnonymousDiscoveryResult = new CompanionUtilDiscoveryResult();
                if (mAnonymousDiscovery
                        .startDiscovery((ArrayList<String>) data)) {

                    mAnonymousDiscoveryResult
                            .setError(-1);
                    mAnonymousDiscoveryResult.setDetailError(0);
                    mAnonymousDiscoveryResult.setReason(0);
                    // Removing any pending timer first keeps one broadcast per scan; a second
                    // start within the five seconds restarts the window.
                    mMyHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
                    mMyHandler.sendEmptyMessageDelayed(
                            MSG_ANONYMOUS_DISCOVERY_TIMER,
                            ANONYMOUS_DISCOVERY_TIMER);
                    returnValue = arrayList.add("true").toArray();
                    break;
                } else {
                    // Dropped so the next START builds a fresh scanner.
                    mAnonymousDiscovery = null;
                }
            }

            // Error values are set on a new result object, so nothing collected earlier leaks into
            // the failure report.
            mAnonymousDiscoveryResult = new CompanionUtilDiscoveryResult();
            mAnonymousDiscoveryResult
                    .setError(3);
            mAnonymousDiscoveryResult
                    .setDetailError(-2131228671);
            mAnonymousDiscoveryResult.setReason(1);
            mMyHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
            mMyHandler.sendEmptyMessage(MSG_ANONYMOUS_DISCOVERY_TIMER);
            returnValue = arrayList.add("false").toArray();
            break;
        // The pending timer is removed only while a scan is running, so a cancelled scan sends no
        // result broadcast; after the timer has fired this does nothing.
        case SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY:
            CompanionUtilLogUtil.d(TAG,
                    "SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY");
            if (mAnonymousDiscovery != null && mAnonymousDiscovery.isDiscovery()) {
                mMyHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
                mAnonymousDiscovery.stopDiscovery();
            }
            returnValue = arrayList.toArray();
            break;
        // The remaining session requests forward data unchanged and are ignored when no session
        // exists.
        case SERVICE_COMMAND_BOOT_DIALOG_CANCEL2:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_BOOT_DIALOG_CANCEL2");
            if (mSession != null) {
                mSession.bootDialogCancel2(data);
            }
            returnValue = arrayList.toArray();
            break;
        case SERVICE_COMMAND_SEND_CLIENT_STATUS:
            CompanionUtilLogUtil.d(TAG, "SERVICE_COMMAND_SEND_CLIENT_STATUS");
            if (mSession != null) {
                mSession.sendClientStatus();
            }
            returnValue = arrayList.toArray();
            break;
        case SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST:
            CompanionUtilLogUtil.d(TAG,
                    "SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST");
            if (mSession != null) {
                mSession.commentViewerStartRequest(data);
            }
            returnValue = arrayList.toArray();
            break;
        case SERVICE_COMMAND_COMMENT_VIEWER_EVENT:
            CompanionUtilLogUtil.d(TAG,
                    "SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST");
            if (mSession != null) {
                mSession.commentViewerEvent(data);
            }
            returnValue = arrayList.toArray();
            break;
        case SERVICE_COMMAND_COMMENT_VIEWER_SEND_COMMENT:
            CompanionUtilLogUtil.d(TAG,
                    "SERVICE_COMMAND_COMMENT_VIEWER_SEND_COMMENT");
            if (mSession != null) {
                mSession.commentViewerSendComment(data);
            }
            returnValue = arrayList.toArray();
            break;
        default:
            returnValue = arrayList.toArray();
            break;
        }

        return returnValue;
    }

    /**
     * Must run before any command: the handler, the anonymous callback and the stores used by
     * commands and callbacks are only created here.
     */
    private void initialize() {
        // Wifiの接続状態を保持し、切断時にはセッションを強制終了する
        mWifiConnected = false;
        // Only an active network of type Wi-Fi that reports connected counts; mobile data or no
        // network leaves mWifiConnected false.
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                .getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                if (info.isConnected()) {
                    mWifiConnected = true;
                }
            }
        }

        // mNpAccountManagerCallback is a field initializer, so it is already set when passed here.
        mNpAccountManager = new CompanionUtilNpAccountManager(
                getApplicationContext(), mNpAccountManagerCallback);
        mNpAccountManager.initialize();

        // Both receivers registered here must be unregistered in terminate; unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        registerReceiver(mConnectivityActionReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REPEAT_ALARM);
        filter.addAction(ACTION_DISCONNECT_ALARM);
        registerReceiver(mAlarmReceiver, filter);

        mStoreToken = CompanionUtilStoreToken.getInstance();
        mStoreAccount = CompanionUtilStoreAccount.getInstance();
        mStoreInitialInfo = CompanionUtilStoreInitialInfo.getInstance();
        mStoreBaseUrl = CompanionUtilStoreBaseUrl.getInstance();
        mAplicationInfo = CompanionUtilStoreAplicationInfo.getInstance();
        mHttpdStatus = CompanionUtilStoreHttpdStatus.getInstance();
        mScreenStatus = CompanionUtilStoreScreenStatus.getInstance();
        mAnonymousDiscoveryCallback = new AnonymousDiscoveryCallback();
        // The no-argument Handler constructor binds to the looper of the thread running onBind,
        // the main thread for a service, so the timer message is handled there.
        mMyHandler = new MyHandler(this);
    }

    /**
     * Workers stop first, then the session and its alarms, then the shared stores are cleared and
     * the receivers and account manager released. The callback list is left as is.
     */
    private void terminate() {
        if (mDiscovery != null) {
            mDiscovery.stopDiscovery();
        }
        if (mAnonymousDiscovery != null) {
            // Removing the timer before stopping the anonymous scan keeps a late result broadcast
            // from reaching listeners after unbind.
            mMyHandler.removeMessages(MSG_ANONYMOUS_DISCOVERY_TIMER);
            mAnonymousDiscovery.stopDiscovery();
        }
        if (mWakeup != null) {
            mWakeup.stopWakeup();
        }
        if (mSession != null) {
            // クライアント側で強制的に切断
            cancelAlarm();
            mSession.stopSession();
            mSession = null;
            mGameBootStatus = STATUS_GAME_NO_BOOT;
        }

        // These singletons are shared across the process, so token, account and status data are
        // wiped for all readers when the last client unbinds.
        mStoreToken.clear();
        mStoreAccount.clear();
        mStoreInitialInfo.clear();
        mStoreBaseUrl.clear();
        mAplicationInfo.clear();
        mHttpdStatus.clear();
        mScreenStatus.clear();

        unregisterReceiver(mConnectivityActionReceiver);
        unregisterReceiver(mAlarmReceiver);

        mNpAccountManager.terminate();
    }

    // アラームイベントのレシーバ
    private BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mSession == null || !mSession.isSocketAlive()) {
                cancelAlarm();
                return;
            }
            if (intent.getAction().equals(ACTION_REPEAT_ALARM)) {
                CompanionUtilLogUtil.i(TAG, "ACTION_REPEAT_ALARM time up");
                if (isApplicationActive()) {
                    startDisconnectAlarm(); // rescheduling
                }

            } else if (intent.getAction().equals(ACTION_DISCONNECT_ALARM)) {
                CompanionUtilLogUtil.i(TAG, "ACTION_DISCONNECT_ALARM time up");
                if (isApplicationActive()) {
                    startDisconnectAlarm(); // rescheduling
                } else {
                    serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
                }
            }
        }
    };

    /**
     * Called just before startSession, in both LOGIN and changeServer.
     */
    private void startAlarm() {
        CompanionUtilLogUtil.i(TAG, "startAlarm");
        startRepeatAlarm();
        startDisconnectAlarm();
    }

    /**
     * Request code 0 plus an explicit package; FLAG_CANCEL_CURRENT replaces any earlier pending
     * intent with the same action. ELAPSED_REALTIME fires 30 s from now and then every 30 s, but
     * does not wake a sleeping device.
     */
    private void startRepeatAlarm() {
        CompanionUtilLogUtil.i(TAG, "startRepeatAlarm");
        Intent intent = new Intent();
        intent.setAction(ACTION_REPEAT_ALARM);
        intent.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        long firstTime = SystemClock.elapsedRealtime();
        firstTime += REPEAT_ALARM_TIME * 1000;
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime,
                REPEAT_ALARM_TIME * 1000, pendingIntent);
    }

    /**
     * One-shot, 600 000 ms ahead on the wake-up clock, so it fires even while the device sleeps.
     * Each call replaces the previous alarm, which is how the receiver pushes the deadline back.
     */
    private void startDisconnectAlarm() {
        CompanionUtilLogUtil.i(TAG, "startDisconnectAlarm");
        Intent intent = new Intent();
        intent.setAction(ACTION_DISCONNECT_ALARM);
        intent.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        long expiredTime = SystemClock.elapsedRealtime();
        expiredTime += DISCONNECT_ALARM_TIME * 1000;
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, expiredTime, pendingIntent);
    }

    /**
     * Cancels both alarms. Each cancel method rebuilds an intent with the same action and package,
     * and AlarmManager.cancel removes any alarm whose intent matches it.
     */
    private void cancelAlarm() {
        CompanionUtilLogUtil.i(TAG, "cancelAlarm");
        cancelRepeatAlarm();
        cancelDisconnectAlarm();
    }

    private void cancelRepeatAlarm() {
        CompanionUtilLogUtil.i(TAG, "cancelRepeatAlarm");
        Intent intent = new Intent();
        intent.setAction(ACTION_REPEAT_ALARM);
        intent.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    private void cancelDisconnectAlarm() {
        CompanionUtilLogUtil.i(TAG, "cancelDisconnectAlarm");
        Intent intent = new Intent();
        intent.setAction(ACTION_DISCONNECT_ALARM);
        intent.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    /**
     * Reports active by default. Without GET_TASKS it only warns and returns true, so the
     * disconnect alarm then never closes the session. With the permission, any top package other
     * than this app's, including the empty string returned on failure, counts as inactive.
     */
    private boolean isApplicationActive() {
        boolean ret = true;
        String packagename;

        if ((checkCallingOrSelfPermission(Manifest.permission.GET_TASKS) != PackageManager.PERMISSION_GRANTED)) {
            CompanionUtilLogUtil
                    .w(TAG,
                            "no permission warning:android.Manifest.permission.GET_TASKS");
        } else {
            packagename = getTopPackageName();
            CompanionUtilLogUtil.d(TAG, "isApplicationActive:" + packagename);
            if (!getPackageName().equals(packagename)) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Asks for at most one task, so the loop keeps the top activity's package of that task. Any
     * exception is swallowed and "" is returned.
     */
    private String getTopPackageName() {
        String topPackageName = "";
        try {
            final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            final List<ActivityManager.RunningTaskInfo> taskList = am
                    .getRunningTasks(1);
            for (ActivityManager.RunningTaskInfo runningTaskInfo : taskList) {
                topPackageName = runningTaskInfo.topActivity.getPackageName();
            }
        } catch (Exception e) {

        }
        return topPackageName;
    }

    /**
     * Delivers synchronously on the calling thread, to each listener in registration order,
     * passing data unchanged (null for socket close).
     */
    private void broadCast(int Command, Object data) {
        for (ICompanionUtilSessionServiceCallback callback : mCallbackList) {
            callback.onResultReady(Command, data);
        }
    }

    /*
     * （非 Javadoc）
     * 
     * @see com.ralverio.companionutil.ICompanionUtilSessionCallback#
     * loginResultCallback
     * (com.ralverio.companionutil.CompanionUtilPacketLoginResult)
     */
    @Override
    public void loginResultCallback(CompanionUtilPacketLoginResult packet) {

        CompanionUtilLogUtil.i(TAG, "loginResultCallback Result" + packet);

        broadCast(CALLBACK_RESULT_LOGIN, packet);

        if (mDiscovery != null) {
            mDiscovery.stopDiscovery();
        }
    }

    /*
     * （非 Javadoc）
     * 
     * @see com.ralverio.companionutil.ICompanionUtilSessionCallback#
     * logoutResultCallback
     * (com.ralverio.companionutil.CompanionUtilPacketLogoutResult)
     */
    @Override
    public void logoutResultCallback(CompanionUtilPacketLogoutResult packet) {
        // The remaining session callbacks pass the packet to listeners unchanged, each under its
        // own CALLBACK_RESULT_* code.
        CompanionUtilLogUtil.i(TAG, "logoutResultCallback Result" + packet);
        broadCast(CALLBACK_RESULT_LOGOUT, packet);
    }

    /*
     * （非 Javadoc）
     * 
     * @see com.ralverio.companionutil.ICompanionUtilSessionCallback#
     * bootResultCallback
     * (com.ralverio.companionutil.CompanionUtilPacketBootResult)
     */
    @Override
    public void bootResultCallback(CompanionUtilPacketBootResult packet) {
        CompanionUtilLogUtil.i(TAG, "PacketBootResult Result " + packet);
        broadCast(CALLBACK_RESULT_BOOT, packet);
    }

    @Override
    public void bootResult2Callback(CompanionUtilPacketBootResult2 packet) {
        CompanionUtilLogUtil.i(TAG, "PacketBootResult2 Result " + packet);
        broadCast(CALLBACK_RESULT_BOOT2, packet);
    }

    /*
     * （非 Javadoc）
     * 
     * @see com.ralverio.companionutil.ICompanionUtilSessionCallback#
     * oskStartResultCallback
     * (com.ralverio.companionutil.CompanionUtilPacketOSKStartResult)
     */
    @Override
    public void oskStartResultCallback(CompanionUtilPacketOSKStartResult packet) {
        CompanionUtilLogUtil.i(TAG, "oskStartResultCallback Result " + packet);
        broadCast(CALLBACK_RESULT_OSK_INIT_STRING, packet);
    }

    /*
     * （非 Javadoc）
     * 
     * @see com.ralverio.companionutil.ICompanionUtilSessionCallback#
     * oskChangeStringsCallback
     * (com.ralverio.companionutil.CompanionUtilPacketOSKChangeStrings)
     */
    @Override
    public void oskChangeStringsCallback(
            CompanionUtilPacketOSKChangeStrings packet) {
        CompanionUtilLogUtil
                .i(TAG, "oskChangeStringsCallback Result " + packet);
        broadCast(CALLBACK_RESULT_OSK_CHANGE_STRING, packet);
    }

    /*
     * （非 Javadoc）
     * 
     * @see com.ralverio.companionutil.ICompanionUtilSessionCallback#
     * oskControlCallback
     * (com.ralverio.companionutil.CompanionUtilPacketOSKControl)
     */
    @Override
    public void oskControlCallback(CompanionUtilPacketOSKControl packet) {

        CompanionUtilLogUtil.i(TAG, "oskControlCallback Option ["
                + packet.getOption() + "]");
        broadCast(CALLBACK_RESULT_OSK_CONTROL, packet);
    }

    /*
     * （非 Javadoc）
     * 
     * @see com.ralverio.companionutil.ICompanionUtilSessionCallback#
     * standbyResultCallback
     * (com.ralverio.companionutil.CompanionUtilPacketStandbyResult)
     */
    @Override
    public void standbyResultCallback(CompanionUtilPacketStandbyResult packet) {
        CompanionUtilLogUtil.i(TAG, "standbyResultCallback Result " + packet);
        broadCast(CALLBACK_RESULT_STANDBY, packet);
    }

    /**
     * Every field is copied into the shared httpd store before the broadcast, so listeners that
     * read the store while handling it see the new values.
     */
    @Override
    public void httpdStatusCallback(CompanionUtilPacketHttpdStatus packet) {
        CompanionUtilLogUtil.i(TAG, "httpdStatusCallback Result " + packet);
        mHttpdStatus.setStatus(packet.getStatusHttpd());
        mHttpdStatus.setPort(packet.getPort());
        mHttpdStatus.setOrientation(packet.getOptionOrientation());
        mHttpdStatus.setSupportHostInfomation(packet
                .isSupportHostInfomation());
        mHttpdStatus.setLanguage(packet.getOptionLanguage());
        mHttpdStatus.setDateFormat(packet.getOptionDateFormat());
        mHttpdStatus.setTimeFormat(packet.getOptionTimeFormat());
        mHttpdStatus.setTimeZone(packet.getOptionTimeZoneOffset());
        mHttpdStatus.setSummertime(packet.getOptionSummertimeSetting());
        broadCast(CALLBACK_RESULT_HTTPD_STATUS, packet);
    }

    @Override
    public void screenStatusCallback(CompanionUtilPacketScreenStatus packet) {
        CompanionUtilLogUtil.i(TAG, "screenStatusCallback Result " + packet);
        // Stored first for the same reason as the httpd status.
        mScreenStatus.setStatus(packet.getStatus());
        broadCast(CALLBACK_RESULT_SCREEN_STATUS, packet);
    }

    /**
     * Clears the per-session stores and alarms. mSession itself stays set, so SESSION_ALIVE relies
     * on isSocketAlive to report the closed socket.
     */
    @Override
    public void socketCloseCallback() {
        CompanionUtilLogUtil.i(TAG, "socketCloseCallback");
        mHttpdStatus.clear();
        mScreenStatus.clear();
        cancelAlarm();
        broadCast(CALLBACK_RESULT_SOCKET_CLOSE, null);
    }

    @Override
    public void commentViewerEventCallback(CompanionUtilPacketCommentViewerEvent packet) {
        CompanionUtilLogUtil.i(TAG, "commentViewerEventCallback Result " + packet);
        broadCast(CALLBACK_RESULT_COMMENT_VIEWER_EVENT, packet);
    }

    @Override
    public void commentViewerNewCommentCallback(CompanionUtilPacketCommentViewerNewComment packet) {
        CompanionUtilLogUtil.i(TAG, "commentViewerNewCommentCallback Result " + packet);
        broadCast(CALLBACK_RESULT_COMMENT_VIEWER_NEW_COMMENT, packet);
    }

    @Override
    public void commentViewerNewCommentHalfCallback(CompanionUtilPacketCommentViewerNewCommentHalf packet) {
        CompanionUtilLogUtil.i(TAG, "commentViewerNewCommentHalfCallback Result " + packet);
        broadCast(CALLBACK_RESULT_COMMENT_VIEWER_NEW_COMMENT_HALF, packet);
    }

    @Override
    public void commentViewerStartResultCallback(CompanionUtilPacketCommentViewerStartResult packet) {
        CompanionUtilLogUtil.i(TAG, "commentViewerStartResultCallback Result " + packet);
        broadCast(CALLBACK_RESULT_COMMENT_VIEWER_START_RESULT, packet);
    }

    /**
     * Recomputes the Wi-Fi state on each connectivity broadcast; an active network of any other
     * type counts as disconnected. For example, moving from Wi-Fi to mobile data yields false and
     * force-closes the session.
     */
    private BroadcastReceiver mConnectivityActionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                    .getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            boolean connected = false;
            if (info != null) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI
                        && info.isConnected()) {
                    connected = true;
                }
            }
            onWifiConnectedChanged(connected);
        }
    };

    /**
     * Acts only on changes: reconnecting just records true, and only a true-to-false change forces
     * the close.
     */
    private void onWifiConnectedChanged(boolean connected) {
        if (connected != mWifiConnected) {
            mWifiConnected = connected;
            if (!connected) {
                CompanionUtilLogUtil.i(TAG, "Wifi Disconnected!!");
                serviceCommand(SERVICE_COMMAND_FORCE_CLOSE, null);
            }
        }
    }

    /**
     * Events from mDiscovery go straight to listeners as ADD, DELETE or CHANGE server results.
     */
    @Override
    public void addServer(CompanionUtilServerData serverData) {
        CompanionUtilLogUtil.d(TAG + ":addServer", serverData.toString());
        broadCast(CALLBACK_RESULT_ADD_SERVER, serverData);
    }

    @Override
    public void deleteServer(CompanionUtilServerData serverData) {
        CompanionUtilLogUtil.d(TAG + ":deleteServer", serverData.toString());
        broadCast(CALLBACK_RESULT_DELETE_SERVER, serverData);

        // While a wake-up is pending, losing the target server (matched by guid) is reported to
        // listeners as a login result with ERR_NO_RESPONSE. The scanner and waker are then stopped
        // and discovery goes back to normal search mode.
        if ((mIsWakeup)
                && (serverData.getGuid().equals(mServerData.getGuid()))) {
            CompanionUtilPacketLoginResult packet = new CompanionUtilPacketLoginResult(
                    CompanionUtilPacket.ERR_NO_RESPONSE, 0);
            broadCast(CALLBACK_RESULT_LOGIN, packet);
            mDiscovery.stopDiscovery();
            mWakeup.stopWakeup();
            mIsWakeup = false;
            mDiscovery.setSearchMode(CompanionUtilDiscovery.MODE_DISCOVERY);
        }
    }

    @Override
    public void changeServer(CompanionUtilServerData serverData) {
        CompanionUtilLogUtil.d(TAG + ":changeServer", serverData.toString());
        broadCast(CALLBACK_RESULT_CHANGE_SERVER, serverData);

        // Completes a pending wake-up for the target guid. The sender and scanner stop in every
        // case, but the session opens only when the new status is STATUS_RUNNING. The updated
        // server data is adopted first so its IP and port are used, and discovery moves to launch
        // mode.
        if (mIsWakeup) {
            if (serverData.getGuid().equals(mServerData.getGuid())) {
                mDiscovery.stopDiscovery();
                mWakeup.stopWakeup();
                mIsWakeup = false;
                if (serverData.getStatus() == CompanionUtilDiscovery.STATUS_RUNNING) {
                    mServerData = serverData;
                    mSession = new CompanionUtilSession(
                            mServerData.getIpAddress(), mServerData.getPort());
                    mSession.setCallback(CompanionUtilSessionService.this);
                    startAlarm();
                    mSession.startSession();
                    mDiscovery
                            .setSearchMode(CompanionUtilDiscovery.MODE_LAUNCH);
                }
            }
        }
    }

    /**
     * Discovery classes call this to get the local address and broadcast address for their
     * sockets.
     */
    @Override
    public String getWifiIpAddress() {
        return getWifiIp();
    }

    /**
     * WiFiのIPアドレスとブロードキャストアドレスをカンマ区切りで取得
     * 
     * @return IPアドレス、取得できない場合はnull
     */
    public String getWifiIp() {
        String wifiIp = null;

        if ((checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)) {
            CompanionUtilLogUtil
                    .w(TAG,
                            "no permission warning:android.Manifest.permission.ACCESS_WIFI_STATE");
        } else {
            WifiManager wifiManager = (WifiManager) this
                    .getSystemService(Context.WIFI_SERVICE);

            WifiInfo myWifiInfo = wifiManager.getConnectionInfo();

            if (myWifiInfo != null) {
                int ipAddr = myWifiInfo.getIpAddress();

                wifiIp = intToIpString(ipAddr);

                final DhcpInfo info = wifiManager.getDhcpInfo();
                if (info != null) {
                    String broadcast = intToIpString(~info.netmask
                            | myWifiInfo.getIpAddress());
                    wifiIp += "," + broadcast;
                }
            }
        }
        return wifiIp;
    }

    private String intToIpString(int num) {
        return String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                (num & 0xff), (num >> 8 & 0xff), (num >> 16 & 0xff),
                (num >> 24 & 0xff));
    }

    /**
     * Collects anonymous scan events into the current result object instead of notifying
     * listeners; they learn of the servers only when the timer broadcast sends the whole result.
     */
    class AnonymousDiscoveryCallback implements ICompanionUtilDiscoveryCallback {
        @Override
        public void addServer(CompanionUtilServerData serverData) {
            CompanionUtilLogUtil.d(TAG, "Anonymous:addServer");
            mAnonymousDiscoveryResult.addServer(serverData);
        }

        @Override
        public void deleteServer(CompanionUtilServerData serverData) {
            CompanionUtilLogUtil.d(TAG, "Anonymous:deleteServer");
            mAnonymousDiscoveryResult.deleteServer(serverData);
        }

        @Override
        public void changeServer(CompanionUtilServerData serverData) {
            CompanionUtilLogUtil.d(TAG, "Anonymous:changeServer");
            mAnonymousDiscoveryResult.changeServer(serverData);
        }

        @Override
        public String getWifiIpAddress() {
            return getWifiIp();
        }
    }

    /**
     * Static, with a weak reference, so pending delayed messages do not keep the service alive; a
     * message whose service has been collected is ignored.
     */
    private static class MyHandler extends Handler {

        private final WeakReference<CompanionUtilSessionService> mService;

        public MyHandler(CompanionUtilSessionService service) {
            mService = new WeakReference<CompanionUtilSessionService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilLogUtil.d(TAG, "what[" + msg.what + "]");
            CompanionUtilSessionService service = mService.get();
            if (service != null) {
                switch (msg.what) {
                // Stops the anonymous scan if a scanner exists and broadcasts the collected
                // result, or the error result prepared by START_ANONYMOUS_DISCOVERY when the scan
                // could not start.
                case MSG_ANONYMOUS_DISCOVERY_TIMER:
                    if (service.mAnonymousDiscovery != null) {
                        service.mAnonymousDiscovery.stopDiscovery();
                    }
                    service.broadCast(
                            CALLBACK_RESULT_ANONYMOUS_DISCOVERY,
                            service.mAnonymousDiscoveryResult);
                    break;
                }
            }
        }
    }

    /**
     * Reacts to account events only while an access token is stored: it clears token and account,
     * force-closes the session, and tells listeners the event name.
     */
    private ICompanionUtilNpAccountManagerCallback mNpAccountManagerCallback = new ICompanionUtilNpAccountManagerCallback() {
        public void notifyAccountUpdated(CompanionUtilNpAccountManager.EventType eventType) {
            boolean hasAccessToken = CompanionUtilStoreToken.getInstance().hasAccessToken();
            CompanionUtilLogUtil.d(TAG, "notifyAccountUpdated:[" + hasAccessToken + "]" + eventType);

            if (hasAccessToken) {
                CompanionUtilStoreToken.getInstance().clear();
                CompanionUtilStoreAccount.getInstance().clear();
                serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
                broadCast(CompanionUtilSessionService.CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED, eventType.toString());
            }
        }

        @Override
        public void handleEvent(CompanionUtilNpAccountManager.EventType eventType, Bundle eventData) {
            CompanionUtilLogUtil.i(TAG, "notifyEvent:" + eventType);
            switch (eventType) {
            case INSTANCE_INVALIDATED:
                notifyAccountUpdated(eventType);
                break;
            case ACCOUNT_SIGNED_OUT:
                notifyAccountUpdated(eventType);
                break;
            case ACCOUNT_CHANGED:
                if (!checkMatchDigest(eventData)) {
                    notifyAccountUpdated(eventType);
                }
                break;
            case ACCOUNT_REMOVED:
                notifyAccountUpdated(eventType);
                break;
            default:
                break;
            }
        }

        // Defaults to a match. A null bundle or a missing or empty "pl1" value is treated as
        // unchanged; only a non-empty digest different from the stored token's returns false. With
        // a bundle present, the token store must hold a token, because its digest is read without
        // a null check.
        private boolean checkMatchDigest(Bundle eventData) {
            boolean ret = true;

            if (eventData != null) {
                String chgDigest = eventData.getString("pl1", "");
                String nowDigest = mStoreToken.getToken().digest;
                CompanionUtilLogUtil.d(TAG, "[now]:" + nowDigest + " [chg]:" + chgDigest);
                if (!chgDigest.isEmpty() && !chgDigest.equals(nowDigest)) {
                    ret = false;
                }
            }
            CompanionUtilLogUtil.d(TAG, "checkMatchDigest: " + ret);
            return ret;
        }
    };

    /**
     * Reads the private "debug_settings" preferences; missing keys give debug off, an empty
     * application version and encryption on.
     */
    @Override
    public CompanionUtilDebugSetting loadDebugSettings() {
        SharedPreferences pref = getSharedPreferences("debug_settings",
                Context.MODE_PRIVATE);
        CompanionUtilDebugSetting retObj = new CompanionUtilDebugSetting();
        retObj.setDebug(pref.getBoolean("enable_debug_settings_key", false));
        retObj.setApplicationVersion(pref.getString("apl_version_key", ""));
        retObj.setEncript(pref.getBoolean("enable_encrypt_key", true));
        return retObj;
    }

}
