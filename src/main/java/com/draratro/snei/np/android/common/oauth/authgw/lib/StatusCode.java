package com.draratro.snei.np.android.common.oauth.authgw.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * The enumeration of HTTP response status code.
 *
 */
public enum StatusCode {
    /**
     * Continue.
     */
    STATUS_CODE_100(100, "Continue"),
    /**
     * Switching Protocols.
     */
    STATUS_CODE_101(101, "Switching Protocols"),
    /**
     * Processing.
     */
    STATUS_CODE_102(102, "Processing"),
    /**
     * Created.
     */
    STATUS_CODE_201(201, "Created"),
    /**
     * Accepted.
     */
    STATUS_CODE_202(202, "Accepted"),
    /**
     * Non-Authoritative Information .
     */
    STATUS_CODE_203(203, "Non-Authoritative Information"),
    /**
     * No Content.
     */
    STATUS_CODE_204(204, "No Content"),
    /**
     * Reset Content.
     */
    STATUS_CODE_205(205, "Reset Content"),
    /**
     * Partial Content.
     */
    STATUS_CODE_206(206, "Partial Content"),
    /**
     * Multi Status.
     */
    STATUS_CODE_207(207, "Multi Status"),
    /**
     * Multiple Choices.
     */
    STATUS_CODE_300(300, "Multiple Choices"),
    /**
     * Moved Permanently.
     */
    STATUS_CODE_301(301, "Moved Permanently"),
    /**
     * Moved Temporary.
     */
    STATUS_CODE_302(302, "Moved Temporary"),
    /**
     * See Other.
     */
    STATUS_CODE_303(303, "See Other"),
    /**
     * Not Modified.
     */
    STATUS_CODE_304(304, "Not Modified"),
    /**
     * Use Proxy.
     */
    STATUS_CODE_305(305, "Use Proxy"),
    /**
     * Temporary Redirect.
     */
    STATUS_CODE_307(307, "Temporary Redirect"),
    /**
     * Bad Request.
     */
    STATUS_CODE_400(400, "Bad Request"),
    /**
     * Unauthorized.
     */
    STATUS_CODE_401(401, "Unauthorized"),
    /**
     * Payment Required.
     */
    STATUS_CODE_402(402, "Payment Required"),
    /**
     * Forbidden.
     */
    STATUS_CODE_403(403, "Forbidden"),
    /**
     * Not Found.
     */
    STATUS_CODE_404(404, "Not Found"),
    /**
     * Method Not Allowed.
     */
    STATUS_CODE_405(405, "Method Not Allowed"),
    /**
     * Not Acceptable.
     */
    STATUS_CODE_406(406, "Not Acceptable"),
    /**
     * Proxy Authentication Required.
     */
    STATUS_CODE_407(407, "Proxy Authentication Required"),
    /**
     * Request Timeout.
     */
    STATUS_CODE_408(408, "Request Timeout"),
    /**
     * Conflict.
     */
    STATUS_CODE_409(409, "Conflict"),
    /**
     * Gone.
     */
    STATUS_CODE_410(410, "Gone"),
    /**
     * Length Required.
     */
    STATUS_CODE_411(411, "Length Required"),
    /**
     * Precondition Failed.
     */
    STATUS_CODE_412(412, "Precondition Failed"),
    /**
     * Request Too Long.
     */
    STATUS_CODE_413(413, "Request Too Long"),
    /**
     * Request URI Too Long.
     */
    STATUS_CODE_414(414, "Request URI Too Long"),
    /**
     * Unsupported media type.
     */
    STATUS_CODE_415(415, "Unsupported media type"),
    /**
     * Requested Range Not Satisfiable.
     */
    STATUS_CODE_416(416, "Requested Range Not Satisfiable"),
    /**
     * Expection Failed.
     */
    STATUS_CODE_417(417, "Expection Failed"),
    /**
     * Insufficient Space On Resource.
     */
    STATUS_CODE_419(419, "Insufficient Space On Resource"),
    /**
     * Method Failure.
     */
    STATUS_CODE_420(420, "Method Failure"),
    /**
     * Unprocessable Entity.
     */
    STATUS_CODE_422(422, "Unprocessable Entity"),
    /**
     * Locked.
     */
    STATUS_CODE_423(423, "Locked"),
    /**
     * Failed Dependency.
     */
    STATUS_CODE_424(424, "Failed Dependency"),
    /**
     * internal server error.
     */
    STATUS_CODE_500(500, "internal server error"),
    /**
     * Not Implemented.
     */
    STATUS_CODE_501(501, "Not Implemented"),
    /**
     * Bad Gateway.
     */
    STATUS_CODE_502(502, "Bad Gateway"),
    /**
     * service unavailable.
     */
    STATUS_CODE_503(503, "service unavailable"),
    /**
     * Gateway Timeout.
     */
    STATUS_CODE_504(504, "Gateway Timeout"),
    /**
     * Http Version Not Supported.
     */
    STATUS_CODE_505(505, "Http Version Not Supported"),
    /**
     * Insufficient Storage.
     */
    STATUS_CODE_507(507, "Insufficient Storage"),
    /** Undefined status code */
    STATUS_CODE_UNKNOWN(0xffffffff, "Unkwon error"),
    /**
     * A trailing comma before the semicolon is allowed in an enum constant list.
     */
    ;

    /**
     * The map is built once by the static block below, after all the constants exist.
     */
    private static Map<Integer, StatusCode> CODES_BY_VALUE = new HashMap<Integer, StatusCode>();

    static {
        for (StatusCode s : StatusCode.values()) {
            // Values must be unique, because a duplicate would replace the earlier entry.
            CODES_BY_VALUE.put(s.getValue(), s);
        }
    }

    private int value = 0;
    private String description = null;

    private StatusCode(int iValue, String desc) {
        // value and description are set only here and never change afterwards.
        this.value = iValue;
        this.description = desc;
    }

    /**
     * Get value of the status code.
     * @return code
     */
    public int getValue() {
        // For STATUS_CODE_UNKNOWN this returns -1, because 0xffffffff is the int -1.
        return value;
    }

    /**
     * Get StatusCode from code.
     * @param statusCode status code
     * @return code
     */
    public static StatusCode fromValue(int statusCode) {
        StatusCode code = CODES_BY_VALUE.get(statusCode);
        // This never returns null. 200, 418 and any other unlisted code map to
        // STATUS_CODE_UNKNOWN, and so does -1.
        return (code == null) ? STATUS_CODE_UNKNOWN : code;
    }
}
