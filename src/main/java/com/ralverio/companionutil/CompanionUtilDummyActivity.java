/*
 * Acts as an invisible launcher that reads a request code from its starting Intent and, depending
 * on that code, finishes at once, hands off to a sign-in screen, or binds the session service to
 * run a connect-and-start-game flow. In that flow, onServiceConnected picks sign-in, discovery or
 * start-game. Each is launched with startActivityForResult under a COMMAND_ code, and
 * onActivityResult chains the next screen from each result. mServerData is the shared result: each
 * branch fills its error and detail fields, and setResultAndFinish returns it under the
 * "ServerData" extra. Results that arrive before the service is bound are held in mActivityResult
 * and replayed once it connects.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;

import java.util.concurrent.ConcurrentHashMap;

/**
 * CompanionUtilDummy用Activityです。
 */
public class CompanionUtilDummyActivity extends Activity implements ICompanionUtilSessionServiceCallback {

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to tell which
	 * child screen has returned.
	 */
	private static final int COMMAND_DISCOVERY = 2;
	private static final int COMMAND_SIGNIN = 1;
	private static final int COMMAND_CONNECT = 3;
	private static final int COMMAND_START_GAME = 4;

	private static final String TAG = CompanionUtilDummyActivity.class.getSimpleName();
	
	/**
	 * Set in onServiceConnected and cleared in onDestroy or onServiceDisconnected; while it is
	 * null, onActivityResult defers its work instead of acting.
	 */
	private ICompanionUtilSessionService mSessionServiceIf = null;
	/**
	 * Result being built for the caller. It is replaced by the discovery result, the session-alive
	 * reply or a blank error object, and read by setResultAndFinish, which needs it non-null
	 * because it logs its name.
	 */
	private CompanionUtilServerData mServerData = null;
	
	/**
	 * Snapshot of one onActivityResult call, kept so the call can be replayed once the service
	 * connects.
	 */
	private class ActivityResult{
		int requestCode;
		int resultCode;
		Intent data;
		ActivityResult(int requestCode, int resultCode, Intent data){
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}
	}
	/**
	 * Holds at most one pending result; a second deferred result overwrites the first.
	 */
	ActivityResult mActivityResult = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CompanionUtilLogUtil.d(TAG, "onCreate start");
		
		// A null bundle marks a fresh launch, where the request code chooses the action; a
		// recreated activity takes the else branch.
		if(savedInstanceState == null){
			//IntentからrequestCode/resultCodeを取得します。
			int requestCode = getIntent().getIntExtra(CompanionUtilManager.KEY_REQUEST_CODE, 0);
			int resultCode = getIntent().getIntExtra(CompanionUtilManager.KEY_RESULT_CODE, 0);
			switch(requestCode){
			case CompanionUtilManager.REQUEST_CONNECT_AND_START_GAME:
				// Connect-and-start needs a connected Wi-Fi network, or an emulator build. Without
				// one, the dialog ends the activity with a network error result and the service is
				// never bound.
				if(isWifiConnected() == false){
					showConnectAndStartGameNetworkErrorDialog();
					break;
				}
				Intent intent = new Intent(this, CompanionUtilSessionService.class);
				// BIND_AUTO_CREATE creates the service if needed; the flow continues in
				// onServiceConnected, not here.
				bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
				break;
			case CompanionUtilManager.REQUEST_DISCONNECT:
			case CompanionUtilManager.REQUEST_BIND_SERVICE:
			case CompanionUtilManager.REQUEST_UNBIND_SERVICE:
				// These requests need no screen: the incoming result code is echoed back, and
				// overridePendingTransition(0,0) after finish suppresses the closing animation.
				this.setResult(resultCode);
				this.finish();
				this.overridePendingTransition(0,0);
				break;
			case CompanionUtilManager.REQUEST_SIGNIN:
			case CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER:
			{
				// Sign-in only needs some active network, unlike connect-and-start, which needs
				// Wi-Fi.
				if(isNetworkConnected(this) == false){
					showSigninNetworkErrorDialog();
					break;
				}
				Intent signinIntent = new Intent(this, CompanionUtilSigninActivity.class);
				// FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target on to the
				// sign-in screen, so its result reaches the original requester even though this
				// activity finishes at once. This is why startActivity is used rather than
				// startActivityForResult.
				signinIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				signinIntent.putExtra(CompanionUtilManager.KEY_REQUEST_CODE, requestCode);
				startActivity(signinIntent);
				this.finish();
				break;
			}
			case CompanionUtilManager.REQUEST_SIGNIN_TRANSPARENT:
			{
				if(isNetworkConnected(this) == false){
					showSigninNetworkErrorDialog();
					break;
				}
				Intent matchingIntent = new Intent(this, CompanionUtilSigninTransparentActivity.class);
				matchingIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				matchingIntent.putExtra(CompanionUtilManager.KEY_REQUEST_CODE, requestCode);
				// Passes the caller's "type" extra through, defaulting to the indicator type when
				// it is absent.
				matchingIntent.putExtra("type",
						getIntent().getIntExtra("type", CompanionUtilManager.TYPE_SIGNIN_TRANSPARENT_INDICATOR));
				startActivity(matchingIntent);
				this.finish();
				break;
			}
			// Any code matching no case starts nothing and leaves this activity open.
			default:
				break;
			}
		}else{
			//再生成時はサービスへの再バインドのみ行います。
			int requestCode = getIntent().getIntExtra(CompanionUtilManager.KEY_REQUEST_CODE, 0);
			switch(requestCode){
			case CompanionUtilManager.REQUEST_CONNECT_AND_START_GAME:
				Intent intent = new Intent(this, CompanionUtilSessionService.class);
				bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
				break;
			default:
				break;
			}
		}
		
	}
	
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of BACK is consumed; the key-up and all other events go to the default
        // dispatch.
        boolean result = false;
    	
        //BACKキーの押下を消費する。
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
        	event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            /* BackKeyキャンセル */
    		CompanionUtilLogUtil.d(TAG, "dispatchKeyEvent KEYCODE_BACK canceled");
            result = true;
        }else{
        	result = super.dispatchKeyEvent(event);
        }
        return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		CompanionUtilLogUtil.d(TAG, "onResume()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		CompanionUtilLogUtil.d(TAG, "onDestroy()");

		// Unregisters the callback before unbinding; the null check skips both when binding never
		// completed or the service has already disconnected.
		if(mSessionServiceIf != null){
			mSessionServiceIf.unregisterCallback(this);
			unbindService(mConnection);
			mSessionServiceIf = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		CompanionUtilLogUtil.d(TAG, "onActivityResult requestCode["+requestCode+"],resultCode["+resultCode+"]");
		
		if(mSessionServiceIf == null){
			//サービス未接続の場合は結果を保持し、接続後に処理します。
			mActivityResult = new ActivityResult(requestCode, resultCode, data);
		}else{
			// Clearing the held result first stops a later reconnect from replaying it a second
			// time.
			mActivityResult = null;
			switch(requestCode){
			// Sign-in success moves on to the session-alive check; any other result finishes with
			// an error ServerData.
			case COMMAND_SIGNIN:
				if(resultCode == Activity.RESULT_OK){
					doConnectAndStartGame();
				}else{
					//接続失敗だった場合は、ERRORとしてServerDataを作成し返す。
					mServerData = new CompanionUtilServerData("","","",0);
					CompanionUtilSigninData signinData = null;
					if(data != null){
						Bundle bundle = data.getExtras(); 
						if(bundle != null){
							// Sign-in's own error codes take priority. Without them the raw
							// resultCode becomes the error, so RESULT_CANCELED gives error 0.
							signinData = (CompanionUtilSigninData) bundle.getSerializable("SigninData");
						}
					}
					if(signinData != null){
						mServerData.setError(signinData.getError());
						mServerData.setDetailError(signinData.getDetailError());
					}else{
						mServerData.setError(resultCode);
						mServerData.setDetailError(0);
					}
					setResultAndFinish();
				}
				break;
			case COMMAND_DISCOVERY:
				// On success, the chosen server is handed to the session service, then the
				// connecting screen logs in and reports back under COMMAND_CONNECT.
				if(isDiscoverySuccess(data) == true){
					ConcurrentHashMap<String,Object> dataMap = new ConcurrentHashMap<String,Object>();
					dataMap.put("ServerData",mServerData);
					mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SET_SERVERDATA, dataMap);
					
					Intent intent = new Intent(this, CompanionUtilConnectingActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);	//画面遷移アニメーションをなくす
					intent.putExtra(CompanionUtilConnectingActivity.KEY_START_MODE, CompanionUtilConnectingActivity.MODE_LOGIN);
					startActivityForResult(intent, COMMAND_CONNECT);
				}else{
					//接続失敗だった場合は、ERRORとしてServerDataを作成し返す。
					mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_STOP_DISCOVERY, null);
					setResultAndFinish();
				}
				break;
			case COMMAND_CONNECT:
				// Guards the case where neither discovery nor the session-alive check has set
				// mServerData.
				if(mServerData == null){
					//接続失敗だった場合は、ERRORとしてServerDataを作成し返す。
					mServerData = new CompanionUtilServerData("","","",0);
				}
				// Result mapping: RESULT_OK gives error -1, the success value isDiscoverySuccess
				// also tests. Code 3 copies the detail code from the extras, 101 clears the error
				// and reopens discovery, and anything else returns error 0.
				if(resultCode == Activity.RESULT_OK){
					//ServerData.errorの処理
					if(data != null){
						Bundle bundle = data.getExtras(); 
						if(bundle != null){
							
							//ConnectingActivityからdataに入れてきた入力を反映する
							String runningAppName = bundle.getString(CompanionUtilConnectingActivity.KEY_RUNNING_APP_NAME,
								null);
							// With a null default, an absent key stores null over any earlier
							// value.
							mServerData.setRunningAppName(runningAppName);
							String npTitleId = bundle.getString(CompanionUtilConnectingActivity.KEY_CONNECTABLE_NP_TITLE_ID,
								null);
							mServerData.setConnectableGameNpTitleId(npTitleId);
						}
					}
					mServerData.setError(-1);
					mServerData.setDetailError(0);
					setResultAndFinish();
				}else if(resultCode == 3){
					//ServerData.errorの処理
					CompanionUtilLogUtil.d(TAG, "onActivityResult ERROR_SESSION_FAILED");
					mServerData.setError(resultCode);
					mServerData.setDetailError(data.getExtras().getInt(CompanionUtilConnectingActivity.KEY_ERROR_DETAIL));
					setResultAndFinish();
				}else if(resultCode == 101){
					mServerData.setError(0);
					mServerData.setDetailError(0);
					CompanionUtilLogUtil.d(TAG, "onActivityResult RESULT_RETRY_DISCOVERY");
					//再度DiscoveryActivityを出す
					Intent intent = new Intent(this, CompanionUtilDiscoveryActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);	//画面遷移アニメーションをなくす
					startActivityForResult(intent, COMMAND_DISCOVERY);
				}else{
					//接続失敗だった場合は、ERRORとしてServerDataを作成し返す。
					mServerData.setError(0);
					mServerData.setDetailError(0);
					setResultAndFinish();
				}
				break;
			// Same handling as COMMAND_CONNECT, for the start-game screen launched when a session
			// was already alive.
			case COMMAND_START_GAME:
				if(mServerData == null){
					//接続失敗だった場合は、ERRORとしてServerDataを作成し返す。
					mServerData = new CompanionUtilServerData("","","",0);
				}
				if(resultCode == Activity.RESULT_OK){
					//ServerData.errorの処理
					if(data != null){
						Bundle bundle = data.getExtras(); 
						if(bundle != null){
							
							//ConnectingActivityからdataに入れてきた入力を反映する
							String runningAppName = bundle.getString(CompanionUtilConnectingActivity.KEY_RUNNING_APP_NAME,
								null);
							mServerData.setRunningAppName(runningAppName);
							String npTitleId = bundle.getString(CompanionUtilConnectingActivity.KEY_CONNECTABLE_NP_TITLE_ID,
								null);
							mServerData.setConnectableGameNpTitleId(npTitleId);
						}
					}
					mServerData.setError(-1);
					mServerData.setDetailError(0);
					setResultAndFinish();
				}else if(resultCode == 3){
					//ServerData.errorの処理
					CompanionUtilLogUtil.d(TAG, "onActivityResult ERROR_SESSION_FAILED");
					mServerData.setError(resultCode);
					mServerData.setDetailError(data.getExtras().getInt(CompanionUtilConnectingActivity.KEY_ERROR_DETAIL));
					setResultAndFinish();
				}else if(resultCode == 101){
					mServerData.setError(0);
					mServerData.setDetailError(0);
					CompanionUtilLogUtil.d(TAG, "onActivityResult RESULT_RETRY_DISCOVERY");
					//再度DiscoveryActivityを出す
					Intent intent = new Intent(this, CompanionUtilDiscoveryActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);	//画面遷移アニメーションをなくす
					startActivityForResult(intent, COMMAND_DISCOVERY);
				}else{
					//接続失敗だった場合は、ERRORとしてServerDataを作成し返す。
					mServerData.setError(0);
					mServerData.setDetailError(0);
					setResultAndFinish();
				}
				break;
			default:
				CompanionUtilLogUtil.e(TAG, "onActivityResult default");
				break;
			}
		}
	}

	/**
	 * Always reports RESULT_OK; success or failure is read from the ServerData error field, for
	 * example -1 after a successful connect.
	 */
	private void setResultAndFinish(){
		Intent intent = new Intent();
	    intent.putExtra("ServerData", mServerData);
	    setResult(Activity.RESULT_OK, intent);
	    CompanionUtilLogUtil.d(TAG, "setResult ServerData["+mServerData.getName()+"]");
	    finish();		
	}

	/**
	 * Unlike setResultAndFinish, this uses result code 3 and fills only the error fields. The flag
	 * picks a ServerData or a SigninData extra, matching the key each flow returns elsewhere in
	 * this class.
	 */
	private void setNoNetworkResultAndFinish(boolean isConnectAndStartGame){
		//ネットワーク未接続の場合は、ERRORとして結果データを作成し返す。
		if(isConnectAndStartGame){
			Intent intent = new Intent();
			CompanionUtilServerData serverData = new CompanionUtilServerData("","","",0);
		    serverData.setError(3);
		    serverData.setDetailError(-2131228671);
		    intent.putExtra("ServerData", serverData);
		    setResult(3, intent);
		    finish();		
		}else{
			Intent intent = new Intent();
			CompanionUtilSigninData signinData = new CompanionUtilSigninData();
		    signinData.setError(3);
		    signinData.setDetailError(-2131228671);
		    intent.putExtra("SigninData", signinData);
		    setResult(3, intent);
		    finish();					
		}
	}

	static boolean isEmulator(){
		// Matches emulator product names by substring or prefix; isWifiConnected treats a match as
		// connected.
		return Build.PRODUCT.contains("google_sdk") || Build.PRODUCT.startsWith("sdk");
	}
	
	/**
	 * Stores the discovery ServerData in mServerData as a side effect; success needs error -1 and
	 * a bound service. A null intent, missing extras or a missing entry throws, and the catch
	 * turns that into a blank ServerData with error 0 and a false result.
	 */
	private boolean isDiscoverySuccess(Intent data){
		boolean isDiscoverySucces = false;
		try{
			this.mServerData = (CompanionUtilServerData) data.getExtras().getSerializable("ServerData");
			CompanionUtilLogUtil.v(TAG, "getResult="+this.mServerData.getName());
			CompanionUtilLogUtil.v(TAG, "getResult="+this.mServerData.getIpAddress());
			CompanionUtilLogUtil.v(TAG, "getResult="+this.mServerData.getPort());
			
			//discoveryActivityの結果がエラーでなく、サービスに接続済みであれば成功とする。
			if(this.mServerData.getError() == -1
				&& this.mSessionServiceIf != null)
			{
				isDiscoverySucces = true;
		    }else{
		    	isDiscoverySucces = false;
		    }
		}catch(Exception ex){
			//例外時は成功扱いにできないのでServerDataを作成して返します。
			this.mServerData = new CompanionUtilServerData("","","",0);
		    this.mServerData.setError(0);
		    this.mServerData.setDetailError(0);
		}
		
	    return isDiscoverySucces;
	}

	private void doConnectAndStartGame()
	{
		//接続状態を取得する
		String[] returnAry = mSessionServiceIf.serviceCommand(CompanionUtilSessionService.SERVICE_COMMAND_SESSION_ALIVE, null);
		CompanionUtilStringArray result = new CompanionUtilStringArray(returnAry);
		if(result.isEmpty() == false){
			//既に接続済みの場合は接続処理をスキップする
			this.mServerData = result.getServerData();
			CompanionUtilLogUtil.v(TAG, "Already Connect");
			CompanionUtilLogUtil.v(TAG, "guid = "+  this.mServerData.getGuid());
			CompanionUtilLogUtil.v(TAG, "addr = "+  this.mServerData.getName());
			CompanionUtilLogUtil.v(TAG, "name = "+  this.mServerData.getIpAddress());
			CompanionUtilLogUtil.v(TAG, "port = "+  this.mServerData.getPort());
			CompanionUtilLogUtil.v(TAG, "status = "+ this.mServerData.getStatus());

			Intent intent = new Intent(this, CompanionUtilConnectingActivity.class);
			intent.putExtra(CompanionUtilConnectingActivity.KEY_START_MODE, CompanionUtilConnectingActivity.MODE_START_GAME);
			// Skips discovery and login: the connecting screen opens in start-game mode and
			// reports under COMMAND_START_GAME.
			this.startActivityForResult(intent, COMMAND_START_GAME);
		}else{
			//未接続の場合はDiscoveryを実施
			CompanionUtilLogUtil.d(TAG, "startActivity(Discovery)");
			Intent intent = new Intent(this,CompanionUtilDiscoveryActivity.class);
			this.startActivityForResult(intent, COMMAND_DISCOVERY);
		}
	}

	@Override
	public void onResultReady(int command, Object result) {
		CompanionUtilLogUtil.d(TAG, "onResultReady recv["+command+"]");
	}

	/*
	 * サービスとのBind用
	 */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	CompanionUtilLogUtil.d(TAG, "onServiceConnected()");
        	// Registering here gives onDestroy and onServiceDisconnected a callback to unregister.
        	mSessionServiceIf = ((CompanionUtilSessionService.SessionServiceBinder)service).getService();
        	mSessionServiceIf.registerCallback(CompanionUtilDummyActivity.this);
        	
        	// A result that arrived before binding is replayed now. Otherwise a stored access
        	// token skips sign-in, and without a token sign-in starts only if a network is up.
        	if(mActivityResult != null){
        		//保持していた結果を処理する
        		onActivityResult(mActivityResult.requestCode, mActivityResult.resultCode, mActivityResult.data);
        	}else{
				CompanionUtilStoreToken store = CompanionUtilStoreToken.getInstance();
				if(store.hasAccessToken()){
					doConnectAndStartGame();
				}else if (isNetworkConnected(CompanionUtilDummyActivity.this) == true) {
					Intent intent = new Intent(CompanionUtilDummyActivity.this, CompanionUtilSigninActivity.class);
					startActivityForResult(intent, COMMAND_SIGNIN);
				}else{
					showConnectAndStartGameNetworkErrorDialog();
				}
        	}
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
        	CompanionUtilLogUtil.d(TAG, "onServiceDisconnected");
    		// Dropping the reference makes later activity results wait in mActivityResult again
    		// until a reconnect.
    		if(mSessionServiceIf != null){
    			mSessionServiceIf.unregisterCallback(CompanionUtilDummyActivity.this);
    			mSessionServiceIf = null;
    		}
        }
    };

	/**
	 * True only when an active network exists and reports connected; no active network gives
	 * false.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm;
		NetworkInfo ni;

		cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		ni = cm.getActiveNetworkInfo();
		return ((ni != null) && ni.isConnected());
	}

	private boolean isWifiConnected()
	{
		ConnectivityManager cm;
		NetworkInfo ni;

		cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		ni = cm.getActiveNetworkInfo();
		// Needs the active network to be a connected Wi-Fi network, or an emulator build
		// regardless of network state.
		return (((ni != null) && (ni.getType() == ConnectivityManager.TYPE_WIFI) && ni.isConnected()) || isEmulator() == true);
	}

	/**
	 * Both OK and cancel finish the activity with the SigninData error result, so closing the
	 * dialog always ends this activity.
	 */
	private void showSigninNetworkErrorDialog(){
		String errString = this.getResources().getString(R.string.com_ralverio_companionutil_msg_error_network_connection);
		
		CompanionUtilAlertDialog alertDialog = new CompanionUtilAlertDialog(this);
		alertDialog.setMessage(errString);
		alertDialog.setPositiveButton(
				this.getResources().getString(R.string.com_ralverio_companionutil_msg_ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setNoNetworkResultAndFinish(false);
					}
				});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setNoNetworkResultAndFinish(false);
			}
		});
		alertDialog.show();
	}
	
	/**
	 * Same as the sign-in dialog, but returns the ServerData form of the network error.
	 */
	private void showConnectAndStartGameNetworkErrorDialog(){
		String errString = this.getResources().getString(R.string.com_ralverio_companionutil_msg_error_network_connection);
		
		CompanionUtilAlertDialog alertDialog = new CompanionUtilAlertDialog(this);
		alertDialog.setMessage(errString);
		alertDialog.setPositiveButton(
				this.getResources().getString(R.string.com_ralverio_companionutil_msg_ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setNoNetworkResultAndFinish(true);
					}
				});
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setNoNetworkResultAndFinish(true);
			}
		});
		alertDialog.show();
	}

}
