package com.draratro.snei.np.android.common.oauth.authgw.lib;

/**
 * The HTTP response exception.
 *
 */
public class HttpResponseException extends Exception {

    private static final long serialVersionUID = -7926564791311113374L;
    private int code;
    private StatusCode status;

    /**
    * Constructor.
    * A <tt>HttpResponseException</tt> represents a HTTP response error.<br>
    * @param message Reason phrases for status code
    * @param status Status code.
    */
    public HttpResponseException(String message, int status) {
        // code keeps the raw status, even when it is unlisted; a status such as 418 maps to
        // STATUS_CODE_UNKNOWN.
        this.code = status;
        this.status = StatusCode.fromValue(status);
    }

    /**
     * Constructor.
     * A <tt>HttpResponseException</tt> represents a HTTP response error.
     */
    public HttpResponseException() {
        // code stays 0 with this constructor, and only the status is set.
        status = StatusCode.STATUS_CODE_UNKNOWN;
    }

    /**
     * HTTP status code.
     * @return status code
     */
    public int getCode() {
        return code;
    }

}
