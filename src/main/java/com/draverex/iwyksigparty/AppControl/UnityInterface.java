/*
 * Sends the given activity's task to the background without finishing it.
 */
package com.draverex.iwyksigparty.AppControl;

import android.app.Activity;

public class UnityInterface {
    public static void MoveAppToBackground(Activity mainActivity) {
        mainActivity.moveTaskToBack(true);
    }
}
