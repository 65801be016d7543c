/*
 * Holds the settings a caller supplies to initialise the library: client credentials, the target
 * server environment, two sign-in flags and an optional scope. Public setters let the caller fill
 * it in, and protected getters expose the values inside the package. clone gives a field-by-field
 * copy through Object.clone.
 */
package com.ralverio.companionutil;

/**
 * CompanionUtilライブラリの初期化に必要な情報を保持する為のデータ構造です。
 *
 */
public class CompanionUtilInitialInfo implements Cloneable {
	
	/**
	 * サーバ環境識別の為の定数です。{@link #setServer(int)}に使用できます。
	 */
	public static final int SERVER_ENVIRONMENT_PRODUCTION				= 0;
	/**
	 * Only PRODUCTION and DEVELOPMENT are public; the others are package-private, and
	 * getServerName treats only DEVELOPMENT specially.
	 */
	public static final int SERVER_ENVIRONMENT_DEVELOPMENT				= 1;
	static final int SERVER_ENVIRONMENT_INTERNAL_DEVELOPMENT	= 2;
	static final int SERVER_ENVIRONMENT_INTERNAL_DEVELOPMENT2	= 3;
	static final int SERVER_ENVIRONMENT_DEVELOPMENT2			= 4;
	

	/**
	 * コンテンツベンダーから渡された値を格納します。
	 */
	private String clientId;
	private String clientSecret;

	/**
	 * 接続先サーバの識別の為の変数です。
	 * {@link #setServer(int)}から値が設定されます。
	 */
	private int server;

	/**
	 * Both default to false and can be set only through the protected setters.
	 */
	private boolean signinType;
	private boolean signinBackground;
	private String scope;

	// スコープの最大文字数です。
	private static final int MAX_SCOPE_LENGTH = 256;

	
	/**
	 * コンストラクタです。
	 * 全フィールドに初期値を設定します。
	 */
	public CompanionUtilInitialInfo(){
		super();
		this.clientId = "";
		this.clientSecret = "";
		this.server = SERVER_ENVIRONMENT_PRODUCTION;
		this.signinType = false;
		this.signinBackground = false;
		this.scope = null;			// スコープ未設定を示します。
	}

	/**
	 * スコープを指定する際に渡されたパラメータが、妥当であるかをチェックしてから保持します。
	 * scopeがnullの場合かscopeの文字数が制限を超えている場合は例外を返却します。
	 *
	 * @param scope スコープを設定してください。
	 */
	public void addScope(String scope){
		// Keeps a single scope, so each call replaces the previous one rather than adding to it.
		// An empty string passes; a length of 256 is accepted and 257 is rejected.
		if (scope == null){
			throw new IllegalArgumentException("scope is invalid.");
		}
		if (scope.length() > MAX_SCOPE_LENGTH){
			throw new IllegalArgumentException("scope is too long.");
		}
		this.scope = scope;
	}

	@Override
	public CompanionUtilInitialInfo clone() {
		CompanionUtilInitialInfo info = null;
		try {
			info = (CompanionUtilInitialInfo)super.clone();
		} catch (CloneNotSupportedException e) {
			CompanionUtilLog.e("CompanionUtilInitialInfo.clone() " + e.getClass());			
		}
		
	return info;
	}

	protected String getClientId() {
		return this.clientId;
	}

	protected String getClientSecret() {
		return this.clientSecret;
	}

	protected String getScope() {
		return this.scope;
	}

	protected int getServer() {
		return this.server;
	}

	/**
	 * 内部のサーバー接続情報を返します。内部利用のみ。
	 * 
	 * @return serverName
	 */
	protected String getServerName() {
		String Name;
		// Every server value other than DEVELOPMENT, including out-of-range numbers, falls to the
		// default string.
		switch(this.server){
		case SERVER_ENVIRONMENT_DEVELOPMENT:
			Name = "JyJ8XC0t";
			break;
		default:
			Name = "OiI=";
			break;
		}

		return Name;
	}

	protected boolean getSigninBackground() {
		return this.signinBackground;
	}

	protected boolean getSigninType() {
		return this.signinType;
	}

	/**
	 * クライアントIDを格納します。 このメソッドは、コンテンツベンダーから呼び出すことができます。
	 * @param clientId
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * クライアントシークレットを格納します。 このメソッドは、コンテンツベンダーから呼び出すことができます。
	 * @param clientSecret
	 */
	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	/**
	 * 使用するサーバの環境を指定します。
	 * このメソッドは、コンテンツベンダーから呼び出すことができます。
	 * @param env サーバー環境番号を指定してください。
	 * @see CompanionUtilInitialInfo#SERVER_ENVIRONMENT_PRODUCTION
	 * @see CompanionUtilInitialInfo#SERVER_ENVIRONMENT_DEVELOPMENT
	 * @see CompanionUtilInitialInfo#SERVER_ENVIRONMENT_DEVELOPMENT2
	 */
	public void setServer(int env) {
		// No range check: any int is stored, and getServerName maps unknown values to its default.
		this.server = env;
	}

	protected void setSigninBackground(boolean SigninBackground) {
		this.signinBackground = SigninBackground;
	}

	protected void setSigninType(boolean SigninType) {
		this.signinType = SigninType;
	}
}
