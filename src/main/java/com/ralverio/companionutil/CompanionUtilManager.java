/*
 * Binds a host Activity to CompanionUtilSessionService and passes the service's results back to
 * the host. bindService must run first: it stores the activity and Handler and starts the bind,
 * and the connection callback later stores the service interface and registers a callback that
 * turns service events into Handler messages. Most public calls check the binding (and usually the
 * stored initial info), then send a service command and/or start a helper activity with
 * startActivityForResult, using the request code plus the offset. The host passes the values it
 * gets back to getResult, which removes the offset and extracts the result object.
 * psnWebApiSendRequest resolves a base URL for each group (cached), adds a bearer header and runs
 * the caller's request; it keeps its in-flight requests in a locked list so psnWebApiCancelRequest
 * can abort them from another thread.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ralverio.companionutil.web.CompanionUtilBaseUrl;
import com.ralverio.companionutil.web.CompanionUtilBaseUrlClient;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;

/**
 * CompanionUtilManagerクラス
 */
public class CompanionUtilManager {
    /**
     * アクティビティのリクエストコードオフセット。
     *
     * 各インテントのリクエストコードに本オフセットが加算されます。
     */
    private int mOffset = 0;
    /**
     * アクティビティへのリクエストコード
     */
    /** リクエストコード：リモートウェイクアップ */
    public static final int REQUEST_CONNECT_AND_START_GAME = 0x100;
    /** リクエストコード：外部リモートOsk */
    public static final int REQUEST_OPEN_REMOTE_OSK = 0x101;
    /** リクエストコード：切断 */
    public static final int REQUEST_DISCONNECT = 0x102;
    /** リクエストコード：バインドサービス */
    public static final int REQUEST_BIND_SERVICE = 0x103;
    /** リクエストコード：アンバインドサービス */
    public static final int REQUEST_UNBIND_SERVICE = 0x104;
    /** リクエストコード：サインイン */
    public static final int REQUEST_SIGNIN = 0x105;
    /** リクエストコード：別ユーザでサインイン */
    public static final int REQUEST_SIGNIN_AS_ANOTHER_USER = 0x106;
    /** リクエストコード：透過的サインイン */
    public static final int REQUEST_SIGNIN_TRANSPARENT = 0x107;

    /**
     * 透過的サインイン条件タイプ:インジケーター付き。
     */
    public static final int TYPE_SIGNIN_TRANSPARENT_INDICATOR = 0;
    /**
     * 透過的サインイン条件タイプ:インジケータなし。
     */
    public static final int TYPE_SIGNIN_TRANSPARENT_WITHOUT_INDICATOR = 1;


    /**
     * ゲームTitle ID最大数
     */
    public static final int MAX_NUMBER_GAME_TITLE_ID = 10;

    /**
     * ハンドラーへの通知
     */
    /** 通知:ネットワーク切断 */
    public static final int NOTIFY_NETWORK_DISCONNECT = 0x200;
    /** 通知:セッション発見 */
    public static final int NOTIFY_DISCOVERY = 0x201;
    /** 通知:別アカウントでサインインされる */
    public static final int NOTIFY_SIGNIN_ACCOUNT_UPDATED = 0x202;
    
    /** ブロードキャースト */
    public static String mBroadCastAddress = null;
    /**
     * タグ名
     */
    private static final String TAG = CompanionUtilManager.class.getSimpleName();
    /**
     * キャンセルインテントのアクション名
     */
    static final String INTENT_CANCEL_ACTION = "com.ralverio.companionutil.CANCEL_ACTION";
    /** リクエストコードキー名 */
    static final String KEY_REQUEST_CODE = "request_code";
    /** リザルトコードキー名 */
    static final String KEY_RESULT_CODE = "result_code";

    /**
     * インターフェイス。
     */
    private ICompanionUtilSessionService mSessionServiceIf = null;
    /**
     * ホストアクティビティ。
     */
    private Activity mHostActivity;
    /**
     * ハンドラー。
     */
    private Handler mHandler;
    /**
     * リクエストリスト。
     */
    private List<HttpRequestBase> mRequestArray = new ArrayList<HttpRequestBase>();

    /**
     * コンストラクタ
     *
     * @param offset リクエストコードにオフセットを加算する。オフセットが不要な場合は0を指定する。
     */
    public CompanionUtilManager(int offset) {
        // The offset is added to every request code sent to startActivityForResult and subtracted
        // again in getResult, so the host can move this class's codes away from its own. For
        // example, with offset 0x1000, bindService uses 0x1103, and getResult(0x1103, ...) maps it
        // back to REQUEST_BIND_SERVICE.
        mOffset = offset;
    }
    

    /**
     * サービスコネクション。
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        /**
         * サービス接続。
         */
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Runs asynchronously some time after bindService has returned, so until then
            // mSessionServiceIf is null and the public calls throw CompanionUtilException.
            CompanionUtilLogUtil.i(TAG, "onServiceConnected");
            // The cast requires the binder to be the local SessionServiceBinder, which means the
            // service must run in the same process. The callback is registered only after this
            // point, so no notifications reach the Handler before the connection completes.
            mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder)service).getService();
            mSessionServiceIf.registerCallback(mCallback);
        }
        /**
         * サービス切断。
         */
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.i(TAG, "onServiceDisconnected");
            // The interface may already have been cleared by unbindServiceInternal; this check
            // stops the callback from being unregistered twice.
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(mCallback);
                mSessionServiceIf = null;
            }
        }
    };

    /**
     * コールバックハンドラー。
     */
    private ICompanionUtilSessionServiceCallback mCallback = new ICompanionUtilSessionServiceCallback() {
        /**
         * 結果通知。
         */
        @Override
        public void onResultReady(int resultId, Object obj) {
            CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + resultId + "]");
            // Three service result ids are mapped to the public NOTIFY_ codes. Only the discovery
            // result passes its payload on as msg.obj, and other ids are dropped. A message is
            // posted only while a Handler is stored, which is from bindServiceInternal until
            // unbindServiceInternal clears it.
            switch(resultId) {
            case CompanionUtilSessionService.CALLBACK_RESULT_SOCKET_CLOSE:
                if (mHandler != null) {
                    Message msg = new Message();
                    msg.what = NOTIFY_NETWORK_DISCONNECT;
                    msg.obj = null;
                    mHandler.sendMessage(msg);
                }
                break;
            case CompanionUtilSessionService.CALLBACK_RESULT_ANONYMOUS_DISCOVERY:
                if (mHandler != null) {
                    Message msg = new Message();
                    msg.what = NOTIFY_DISCOVERY;
                    msg.obj = obj;
                    mHandler.sendMessage(msg);
                }
                break;
            case CompanionUtilSessionService.CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED:
                if (mHandler != null) {
                    Message msg = new Message();
                    msg.what = NOTIFY_SIGNIN_ACCOUNT_UPDATED;
                    msg.obj = null;
                    mHandler.sendMessage(msg);
                }
                break;
            default:
            }
        }
    };
    
    
    /**
     * 内部ハンドラーバインドサービス処理。
     *
     * @param activity ホストアクティビティ
     * @param handler 通知ハンドラー
     * @return 成功:true
     */
    private boolean bindServiceInternal(Activity activity, Handler handler) {
        // Stays true when the service is already bound, so a repeated call reports success without
        // binding again, but it still replaces the stored activity and Handler.
        boolean result = true;
        
        // Initialized with the application context rather than the activity, so it does not depend
        // on the activity's lifetime.
        CompanionUtilAdjustRatio.initialize(activity.getApplicationContext());
        mHostActivity = activity;
        mHandler = handler;
        
        if (mSessionServiceIf == null) {
            Intent bind = new Intent(activity, CompanionUtilSessionService.class);
            result = activity.bindService(bind, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        return result;
    }

    /**
     * バインドサービス処理。
     *
     * @param activity ホストアクティビティ
     * @param handler 通知ハンドラー
     */
    public void bindService(Activity activity, Handler handler) {
        CompanionUtilLogUtil.i(TAG, "bindService call");
        int resultCode;
        // The bind outcome is turned into a result code extra: -1 when bindService returned true,
        // 2 when it did not. getResult's default branch later returns this value.
        if (bindServiceInternal(activity, handler)) {
            resultCode = -1;
        } else {
            resultCode = 2;
        }
        
        // バインド結果をダミーアクティビティ経由でSDK利用者側に返す
        Intent in = new Intent(activity, CompanionUtilDummyActivity.class);
        // The dummy activity receives the request and result codes as extras; the host then sees
        // REQUEST_BIND_SERVICE + mOffset in its activity result.
        in.putExtra(KEY_REQUEST_CODE, REQUEST_BIND_SERVICE);
        in.putExtra(KEY_RESULT_CODE, resultCode);
        in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivityForResult(in, REQUEST_BIND_SERVICE + mOffset);
    }

    /**
     * 内部アンバインドサービス処理。
     */
    private void unbindServiceInternal() {
        // Throws both when bindService was never called and when the connection has not completed
        // yet.
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        
        // The order matters: unbind first, then unregister the callback through the interface
        // while it is still held, and only then clear the fields so that later calls fail the
        // binding check.
        Activity activity = mHostActivity;
        activity.unbindService(mServiceConnection);
        mSessionServiceIf.unregisterCallback(mCallback);
        mSessionServiceIf = null;
        mHostActivity = null;
        mHandler = null;
    }
    
    /**
     * アンバインドサービス処理。
     */
    public void unbindService() {
        CompanionUtilLogUtil.i(TAG, "unbindService call");
        // The activity is read before the internal call because unbindServiceInternal sets
        // mHostActivity to null, and the activity is still needed to start the dummy activity.
        Activity activity = mHostActivity;
        unbindServiceInternal();
        Intent in = new Intent(activity, CompanionUtilDummyActivity.class);
        in.putExtra(KEY_REQUEST_CODE, REQUEST_UNBIND_SERVICE);
        in.putExtra(KEY_RESULT_CODE, -1);
        in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivityForResult(in, REQUEST_UNBIND_SERVICE + mOffset);
    }

    /**
     * 接続開始処理。
     *
     * @param titleIdList NPTitleIDリスト
     */
    public void connectAndStartGame(ArrayList<String> titleIdList) {
        CompanionUtilLogUtil.i(TAG, "connectAndStartGame call");
        // Accepts 1 to 10 title ids inclusive, so an empty list or 11 entries throws. This check
        // runs before the binding check.
        if (titleIdList.size() == 0 || titleIdList.size() > MAX_NUMBER_GAME_TITLE_ID) {
            throw new IllegalArgumentException("titleIdList is bad size");
        }
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        // setInitialInfo must have been called beforehand; this path throws with code 2, while
        // setInitialInfo throws with code 1 when info is set twice.
        CompanionUtilStoreInitialInfo initialInfo = CompanionUtilStoreInitialInfo.getInstance();
        if (!initialInfo.hasInitialData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", 2);
        }
        // The title ids go to the service before the dummy activity is started. The connect result
        // comes back through getResult as CompanionUtilServerData.
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SET_TITLE_ID, titleIdList);
        Intent in = new Intent(mHostActivity, CompanionUtilDummyActivity.class);
        in.putExtra(KEY_REQUEST_CODE, REQUEST_CONNECT_AND_START_GAME);
        in.putExtra(KEY_RESULT_CODE, -1);
        in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mHostActivity.startActivityForResult(in, REQUEST_CONNECT_AND_START_GAME + mOffset);
    }

    /**
     * 切断内部処理。
     */
    private void disconnectInternal() {
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        // A force-close command with no payload; it throws before sending anything when the
        // service is not bound.
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_FORCE_CLOSE, null);
    }

    /**
     * 切断処理。
     */
    public void disconnect() {
        CompanionUtilLogUtil.i(TAG, "disconnect call");
        // The activity is captured before the internal call, as in unbindService.
        // disconnectInternal does not change mHostActivity, so both references point to the same
        // activity.
        Activity activity = mHostActivity;
        disconnectInternal();
        Intent in = new Intent(mHostActivity, CompanionUtilDummyActivity.class);
        in.putExtra(KEY_REQUEST_CODE, REQUEST_DISCONNECT);
        in.putExtra(KEY_RESULT_CODE, -1);
        in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivityForResult(in, REQUEST_DISCONNECT + mOffset);
    }


    /**
     * 外部OSK起動処理。
     */
    public void openRemoteOsk() {
        CompanionUtilLogUtil.i(TAG, "openRemoteOsk call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        // Starts the remote OSK activity directly rather than the dummy activity, and without the
        // no-animation flag. Its result is read by getResult under the extra "RemoteOskData".
        Intent in = new Intent(mHostActivity, CompanionUtilRemoteOskActivity.class);
        in.putExtra(KEY_REQUEST_CODE, REQUEST_OPEN_REMOTE_OSK);
        in.putExtra(KEY_RESULT_CODE, -1);
        mHostActivity.startActivityForResult(in, REQUEST_OPEN_REMOTE_OSK + mOffset);
    }

    /**
     * 初期情報設定処理。
     *
     * @param initialInfo 初期情報
     */
    public void setInitialInfo(CompanionUtilInitialInfo initialInfo) {
        CompanionUtilLogUtil.i(TAG, "setInitialInfo call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        CompanionUtilStoreInitialInfo initInfo = CompanionUtilStoreInitialInfo.getInstance();
        // Initial info lives in a shared singleton store and can be set only once; a second call
        // throws with code 1. The call also requires a bound service.
        if (initInfo.hasInitialData()) {
            throw new CompanionUtilInitialInfoException("already set initial Info", 1);
        }
        // The clone is changed rather than the caller's object. Any server value other than 0 or 1
        // is replaced with 0: for example 5 becomes 0, while 1 is kept.
        CompanionUtilInitialInfo initInfoTmp = initialInfo.clone();
        if (!(initInfoTmp.getServer() == 0 || initInfoTmp.getServer() == 1)) {
            initInfoTmp.setServer(0);
        }
        initInfo.setInitialInfo(initInfoTmp);
    }


    /**
     * サインイン処理。
     */
    public void signin() {
        CompanionUtilLogUtil.i(TAG, "signin call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        CompanionUtilStoreInitialInfo initialInfo = CompanionUtilStoreInitialInfo.getInstance();
        if (!initialInfo.hasInitialData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", 2);
        }
        // Sign-in runs through the dummy activity; getResult reads the outcome as
        // CompanionUtilSigninData under "SigninData".
        Intent in = new Intent(mHostActivity, CompanionUtilDummyActivity.class);
        in.putExtra(KEY_REQUEST_CODE, REQUEST_SIGNIN);
        in.putExtra(KEY_RESULT_CODE, -1);
        in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mHostActivity.startActivityForResult(in, REQUEST_SIGNIN + mOffset);
    }
    

    /**
     * 透過的サインイン処理。
     * インジケータ付きまたはインジケータなしで透過的にトークンの取得を行う。
     * @param type 0:インジケータ付き / 1:インジケータなし
     */
    public void signinTransparent(int type) {
        CompanionUtilLogUtil.i(TAG, "signinTransparent call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        CompanionUtilStoreInitialInfo initialInfo = CompanionUtilStoreInitialInfo.getInstance();
        if (!initialInfo.hasInitialData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", 2);
        }
        Intent in = new Intent(mHostActivity, CompanionUtilDummyActivity.class);
        in.putExtra(KEY_REQUEST_CODE, REQUEST_SIGNIN_TRANSPARENT);
        in.putExtra(KEY_RESULT_CODE, -1);
        // The type is passed unchecked under the extra "type"; the TYPE_SIGNIN_TRANSPARENT_
        // constants define 0 and 1.
        in.putExtra("type", type);
        in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mHostActivity.startActivityForResult(in, REQUEST_SIGNIN_TRANSPARENT + mOffset);
        
    }
    

    /**
     * 別ユーザでサインイン処理。
     */
    public void signinAsAnotherUser() {
        CompanionUtilLogUtil.i(TAG, "signinAsAnotherUser call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        CompanionUtilStoreInitialInfo initialInfo = CompanionUtilStoreInitialInfo.getInstance();
        if (!initialInfo.hasInitialData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", 2);
        }
        Intent in = new Intent(mHostActivity, CompanionUtilDummyActivity.class);
        in.putExtra(KEY_REQUEST_CODE, REQUEST_SIGNIN_AS_ANOTHER_USER);
        in.putExtra(KEY_RESULT_CODE, -1);
        in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mHostActivity.startActivityForResult(in, REQUEST_SIGNIN_AS_ANOTHER_USER + mOffset);
    }

    /**
     * サインイン状態確認
     */
    public boolean isSignin() {
        CompanionUtilLogUtil.i(TAG, "signin call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        CompanionUtilStoreToken tokenStore = CompanionUtilStoreToken.getInstance();
        // Sign-in state means only that the shared token store holds an access token. The binding
        // is checked first all the same.
        if (tokenStore.hasAccessToken()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * オンラインID取得
     */
    public String getOnlineId() {
        CompanionUtilLogUtil.i(TAG, "getOnlineId call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        CompanionUtilStoreToken tokenStore = CompanionUtilStoreToken.getInstance();
        // The online id is read from the account store only when a token exists; otherwise
        // CompanionUtilNotSigninException is thrown.
        if (tokenStore.hasAccessToken()) {
            CompanionUtilStoreAccount account = CompanionUtilStoreAccount.getInstance();
            return account.getOnlineId();
        } else {
            throw new CompanionUtilNotSigninException("not exist access token");
        }
    }

    /**
     * アクセストークン取得
     */
    public String getAccessToken() {
        CompanionUtilLogUtil.i(TAG, "getAccessToken call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        CompanionUtilStoreToken tokenStore = CompanionUtilStoreToken.getInstance();
        if (tokenStore.hasAccessToken()) {
            return tokenStore.getAccessToken();
        } else {
            throw new CompanionUtilNotSigninException("not exist access token");
        }
    }
    
    /**
     * Web API実行
     *
     * @param group URL取得用グループ名称
     * @param client Apache HttpClientインスタンス
     * @param request Apache HttpRequestBase派生リクエスト
     * @param handler Apache ResponseHandler派生レスポンスハンドラ
     * @return Web APIの種類に応じたApache ResponseHandler派生オブジェクトのレスポンスコンテンツ
     */
    public <T> T psnWebApiSendRequest(String group, HttpClient client, final HttpRequestBase request, ResponseHandler<T> handler)
        throws 
        CompanionUtilWebApiException, 
        ClientProtocolException, 
        IOException, 
        URISyntaxException 
        {
        CompanionUtilLogUtil.i(TAG, "psnWebApiSendRequest call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        CompanionUtilStoreToken tokenStore = CompanionUtilStoreToken.getInstance();
        if (!tokenStore.hasAccessToken()) {
            throw new CompanionUtilNotSigninException("not exist access token");
        }

        // Stays null, and is returned as null, when the base URL lookup returns null; in that case
        // the request is never executed.
        T ret = null;
        // A separate GET is created for the base URL lookup so that it is tracked in mRequestArray
        // and can be aborted just like the main request.
        HttpGet beforeGet = new HttpGet();
        try {
            // Both requests are registered under the list lock before any network work, so
            // psnWebApiCancelRequest can abort either the lookup or the main call.
            synchronized(mRequestArray) {
                mRequestArray.add(beforeGet);
                mRequestArray.add(request);
            }
            // The caller's URI is taken as a path relative to the group's base URL. It is
            // rewritten to base + "/" + path and restored in the finally block, so the request
            // object returns to its original URI. For example, a base of X and a path of users/me
            // gives X/users/me.
            String befUrl = request.getURI().toString();
            
            // キャッシュから取得を試みる
            CompanionUtilStoreBaseUrl storeBaseUrl = CompanionUtilStoreBaseUrl.getInstance();
            String baseUrlCache = storeBaseUrl.getCache(group);
            // The cache is kept per group. On a miss the base URL is fetched with the current
            // access token using the caller's client, and the result is stored in the cache for
            // later calls.
            if (baseUrlCache != null) {
                request.setURI(new URI(baseUrlCache + "/" + befUrl));
            } else {
                // URL取得
                CompanionUtilNpConfig npConfig = new CompanionUtilNpConfig();
                CompanionUtilBaseUrlClient baseUrlClient = 
                    new CompanionUtilBaseUrlClient(npConfig.getNpName(mHostActivity));
                CompanionUtilBaseUrl baseUrl = baseUrlClient.getBaseUrl(client, beforeGet, tokenStore.getAccessToken(), group);
                if (baseUrl == null) {
                    return null;
                }
                request.setURI(new URI(baseUrl.url + "/" + befUrl));
                storeBaseUrl.setCache(group, baseUrl.url);
            }
            
            // The header is built from the token present at this moment. It is removed in the
            // finally block, so reusing the same request does not pile up Authorization headers.
            Header headerAdd = new BasicHeader("Authorization", "Bearer " + tokenStore.getAccessToken());
            try {
                request.addHeader(headerAdd);
    
                ret = client.execute(request, handler);
            } finally {
                request.removeHeader(headerAdd);
                // The original URI is restored even when execute throws; building this URI can
                // itself throw URISyntaxException.
                request.setURI(new URI(befUrl));
            }
        } finally {
            // Removal runs whatever the outcome, including the early null return, so the list
            // holds only requests still in flight.
            synchronized(mRequestArray) {
                mRequestArray.remove(beforeGet);
                mRequestArray.remove(request);
            }
        }
        
        return ret;
    }
    
    /**
     * 全てのPSN Web APIリクエストをキャンセルする。
     */
    public void psnWebApiCancelRequest() {
        // Takes the same lock used to add and remove requests, so the list cannot change during
        // the loop. Every registered request that is not yet aborted is aborted, including those
        // from other threads' calls.
        synchronized(mRequestArray) {
            for (HttpRequestBase item : mRequestArray) {
                if (!item.isAborted()) {
                    item.abort();
                }
            }
        }
    }

    
    /**
     * discovery開始
     * 
     * @param titleIdList NPTitleIDリスト
     */
    public void startDiscovery(ArrayList<String> titleIdList) {
        CompanionUtilLogUtil.i(TAG, "startDiscovery call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        CompanionUtilStoreInitialInfo initialInfo = CompanionUtilStoreInitialInfo.getInstance();
        if (!initialInfo.hasInitialData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", 2);
        }

        // Asks the service whether discovery is running and treats any "true" in the first reply
        // element as already running, which throws with code 1.
        String[] result = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY, null);
        // discoveryが既に実行中か確認
        if (result[0].contains("true")) {
            throw new CompanionUtilDiscoveryException("already running.", 1);
        }
        
        // The title id list is passed on without the size check that connectAndStartGame applies.
        // Discovery results arrive later through the callback as NOTIFY_DISCOVERY messages
        // carrying the payload.
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY, titleIdList);
    }

    /**
     * discovery停止
     */
    public void cancelDiscovery() {
        CompanionUtilLogUtil.i(TAG, "cancelDiscovery call");
        if (mSessionServiceIf == null) {
            throw new CompanionUtilException("not exist bind service");
        }
        CompanionUtilStoreInitialInfo initialInfo = CompanionUtilStoreInitialInfo.getInstance();
        if (!initialInfo.hasInitialData()) {
            throw new CompanionUtilInitialInfoException("not set initial data", 2);
        }
        // Cancelling also requires the binding and the initial info, and it sends the command with
        // no payload.
        mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY, null);
    }

    /**
     * 結果取得処理。
     * @param requestCode リクエストコード
     * @param resultCode リザルトコード
     * @param data 結果付属データ
     * @return 結果からの取得データ
     */
    public Object getResult(int requestCode, int resultCode, Intent data) {
        CompanionUtilLogUtil.i(TAG, "getResult requestCode[" + requestCode + "]");
        Object ret;
        // Removes the offset added when the activity was started; for example, with offset 0x1000,
        // a requestCode of 0x1100 selects REQUEST_CONNECT_AND_START_GAME.
        switch(requestCode - mOffset) {
        case REQUEST_CONNECT_AND_START_GAME:
            if (data != null) {
                // The result object is read from the extra "ServerData". When no data Intent is
                // returned, a placeholder is built with "unkown" strings and 100.
                ret = (CompanionUtilServerData)data.getExtras().getSerializable("ServerData");
            } else {
                ret = new CompanionUtilServerData("unkown", "unkown", "unkown", 100);
            }
            break;
        case REQUEST_SIGNIN:
        // The three sign-in variants share one result type, read from "SigninData". Without data,
        // the fallback is an empty result with its error set to 100.
        case REQUEST_SIGNIN_AS_ANOTHER_USER:
        case REQUEST_SIGNIN_TRANSPARENT:
            if (data != null) {
                ret = (CompanionUtilSigninData)data.getExtras().getSerializable("SigninData");
            } else {
                CompanionUtilSigninData tmp = new CompanionUtilSigninData();
                tmp.setError(100);
                ret = tmp;
            }
            break;
        case REQUEST_OPEN_REMOTE_OSK:
            if (data != null) {
                ret = (CompanionUtilRemoteOskData)data.getExtras().getSerializable("RemoteOskData");
            } else {
                CompanionUtilRemoteOskData tmp = new CompanionUtilRemoteOskData();
                tmp.setError(100);
                ret = tmp;
            }
            break;
        default:
            // Bind, unbind, disconnect and any unknown code land here, and the result code is
            // returned as an Integer capped at 100: -1 stays -1, 2 stays 2, and 250 becomes 100.
            if (resultCode > 100) {
                ret = 100;
            } else {
                ret = resultCode;
            }
            break;
        }
        return ret;
    }
    
}
