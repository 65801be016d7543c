package com.draratro.snei.np.android.account.oauth.sso;

import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.account.oauth.NpAccountManager;
import com.draratro.snei.np.android.account.oauth.OnExternalSsoEventListener;

/**
 * Notification center, dispatches callbacks as configured.
 */
public class SsoEventDispatcher {

    /** handler on which callbacks are posted, may be null **/
    private final Handler mainHandler;
    
    /** implemented callback listener **/
    private final OnExternalSsoEventListener eventListener;
    
    /**
     * @param onEvent which callback to notify
     * @param onHandler where to post the callback, or null to call it directly
     */
    public SsoEventDispatcher(final OnExternalSsoEventListener onEvent, final Handler onHandler) {
        super();

        this.eventListener = onEvent;
        this.mainHandler   = onHandler;
    }
    
    /**
     * send callback
     * @param eventType what you want to tell the user
     * @param extras    what information you want to give to your user
     */
    public void dispatchEvent(final NpAccountManager.SsoEventType eventType, final Bundle extras) {
        // With no listener, the event is dropped and nothing is posted.
        if (this.eventListener != null) {

            // prepare the delivery
            final Runnable delivery = new Runnable() {
                @Override
                public void run() {
                    eventListener.onExternalSsoEvent(eventType, extras);
                }
            };

            // do it, sync/async
            if (this.mainHandler != null) {
                // The call returns before the listener runs. The same extras Bundle is delivered,
                // so changes made to it before delivery are seen by the listener.
                this.mainHandler.post(delivery);

            } else {
                // With no handler, the listener runs on the calling thread before dispatchEvent
                // returns.
                delivery.run();
            }

        } // if (this.eventListener != null)
    }
}
