package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ralverio.standin.SigninStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays Android's and the player's part for the companion SDK: a game's host Activity with a bound
 * session service, each screen started as the SDK asks and its result handed back, the browser, and
 * the dialogs answered. Emulator settings keep discovery on loopback.
 */
public class Screens {
    /** What the player does on a screen, each time the screen waits. */
    public interface Player {
        void act(Activity screen) throws Exception;
    }

    /**
     * The game's Activity. Every screen the SDK starts for a request is started from here, and its
     * result goes back through manager.getResult.
     */
    public final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    final CompanionUtilSessionService service;
    public final CompanionUtilManager manager = new CompanionUtilManager(0);
    /**
     * Message.obtain copies each message, because the looper recycles the original after
     * handleMessage returns. Without the copy, what and obj would be gone when a test polls.
     */
    public final BlockingQueue<Message> notices = new LinkedBlockingQueue<>();
    final SigninStandIn signin;
    boolean cancelBrowser = false;
    /** how the player answers a yes/no dialog */
    boolean confirm = true;
    /** the PINs and pass codes the player types, in order */
    public final Deque<String> pins = new ArrayDeque<>();
    final Deque<String> passCodes = new ArrayDeque<>();
    /** picks the first console found, and types the next PIN or pass code that a screen asks for */
    public Player player = screen -> {
        if (screen instanceof CompanionUtilDiscoveryActivity) {
            ListView list = ((ListActivity) screen).getListView();
            if (list.getAdapter().getCount() > 0) {
                list.performItemClick(null, 0, 0);
            }
        }
        EditText pin = screen.findViewById(R.id.com_ralverio_companionutil_id_pincode_edit_text);
        if (pin != null && pin.length() == 0 && !pins.isEmpty()) {
            pin.setText(pins.poll());
            screen.findViewById(R.id.com_ralverio_companionutil_id_send_button).performClick();
        }
        EditText first = screen.findViewById(R.id.com_ralverio_companionutil_id_passcord_edit_text1);
        if (first != null && first.length() == 0 && !passCodes.isEmpty()) {
            String code = passCodes.poll();
            // One character goes into each box, so a pass code needs at least four characters or
            // substring throws.
            int[] boxes = {R.id.com_ralverio_companionutil_id_passcord_edit_text1, R.id.com_ralverio_companionutil_id_passcord_edit_text2,
                R.id.com_ralverio_companionutil_id_passcord_edit_text3, R.id.com_ralverio_companionutil_id_passcord_edit_text4};
            for (int i = 0; i < 4; i++) {
                ((EditText) screen.findViewById(boxes[i])).setText(code.substring(i, i + 1));
            }
        }
    };
    final List<String> dialogs = new ArrayList<>();
    /** the screens shown, in order */
    final List<String> shown = new ArrayList<>();

    public Screens() throws Exception {
        // Drains what earlier tests started, so finish only sees this host's requests.
        while (shadowOf(host).getNextStartedActivityForResult() != null) {
            // Robolectric keeps one list of started activities: what others started before is not ours
        }
        // An emulator product together with the loopback broadcast address keeps discovery on this
        // machine.
        ShadowBuild.setProduct("sdk_phone");
        CompanionUtilManager.mBroadCastAddress = "127.0.0.1";
        setNetwork(ConnectivityManager.TYPE_WIFI);
        signin = SigninStandIn.start();
        service = Robolectric.buildService(CompanionUtilSessionService.class).create().get();
        // Binding returns this service's binder, so the manager and the tests share one service
        // instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(RuntimeEnvironment.getApplication(), CompanionUtilSessionService.class), service.onBind(new Intent()));
    }

    /** The device's active network, or none for -1. */
    static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Binds as a game does, and sets the initial info of a production client. */
    public Screens bound() throws Exception {
        manager.bindService(host, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copies the message, since the looper recycles the original after dispatch.
                notices.add(Message.obtain(msg));
            }
        });
        assertEquals(-1, finish(CompanionUtilManager.REQUEST_BIND_SERVICE));
        CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
        info.setClientId("companion-client");
        info.setClientSecret("secret");
        info.setServer(CompanionUtilInitialInfo.SERVER_ENVIRONMENT_PRODUCTION);
        manager.setInitialInfo(info);
        return this;
    }

    private boolean closed = false;

    /** The service is unbound for good: what Android does when its last client leaves. */
    public void close() {
        // Guarded so that a test's own close and tearDown unbind only once.
        if (!closed) {
            closed = true;
            service.onUnbind(new Intent());
        }
    }

    public static void idle() {
        // Moves the main looper's clock 20 ms forward, running the messages and timers that fall
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the screens the host started for this request to their end, and returns what getResult gives the game. */
    public Object finish(int request) throws Exception {
        // Waits up to a minute for the host to start a screen, whose request code must match.
        ShadowActivity.IntentForResult started = next(60_000);
        assertEquals(request, started.requestCode);
        ActivityController<?> screen = drive(started.intent);
        int code = shadowOf(screen.get()).getResultCode();
        Intent data = shadowOf(screen.get()).getResultIntent();
        return manager.getResult(request, code, data);
    }

    private ShadowActivity.IntentForResult next(long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            if (started != null || System.currentTimeMillis() > end) {
                return started;
            }
            Thread.sleep(10);
        }
    }

    /**
     * Starts the screen for this intent and runs it until it finishes, then destroys it as Android
     * does; returns the screen that gave the result.
     */
    ActivityController<?> drive(Intent intent) throws Exception {
        // An intent without a component is a page for the browser.
        Class<? extends Activity> type = intent.getComponent() != null
            ? Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class) : CompanionUtilBrowserActivity.class;
        shown.add(type.getSimpleName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity screen = controller.get();
        long end = System.currentTimeMillis() + 120_000;
        while (true) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(type.getSimpleName() + " did not finish");
            }
            idle();
            ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
            if (next == null) {
                if (screen.isFinishing()) {
                    break;
                }
                answerDialog();
                player.act(screen);
                Thread.sleep(10);
            } else if ((next.intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
                controller.pause().stop().destroy();
                return drive(next.intent);
            } else if (Intent.ACTION_VIEW.equals(next.intent.getAction())) {
                browse(controller, next.intent);
            } else {
                ActivityController<?> child = drive(next.intent);
                // Only a request code of 0 or more asks for a result. A plain start has none to
                // hand back.
                if (next.requestCode >= 0) {
                    shadowOf(screen).receiveResult(next.intent, shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
                }
            }
        }
        controller.pause().stop().destroy();
        idle();
        return controller;
    }

    /** The browser: fetches the page and brings its redirect back to the app, or the user comes back without one. */
    private void browse(ActivityController<?> browser, Intent page) throws Exception {
        browser.pause();
        if (!cancelBrowser) {
            HttpURLConnection connection = (HttpURLConnection) new URL(page.getDataString()).openConnection();
            // The 302's Location is the app's redirect URI, which only the receiver screen
            // handles, so redirects must not be followed.
            connection.setInstanceFollowRedirects(false);
            assertEquals(302, connection.getResponseCode());
            Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")));
            Activity receiver = Robolectric.buildActivity(CompanionUtilBrowserRedirectReceiverActivity.class, redirect).setup().get();
            // The receiver passes the redirect back to the browser screen as a new intent.
            browser.newIntent(shadowOf(receiver).getNextStartedActivityForResult().intent);
        }
        // Without a redirect, the browser just resumes, as when the user comes back with none.
        browser.resume();
    }

    /** Answers the dialog on show: OK, or yes/no as the player chose. */
    private void answerDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // An alert has a single OK button, and its text is recorded. Otherwise it is a yes/no
            // dialog, recorded as "confirm".
            View ok = dialog.findViewById(R.id.com_ralverio_companionutil_id_alert_positive_button);
            if (ok != null) {
                dialogs.add(((android.widget.TextView) dialog.findViewById(R.id.com_ralverio_companionutil_id_alert_text)).getText().toString());
                ok.performClick();
            } else {
                dialogs.add("confirm");
                dialog.findViewById(confirm ? R.id.com_ralverio_companionutil_id_alert_confirm_positive_button
                    : R.id.com_ralverio_companionutil_id_alert_confirm_negative_button).performClick();
            }
        }
    }
}
