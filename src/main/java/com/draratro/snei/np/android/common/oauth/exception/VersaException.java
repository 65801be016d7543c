package com.draratro.snei.np.android.common.oauth.exception;

/**
 * Abstract base for Versa access failures. It has no message constructor, so subclasses carry a
 * cause or nothing.
 */
public abstract class VersaException extends NpamException {

    private static final long serialVersionUID = -5150596264710186094L;

    public VersaException() {
    }

    /**
     * Constructs a new <code>VersaException</code> with the current stack trace and the specified cause.<br>
     * @param throwable the cause of this exception.
     */
    public VersaException(final Throwable throwable) {
        super(throwable);
    }
}
