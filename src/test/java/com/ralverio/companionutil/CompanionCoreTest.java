package com.ralverio.companionutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralverio.companionutil.web.CompanionUtilAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CompanionCoreTest {
    /**
     * This account id is expected back in the console's LOGIN and WAKEUP events.
     */
    static final String ACCOUNT_ID = "1234567890";

    /**
     * Callbacks arrive on other threads; the blocking queue hands them to the test thread in
     * arrival order.
     */
    private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    private ConsoleStandIn console;

    @Before
    public void signedIn() {
        CompanionUtilAccount account = new CompanionUtilAccount();
        account.mAccountId = ACCOUNT_ID;
        // The account store is a singleton, so it is cleared before this test's account is set.
        CompanionUtilStoreAccount.getInstance().clear();
        CompanionUtilStoreAccount.getInstance().setAccount(account);
        CompanionUtilStoreAplicationInfo app = CompanionUtilStoreAplicationInfo.getInstance();
        app.setInfo(769);
        app.setName("Party");
        app.setOsVersion("15");
        app.setModelName("robolectric");
    }

    @After
    public void closeConsole() {
        if (console != null) {
            console.close();
        }
    }

    /** Records what the session or the discovery hands on: each packet or server, and "closed". */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        // loadDebugSettings answers with a new CompanionUtilDebugSetting and getWifiIpAddress with
        // null. socketCloseCallback queues "closed". Any method whose name starts with "delete"
        // queues "deleted " plus the server's guid; every other method queues its first argument.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "loadDebugSettings":
                    return new CompanionUtilDebugSetting();
                case "getWifiIpAddress":
                    return null;
                case "socketCloseCallback":
                    received.add("closed");
                    return null;
                default:
                    received.add(method.getName().startsWith("delete") ? "deleted " + ((CompanionUtilServerData) args[0]).getGuid() : args[0]);
                    return null;
            }
        });
    }

    /**
     * poll returns null when the timeout passes. That fails the isInstance check, and the message
     * shows what actually arrived.
     */
    private <T> T next(Class<T> type, int seconds) throws InterruptedException {
        Object item = received.poll(seconds, TimeUnit.SECONDS);
        assertTrue("expected a " + type.getSimpleName() + ", got " + item, type.isInstance(item));
        return type.cast(item);
    }

    /**
     * Opens a session to the console's TCP port. The first callback must be a login result
     * carrying the expected code.
     */
    private CompanionUtilSession login(int expectedFirstResult) throws Exception {
        CompanionUtilSession session = new CompanionUtilSession("127.0.0.1", console.tcpPort());
        session.setCallback(recorder(ICompanionUtilSessionCallback.class));
        session.startSession();
        assertEquals(expectedFirstResult, next(CompanionUtilPacketLoginResult.class, 10).getResult());
        return session;
    }

    @Test
    public void discoveryFindsReportsAndDropsTheConsole() throws Exception {
        console = new ConsoleStandIn("Living Room", "12345678", "", false);
        console.runGame("CUSA12345_00", "Party Game");
        CompanionUtilDiscovery discovery = new CompanionUtilDiscovery(true, "127.0.0.1");
        // The reply mixes "\n" and "\r\n" line endings; searchItem still returns the clean values,
        // such as "ABC" for "host-id:".
        String mixedEndings = "HTTP/1.1 200 Ok\nhost-id:ABC\nhost-name:Room\r\n";
        assertEquals("ABC", discovery.searchItem(mixedEndings, "host-id:"));
        assertEquals("Room", discovery.searchItem(mixedEndings, "host-name:"));
        discovery.setCallback(recorder(ICompanionUtilDiscoveryCallback.class));
        // The first start succeeds; a second start while discovery is running returns false.
        assertTrue(discovery.startDiscovery(Arrays.asList("CUSA12345_01")));
        assertFalse(discovery.startDiscovery(null));
        try {
            CompanionUtilServerData found = next(CompanionUtilServerData.class, 5);
            assertEquals(console.guid, found.getGuid());
            assertEquals("Living Room", found.getName());
            assertEquals("127.0.0.1", found.getIpAddress());
            assertEquals(console.tcpPort(), found.getPort());
            assertEquals(1, found.getStatus());
            assertEquals("Party Game", found.getRunningAppName());
            // The connectable id comes back as the requested CUSA12345_01 while CUSA12345_00 runs.
            // Once the console switches to CUSA99999_00, it becomes null.
            assertEquals("CUSA12345_01", found.getConnectableGameNpTitleId());

            console.runGame("CUSA99999_00", "Other");
            CompanionUtilServerData changed = next(CompanionUtilServerData.class, 5);
            assertEquals("Other", changed.getRunningAppName());
            assertNull(changed.getConnectableGameNpTitleId());

            // When the console stops answering, discovery deletes the server within 15 seconds.
            console.stopAnswering();
            assertEquals("deleted " + console.guid, received.poll(15, TimeUnit.SECONDS));
        } finally {
            discovery.stopDiscovery();
        }
        assertFalse(discovery.isDiscovery());
    }

    @Test
    public void sessionLogsInBootsUsesTheKeyboardAndStops() throws Exception {
        console = new ConsoleStandIn("Console", "12345678", "", false);
        console.runGame("CUSA00001_00", "Other Game");
        // The first login reports that a PIN is needed. A wrong PIN gives UNMATCHED; the right one
        // gives OK, followed by the httpd status and then the screen status packets. The console
        // logs the login with the account id and 0.
        CompanionUtilSession session = login(CompanionUtilPacket.OCCP_PIN_IS_NEEDED);
        CompanionUtilStoreAccount.getInstance().setPinCode("00000000");
        session.retryLogin();
        assertEquals(CompanionUtilPacket.OCCP_PIN_IS_UNMATCHED, next(CompanionUtilPacketLoginResult.class, 5).getResult());
        CompanionUtilStoreAccount.getInstance().setPinCode("12345678");
        session.retryLogin();
        assertEquals(CompanionUtilPacket.OCCP_OK, next(CompanionUtilPacketLoginResult.class, 5).getResult());
        assertEquals(CompanionUtilPacketHttpdStatus.STATUS_ACCESSIBLE, next(CompanionUtilPacketHttpdStatus.class, 5).getStatusHttpd());
        assertEquals(CompanionUtilPacketScreenStatus.STATUS_OSK_AVAILABLE, next(CompanionUtilPacketScreenStatus.class, 5).getOskStatus());
        console.awaitEvent("CLIENT_STATUS", 5000);
        assertTrue(console.events().contains("LOGIN " + ACCOUNT_ID + " 0"));

        ArrayList<String> titles = new ArrayList<>(Arrays.asList("CUSA12345_00"));
        // A boot with dialog id 0 while another game runs gets ANOTHER_GAME_IS_ACTIVE, with the
        // blocking title and a dialog id. That dialog is cancelled. A fresh request yields a new
        // dialog id, and resending the request with that id boots the title.
        session.gameBoot2(new CompanionUtilPacketBootRequest2(0, 0, titles));
        CompanionUtilPacketBootResult2 asked = next(CompanionUtilPacketBootResult2.class, 5);
        assertEquals(CompanionUtilPacket.OCCP_ANOTHER_GAME_IS_ACTIVE, asked.getResult());
        assertEquals("Other Game", asked.getObstructionTitleName());
        session.bootDialogCancel2(new CompanionUtilPacketBootDialogCancel2(asked.getObstructionDialogId()));
        console.awaitEvent("BOOT_DIALOG_CANCELLED " + asked.getObstructionDialogId(), 5000);

        session.gameBoot2(new CompanionUtilPacketBootRequest2(0, 0, titles));
        int dialogId = next(CompanionUtilPacketBootResult2.class, 5).getObstructionDialogId();
        session.gameBoot2(new CompanionUtilPacketBootRequest2(dialogId, 0, titles));
        CompanionUtilPacketBootResult2 booted = next(CompanionUtilPacketBootResult2.class, 5);
        assertEquals(CompanionUtilPacket.OCCP_OK, booted.getResult());
        assertEquals("CUSA12345_00", booted.getBootTitleId());

        // The keyboard starts from the console's text, "Hi". A change sent by the app shows up on
        // the console, and text typed on the console comes back as a change-strings packet.
        console.setKeyboardText("Hi");
        session.oskStart();
        assertEquals("Hi", next(CompanionUtilPacketOSKStartResult.class, 5).getInitialStr());
        session.oskChgStr(new CompanionUtilPacketOSKChangeStrings(0, 0, 5, 0, 3, "Hello"));
        console.awaitEvent("OSK_TEXT Hello", 5000);
        console.typeOnConsole("Hello!");
        assertEquals("Hello!", next(CompanionUtilPacketOSKChangeStrings.class, 5).getChangeStr());

        // Logout is acknowledged with OK. Stopping the session queues "closed" through
        // socketCloseCallback, the console logs BYE, and the socket is no longer alive.
        session.logout();
        assertEquals(CompanionUtilPacket.OCCP_OK, next(CompanionUtilPacketLogoutResult.class, 5).getResult());
        session.stopSession();
        assertEquals("closed", received.poll(5, TimeUnit.SECONDS));
        console.awaitEvent("BYE", 5000);
        assertFalse(session.isSocketAlive());
    }

    @Test
    public void aStandbyConsoleIsWokenThenTheSessionStarts() throws Exception {
        // A console in standby is reported with status 2. After setSearchMode(1) and a wake-up
        // sent to the discovery port, it is reported with status 1.
        console = new ConsoleStandIn("Bedroom", "12345678", "", true);
        CompanionUtilDiscovery discovery = new CompanionUtilDiscovery(true, "127.0.0.1");
        discovery.setCallback(recorder(ICompanionUtilDiscoveryCallback.class));
        discovery.startDiscovery();
        CompanionUtilWakeup wakeup = new CompanionUtilWakeup("127.0.0.1", ConsoleStandIn.DISCOVERY_PORT, ACCOUNT_ID);
        try {
            assertEquals(2, next(CompanionUtilServerData.class, 5).getStatus());
            discovery.setSearchMode(1);
            wakeup.startWakeup();
            assertEquals(1, next(CompanionUtilServerData.class, 5).getStatus());
        } finally {
            wakeup.stopWakeup();
            discovery.stopDiscovery();
        }
        console.awaitEvent("WAKEUP " + ACCOUNT_ID, 1000);
        // After the wake-up, a session still logs in as far as the PIN request and is stopped
        // right away.
        login(CompanionUtilPacket.OCCP_PIN_IS_NEEDED).stopSession();
    }

    @Test
    public void commentViewerCommentsAndEventsReachTheirCallbacks() throws Exception {
        // Builds the shortest new-comment packet in little-endian order: size, packet id, the
        // comment-owner option, then the icon URL bytes. The rest of the buffer stays zero.
        int size = CompanionUtilPacketCommentViewerNewComment.SIZE_PACKET_MIN;
        ByteBuffer shortest = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        shortest.putInt(size).putInt(CompanionUtilPacket.ID_COMMENT_VIEWER_NEW_COMMENT)
            .putInt(CompanionUtilPacketCommentViewerNewComment.OPTION_COMMENT_OWNER).put("https://icon".getBytes(StandardCharsets.UTF_8));
        ((Buffer) shortest).clear();
        CompanionUtilPacketCommentViewerNewComment comment = new CompanionUtilPacketCommentViewerNewComment(shortest);
        assertTrue(comment.isMyComment());
        assertEquals("https://icon", comment.getIconUrl());

        // The service is created and bound before the callback is registered. Each of the two
        // service callbacks delivers one result id, in call order, and the service is unbound
        // before the check.
        CompanionUtilSessionService service = Robolectric.buildService(CompanionUtilSessionService.class).create().get();
        service.onBind(new Intent());
        ArrayList<Integer> results = new ArrayList<>();
        service.registerCallback((resultId, obj) -> results.add(resultId));
        service.commentViewerStartResultCallback(new CompanionUtilPacketCommentViewerStartResult(0, 1));
        service.commentViewerEventCallback(new CompanionUtilPacketCommentViewerEvent(CompanionUtilPacketCommentViewerEvent.TYPE_OFFAIR, 0));
        service.onUnbind(new Intent());
        assertEquals(Arrays.asList(CompanionUtilSessionService.CALLBACK_RESULT_COMMENT_VIEWER_START_RESULT,
            CompanionUtilSessionService.CALLBACK_RESULT_COMMENT_VIEWER_EVENT), results);
    }

    @Test
    public void noConsoleAnswersNoResponse() throws Exception {
        // The console is opened only to get a port, then closed, so nothing listens on that port.
        console = new ConsoleStandIn("Gone", "12345678", "", false);
        int port = console.tcpPort();
        console.close();
        CompanionUtilSession session = new CompanionUtilSession("127.0.0.1", port);
        session.setCallback(recorder(ICompanionUtilSessionCallback.class));
        session.startSession();
        // With nothing listening, the session reports ERR_NO_RESPONSE as its login result within
        // 30 seconds and has no live socket.
        assertEquals(CompanionUtilPacket.ERR_NO_RESPONSE, next(CompanionUtilPacketLoginResult.class, 30).getResult());
        assertFalse(session.isSocketAlive());
        // console is already closed, so it is cleared so that closeConsole does not close it
        // again.
        console = null;
    }
}
