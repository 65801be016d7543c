/*
 * Shows the devices found by the session service and returns the chosen one to the calling
 * activity. onCreate binds the service. Once it is connected, and only on a connected Wi-Fi
 * network or an emulator, the activity registers itself as the callback and starts discovery. Add,
 * delete and change results come in through onResultReady and are posted to a handler that updates
 * the list adapter. A pick, a cancel or the network error dialog each end the activity with a
 * ServerData extra whose error fields tell them apart.
 */
package com.ralverio.companionutil;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CompanionUtilDiscoveryActivity extends ListActivity implements ICompanionUtilSessionServiceCallback {
    /**
     * ログに使用するタグ
     */
    private static final String TAG = CompanionUtilDiscoveryActivity.class.getSimpleName();

    /**
     * Null until the service connects and again after unbinding; every use checks for null first.
     */
    private ICompanionUtilSessionService mSessionServiceIf = null;

    private static final int MSG_ADD_SERVER = 0;
    private static final int MSG_DELETE_SERVER = 1;
    private static final int MSG_CHANGE_SERVER = 2;


    private CompanionUtilDiscoveryHandler handler;
    private ArrayList<CompanionUtilServerData> mList = null;
    private CompanionUtilServerListAdapter mAdapter = null;
    /**
     * Set once a device is chosen, by tap or automatically. onPause then leaves discovery running
     * instead of stopping it.
     */
    private boolean mIsClickListener = false;

    /** キャンセルボタンの参照 */
    private Button mButtonCancel;

    private ServiceConnection mConnection = new ServiceConnection() {
        /**
         * サービスに接続した時に呼び出される
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Without Wi-Fi, discovery is not started and the error dialog is shown, while the
            // service stays bound.
            if (isNetworkConnected(CompanionUtilDiscoveryActivity.this)) {
                CompanionUtilLogUtil.d(TAG, "onServiceConnected");

                // インタフェースの取得
                mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder) service)
                        .getService();

                // コールバックの登録
                mSessionServiceIf.registerCallback(CompanionUtilDiscoveryActivity.this);

                // サーバーサーチの開始命令
                String[] ret = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_DISCOVERY, null);

                // A null reply is treated as success. A first item equal to false means discovery
                // did not start; the callback is removed before the dialog, so no results arrive
                // behind it.
                if (ret != null) {
                    if (ret[0].equals("false") == true) {
                        // 一度、callbackを取り消す
                        mSessionServiceIf.unregisterCallback(CompanionUtilDiscoveryActivity.this);
                        showNetworkErrorDialog();
                    }
                }
            } else {
                showNetworkErrorDialog();
            }
        }

        /**
         * サービスが切断された時に呼び出される
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
            // Cleared so later lifecycle methods neither send commands to nor unbind the lost
            // service.
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(CompanionUtilDiscoveryActivity.this);
                mSessionServiceIf = null;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = new Intent(this, CompanionUtilSessionService.class);
        // The connection arrives later through mConnection, so mSessionServiceIf is still null in
        // the rest of onCreate.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // Created on the main thread, so its messages, and the adapter updates they make, run
        // there.
        handler = new CompanionUtilDiscoveryHandler(this);


        // Must come before setContentView, which updateView calls next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Created only here; updateView passes this same list to each new adapter.
        mList = new ArrayList<CompanionUtilServerData>();
        updateView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        CompanionUtilLogUtil.d(TAG, "onConfigurationChanged");

        updateView();
    }

    /**
     * Called from onCreate and on every configuration change. It inflates the layout again, builds
     * a new adapter over mList and reattaches the cancel listener.
     */
    private void updateView() {

        setContentView(R.layout.com_ralverio_companionutil_layout_activity_discovery);

        mAdapter = new CompanionUtilServerListAdapter(this,
                R.layout.com_ralverio_companionutil_layout_column, mList);
        setListAdapter(mAdapter);

        mButtonCancel = (Button) findViewById(R.id.com_ralverio_companionutil_id_discovery_cancel_button);
        mButtonCancel.setOnClickListener(new onButtonCancelClick());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unless a device was chosen, pausing stops discovery, and onResume starts it again.
        if (!mIsClickListener) {
            if (mSessionServiceIf != null) {
                // サーバーサーチの停止命令
                mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
            }
        }

        // When finishing, unbinding happens here. Clearing mSessionServiceIf keeps onDestroy from
        // unbinding a second time.
        if (isFinishing()) {
            // サービスとのインターフェースの切断
            if (mSessionServiceIf != null) {
                mSessionServiceIf.unregisterCallback(this);
                unbindService(mConnection);
                mSessionServiceIf = null;
            }
        }
     }

    @Override
    protected void onResume() {
        super.onResume();

        // When the service is not connected yet, onServiceConnected starts discovery instead.
        // Otherwise old entries are cleared before the search restarts.
        if (mSessionServiceIf != null) {
            // リストを空にしてサーチ開始
            mAdapter.clear();

            // サーバーサーチの再開命令
            mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_START_DISCOVERY, null);
        }
}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CompanionUtilLogUtil.d(TAG, "onDestroy");

        // サービスとのインターフェースの切断
        if (mSessionServiceIf != null) {
            mSessionServiceIf.unregisterCallback(this);
            unbindService(mConnection);
            mSessionServiceIf = null;
        }
    }

    @Override
    protected void onListItemClick(ListView parent, View view, int position, long id) {
        super.onListItemClick(parent, view, position, id);

        // A picked item is returned with error -1 and detail error 0. The handler uses the same
        // values when the connected device is picked automatically.
        CompanionUtilServerData item = (CompanionUtilServerData) parent.getItemAtPosition(position);
        item.setError(-1);
        item.setDetailError(0);

        CompanionUtilLogUtil.i(TAG,
                String.format("onListItemClick: %s", item.getName()));

        final Intent data_intent = new Intent();
        data_intent.putExtra("ServerData", item);
        setResult(RESULT_OK, data_intent);
        // Set before finish, so the onPause that follows leaves discovery running.
        mIsClickListener = true;
        finish();
    }

    /**
     * ネットワークへの接続状態を取得します
     *
     * @param context コンテキスト
     * @return true:接続中 false:未接続
     */
    public static boolean isNetworkConnected(Context context) {
        // Wi-Fi接続の状態を取得
        ConnectivityManager mgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when the active network is Wi-Fi and connected, or when running on an
        // emulator; any other connection type counts as not connected.
        NetworkInfo info = mgr.getActiveNetworkInfo();

        // Wi-Fi以外の場合は、エラー
        if ((info != null) && (info.getType() == ConnectivityManager.TYPE_WIFI)
            && (info.isConnected())) {
            return true;
        }

        if (CompanionUtilDummyActivity.isEmulator()) {
            return true;
        }
        return false;

    }

    /**
     * The OK button and cancelling the dialog both finish with result code 3 and an empty
     * ServerData whose error is 3 and whose detail error is the fixed value below.
     */
    private void showNetworkErrorDialog() {
        String errString = getResources().getString(
                R.string.com_ralverio_companionutil_msg_error_network_connection);

        com.ralverio.companionutil.CompanionUtilAlertDialog alertDialog = new com.ralverio.companionutil.CompanionUtilAlertDialog(
                CompanionUtilDiscoveryActivity.this);
        alertDialog.setMessage(errString);
        alertDialog.setPositiveButton(getResources().getString(
                R.string.com_ralverio_companionutil_msg_ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CompanionUtilServerData item = new CompanionUtilServerData("", "", "",
                                0);
                        item.setError(3);
                        item.setDetailError(-2131228671);

                        final Intent data_intent = new Intent();
                        data_intent.putExtra("ServerData", item);
                        setResult(3, data_intent);
                        finish();
                    }
                });

        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CompanionUtilServerData item = new CompanionUtilServerData("", "", "", 0);
                item.setError(3);
                item.setDetailError(-2131228671);

                final Intent data_intent = new Intent();
                data_intent.putExtra("ServerData", item);
                setResult(3, data_intent);
                finish();
            }
        });
        alertDialog.show();
    }

    // ----- ハンドラインターフェース ----- //
    @Override
    public void onResultReady(int requestCode, Object result) {
        // Add, delete and change results are handed to the handler, so the adapter is changed on
        // its thread. An account update finishes the activity without setting a result here, and
        // other codes are ignored.
        CompanionUtilLogUtil.i(TAG, "onResultReady recv[" + requestCode + "]");
        switch (requestCode) {
            case CompanionUtilSessionService.CALLBACK_RESULT_ADD_SERVER:
                handler.sendMessage(Message.obtain(handler, MSG_ADD_SERVER, result));
                break;
            case CompanionUtilSessionService.CALLBACK_RESULT_DELETE_SERVER:
                handler.sendMessage(Message.obtain(handler, MSG_DELETE_SERVER, result));
                break;
            case CompanionUtilSessionService.CALLBACK_RESULT_CHANGE_SERVER:
                handler.sendMessage(Message.obtain(handler, MSG_CHANGE_SERVER, result));
                break;
            case CompanionUtilSessionService.CALLBACK_RESULT_SIGNIN_ACCOUNT_UPDATED:
                finish();
                break;
        }
    }

    /**
     * Static and holding the activity through a WeakReference, so queued messages do not keep a
     * finished activity alive.
     */
    private static class CompanionUtilDiscoveryHandler extends Handler {
        private final WeakReference<CompanionUtilDiscoveryActivity>
            mActivity;

        public CompanionUtilDiscoveryHandler(CompanionUtilDiscoveryActivity activity) {
            mActivity = new WeakReference<CompanionUtilDiscoveryActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity has been collected are dropped.
            CompanionUtilDiscoveryActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                case MSG_ADD_SERVER:

                    CompanionUtilLogUtil.d(TAG + ":addServer",
                            ((CompanionUtilServerData) msg.obj).toString());

                    activity.mAdapter.add((CompanionUtilServerData) msg.obj);

                    // 接続済みデータと同じデータの場合は、結果を即返す
                    if (CompanionUtilConnectedDevice.get(activity).equals(
                        ((CompanionUtilServerData) msg.obj).getGuid())) {

                        CompanionUtilServerData item = (CompanionUtilServerData) msg.obj;
                        final Intent data_intent = new Intent();
                        item.setError(-1);
                        item.setDetailError(0);

                        data_intent.putExtra("ServerData", item);
                        activity.setResult(RESULT_OK, data_intent);
                        // 選択時と同じくサーチは続ける（待機中の機器の起動を見届けるため）
                        activity.mIsClickListener = true;
                        activity.finish();
                    }

                    break;
                case MSG_DELETE_SERVER:
                    // Removes the server object that came with the message from the adapter.
                    activity.mAdapter.remove((CompanionUtilServerData) msg.obj);
                    break;

                case MSG_CHANGE_SERVER:
                    // The message's object is not used; the rows are only redrawn, showing
                    // whatever the listed objects now hold.
                    activity.mAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * 「×」ボタン押下処理
     */
    class onButtonCancelClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Cancel returns RESULT_OK with an empty ServerData whose error is 0, unlike the -1 of
            // a picked device, and stops discovery before finishing.
            final CompanionUtilServerData sd = new CompanionUtilServerData("", "", "", 0);
            sd.setError(0);
            sd.setDetailError(0);

            CompanionUtilLogUtil.d(TAG,
                    String.format("onButtonCancelClick: %s", sd.getName()));

            final Intent data_intent = new Intent();
            data_intent.putExtra("ServerData", sd);
            setResult(RESULT_OK, data_intent);

            if (mSessionServiceIf != null) {
                // サーバーサーチの停止命令
                mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
            }
            finish();
        }
    }
}
