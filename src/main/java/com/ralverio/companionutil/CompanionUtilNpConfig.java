package com.ralverio.companionutil;

import android.content.Context;
import android.util.Base64;

/**
 * The NP environment name of the server chosen in the initial info. The names are kept scrambled:
 * Base64 of the name XOR-ed with a repeating key.
 */
class CompanionUtilNpConfig {
	private static final byte[] KEY = {'T', 'R', 'Q', '5', 'C', 'Y'};

	String getNpName(Context context) {
		byte[] name = Base64.decode(CompanionUtilStoreInitialInfo.getInstance().getServerName(), Base64.DEFAULT);
		for (int i = 0; i < name.length; i++) {
			name[i] ^= KEY[i % KEY.length];
		}
		return new String(name);
	}
}
