package com.ralverio.companionutil;

/**
 * The SDK's result codes.
 */
class CompanionUtilResult {
	/** the family of the SDK's detail error codes */
	private static final int DETAIL_ERROR_BASE = 0x80F80000;

	/**
	 * @return the detail error code of a console result or client error (0x80F80801 for 2049)
	 */
	static int convertErrorCode(int code) {
		return DETAIL_ERROR_BASE | code;
	}
}
