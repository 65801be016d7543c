// Stand-in for a game console on the LAN (a device, not rebuilt): it answers the discovery search on UDP 127.0.0.1:987,
// wakes from standby on a WAKEUP datagram, and holds the encrypted TCP session on 127.0.0.1 (PIN and pass code checks,
// game boot with the "another game is active" dialog, the on-screen keyboard, standby, logout, server status).
// It sits in the SDK's package to read and write the wire with the SDK's own packet classes.
package com.ralverio.companionutil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConsoleStandIn {
    public static final int DISCOVERY_PORT = CompanionUtilDiscovery.BROADCAST_PORT;

    public final String guid = "stand-in-" + Long.toHexString(new SecureRandom().nextLong());
    public final String name;
    private final String pinCode;
    private final String passCode;
    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> registeredAccounts = new HashSet<>();

    private volatile boolean standby;
    private volatile boolean answering = true;
    private volatile String runningTitleId;
    private volatile String runningAppName;
    private volatile Connection connection;
    private int pendingDialogId;
    private String keyboardText;

    /** What the console saw, for whoever drives it. */
    private final List<String> events = new ArrayList<>();

    /**
     * @param pinCode the PIN that registers a new account (8 digits)
     * @param passCode the console's pass code (4 digits), or "" for none
     */
    public ConsoleStandIn(String name, String pinCode, String passCode, boolean standby) throws IOException {
        this.name = name;
        this.pinCode = pinCode;
        this.passCode = passCode;
        this.standby = standby;
        udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", DISCOVERY_PORT));
        tcp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        daemon("ConsoleStandIn-udp", this::answerDiscovery);
        daemon("ConsoleStandIn-tcp", this::acceptSessions);
    }

    private static void daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    /** A game is running (its title id and name show in the discovery replies), or none when null. */
    public void runGame(String titleId, String appName) {
        runningTitleId = titleId;
        runningAppName = appName;
    }

    public String runningTitleId() {
        return runningTitleId;
    }

    /** The console stops answering the discovery, as if switched off. */
    public void stopAnswering() {
        answering = false;
    }

    public boolean isStandby() {
        return standby;
    }

    public synchronized String keyboardText() {
        return keyboardText;
    }

    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    private synchronized void event(String what) {
        events.add(what);
        notifyAll();
    }

    /** Waits until the console has seen an event that starts with this text. */
    public synchronized String awaitEvent(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (String event : events) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError("the console saw no " + prefix + " in " + events);
            }
            wait(left);
        }
    }

    public void close() {
        udp.close();
        try {
            tcp.close();
        } catch (IOException e) {
            // already closed
        }
        dropConnection();
    }

    /** Closes the session from the console's side. */
    public void dropConnection() {
        Connection current = connection;
        if (current != null) {
            current.close();
        }
    }

    /** The console's user edits the keyboard text: the whole text becomes this. */
    public void typeOnConsole(String text) throws IOException {
        String old;
        synchronized (this) {
            old = keyboardText == null ? "" : keyboardText;
            keyboardText = text;
        }
        connection.send(new CompanionUtilPacketOSKChangeStrings(0, 0, text.length(), 0, text.length() - old.length(), text).getByte());
    }

    /** The console's user works the keyboard's controls. */
    public void controlOnConsole(int option) throws IOException {
        connection.send(new CompanionUtilPacketOSKControl(option).getByte());
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (request.startsWith("WAKEUP ") && standby && request.contains("user-credential:")
                        && !value(request, "user-credential:").isEmpty()) {
                    event("WAKEUP " + value(request, "user-credential:"));
                    standby = false;
                } else if (request.startsWith("SRCH ") && answering) {
                    StringBuilder reply = new StringBuilder(standby ? "HTTP/1.1 620 Server Standby\n" : "HTTP/1.1 200 Ok\n");
                    reply.append("host-id:").append(guid).append('\n');
                    reply.append("host-name:").append(name).append('\n');
                    reply.append("host-request-port:").append(tcpPort()).append('\n');
                    if (!standby && runningTitleId != null) {
                        reply.append("running-app-name:").append(runningAppName).append('\n');
                        reply.append("running-app-titleid:").append(runningTitleId).append('\n');
                    }
                    byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(data, data.length, packet.getAddress(), packet.getPort()));
                }
            } catch (IOException e) {
                // closed, or a bad datagram
            }
        }
    }

    private static String value(String text, String key) {
        int start = text.indexOf(key) + key.length();
        int end = text.indexOf('\n', start);
        return text.substring(start, end < 0 ? text.length() : end);
    }

    private void acceptSessions() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                if (standby) {
                    socket.close();
                    continue;
                }
                Connection session = new Connection(socket);
                connection = session;
                daemon("ConsoleStandIn-session", session::run);
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** One client's session. */
    private class Connection {
        private final Socket socket;
        private DecryptingInputStream in;
        private EncryptingOutputStream out;
        private boolean loggedIn;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        void send(byte[] packet) throws IOException {
            try {
                out.write(packet);
            } catch (CryptoException e) {
                throw new IOException(e.getMessage());
            }
        }

        private ByteBuffer read() throws IOException, CryptoException {
            byte[] header = new byte[4];
            if (in.read(header) < 0) {
                return null;
            }
            int length = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (length < 8 || length > 65536) {
                return null;
            }
            byte[] rest = new byte[length - 4];
            if (in.read(rest) < 0) {
                return null;
            }
            ByteBuffer packet = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
            packet.put(header).put(rest);
            ((Buffer) packet).clear();
            return packet;
        }

        void run() {
            try {
                in = new DecryptingInputStream(socket.getInputStream());
                out = new EncryptingOutputStream(socket.getOutputStream());
                ByteBuffer hello = read();
                if (hello == null) {
                    return;
                }
                CompanionUtilPacketCHello clientHello = new CompanionUtilPacketCHello(hello);
                byte[] clientSeed = new byte[CompanionUtilPacketCHello.SEED_ID_LEN];
                clientHello.getSeed().get(clientSeed);
                boolean supported = clientHello.getMajorVersion() == 1;
                byte[] serverSeed = new byte[CompanionUtilPacketSHello.SEED_ID_LEN];
                random.nextBytes(serverSeed);
                send(new CompanionUtilPacketSHello(clientHello.getVersion(),
                        supported ? CompanionUtilPacket.OCCP_OK : CompanionUtilPacket.OCCP_CLIENT_MUST_UPDATE,
                        CompanionUtilPacketSHello.RUNNING, ByteBuffer.wrap(serverSeed)).getByte());
                if (!supported) {
                    return;
                }
                byte[] read = CompanionUtilSession.sessionKey("client", clientSeed, serverSeed);
                byte[] write = CompanionUtilSession.sessionKey("server", clientSeed, serverSeed);
                in.setKeys(Arrays.copyOf(read, 16), Arrays.copyOfRange(read, 16, 32));
                out.setKeys(Arrays.copyOf(write, 16), Arrays.copyOfRange(write, 16, 32));
                in.setEncryption(true);
                out.setEncryption(true);
                event("HELLO");
                for (ByteBuffer packet = read(); packet != null; packet = read()) {
                    if (!handle(packet)) {
                        break;
                    }
                }
            } catch (IOException | CryptoException | CompanionUtilPacketCreateException e) {
                event("CLOSED " + e.getClass().getSimpleName());
            } finally {
                close();
                event("DISCONNECTED");
            }
        }

        private String text(ByteBuffer packet, int position, int length) {
            byte[] bytes = new byte[length];
            ((Buffer) packet).position(position);
            packet.get(bytes);
            ((Buffer) packet).clear();
            return new String(bytes, StandardCharsets.UTF_8).trim();
        }

        /** @return false to close the session */
        private boolean handle(ByteBuffer packet) throws IOException, CompanionUtilPacketCreateException {
            int id = packet.getInt(CompanionUtilPacket.POSITION_ID);
            switch (id) {
            case CompanionUtilPacket.ID_LOGIN_REQUEST2:
                login(text(packet, CompanionUtilPacketLoginRequest.POSITION_ACCOUNT_ID, CompanionUtilPacketLoginRequest.ACCOUNT_ID_LEN),
                        text(packet, CompanionUtilPacketLoginRequest.POSITION_PIN_CODE, CompanionUtilPacketLoginRequest.PIN_CODE_LEN),
                        text(packet, CompanionUtilPacketLoginRequest.POSITION_PASS_CODE, CompanionUtilPacketLoginRequest.PASS_CODE_LEN));
                return true;
            case CompanionUtilPacket.ID_CLIENT_STATUS:
                event("CLIENT_STATUS " + new CompanionUtilPacketClientStatus(packet).getStatus());
                send(new CompanionUtilPacketServerStatus(0).getByte());
                return true;
            case CompanionUtilPacket.ID_BOOT_REQUEST2:
                int count = (packet.limit() - CompanionUtilPacketBootRequest2.SIZE_PACKET_MIN) / CompanionUtilPacketBootRequest2.TITLE_ID_LEN;
                List<String> titleIds = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    titleIds.add(text(packet, CompanionUtilPacketBootRequest2.SIZE_PACKET_MIN + CompanionUtilPacketBootRequest2.TITLE_ID_LEN * i,
                            CompanionUtilPacketBootRequest2.TITLE_ID_LEN));
                }
                boot(packet.getInt(CompanionUtilPacketBootRequest2.POSITION_OBSTRUCTION_DIALOG_ID), titleIds);
                return true;
            case CompanionUtilPacket.ID_BOOT_DIALOG_CANCEL2:
                int dialogId = new CompanionUtilPacketBootDialogCancel2(packet).getObstructionDialogId();
                synchronized (ConsoleStandIn.this) {
                    if (dialogId == pendingDialogId) {
                        pendingDialogId = 0;
                        event("BOOT_DIALOG_CANCELLED " + dialogId);
                    }
                }
                return true;
            case CompanionUtilPacket.ID_OSK_START_REQUEST:
                startKeyboard();
                return true;
            case CompanionUtilPacket.ID_OSK_CHANGE_STRINGS:
                CompanionUtilPacketOSKChangeStrings change = new CompanionUtilPacketOSKChangeStrings(packet);
                synchronized (ConsoleStandIn.this) {
                    String old = keyboardText == null ? "" : keyboardText;
                    String inserted = change.getChangeStr() == null ? "" : change.getChangeStr();
                    int removed = inserted.length() - change.getEditLengthChange();
                    keyboardText = old.substring(0, change.getEditIndex()) + inserted
                            + old.substring(change.getEditIndex() + removed);
                    event("OSK_TEXT " + keyboardText);
                }
                return true;
            case CompanionUtilPacket.ID_OSK_CONTROL:
                event("OSK_CONTROL " + new CompanionUtilPacketOSKControl(packet).getOption());
                return true;
            case CompanionUtilPacket.ID_STANDBY_REQUEST:
                send(new CompanionUtilPacketStandbyResult(CompanionUtilPacket.OCCP_OK).getByte());
                event("STANDBY");
                standby = true;
                runningTitleId = null;
                return false;
            case CompanionUtilPacket.ID_LOGOUT_REQEUST:
                send(new CompanionUtilPacketLogoutResult(loggedIn ? CompanionUtilPacket.OCCP_OK : CompanionUtilPacket.OCCP_ALREADY_LOGGED_OUT).getByte());
                loggedIn = false;
                event("LOGOUT");
                return true;
            case CompanionUtilPacket.ID_BYE:
                event("BYE");
                return false;
            default:
                event("IGNORED " + id);
                return true;
            }
        }

        private void login(String accountId, String pin, String pass) throws IOException {
            int result = CompanionUtilPacket.OCCP_OK;
            if (accountId.isEmpty()) {
                result = CompanionUtilPacket.OCCP_NO_LOCAL_ACCOUNT;
            } else if (!registeredAccounts.contains(accountId)) {
                if (pin.isEmpty()) {
                    result = CompanionUtilPacket.OCCP_PIN_IS_NEEDED;
                } else if (!pin.equals(pinCode)) {
                    result = CompanionUtilPacket.OCCP_PIN_IS_UNMATCHED;
                } else {
                    registeredAccounts.add(accountId);
                }
            }
            if (result == CompanionUtilPacket.OCCP_OK && !passCode.isEmpty()) {
                if (pass.isEmpty()) {
                    result = CompanionUtilPacket.OCCP_PASSCODE_IS_NEEDED;
                } else if (!pass.equals(passCode)) {
                    result = CompanionUtilPacket.OCCP_PASSCODE_IS_UNMATCHED;
                }
            }
            loggedIn = result == CompanionUtilPacket.OCCP_OK;
            event("LOGIN " + accountId + " " + result);
            send(new CompanionUtilPacketLoginResult(result, 0).getByte());
            if (loggedIn) {
                send(status(CompanionUtilPacket.ID_HTTPD_STATUS, CompanionUtilPacketHttpdStatus.SIZE_PACKET, CompanionUtilPacketHttpdStatus.STATUS_ACCESSIBLE, 8080, 0));
                send(status(CompanionUtilPacket.ID_SCREEN_STATUS, CompanionUtilPacketScreenStatus.SIZE_PACKET,
                        CompanionUtilPacketScreenStatus.STATUS_RC_AVAILABLE | CompanionUtilPacketScreenStatus.STATUS_OSK_AVAILABLE << 4));
            }
        }

        private byte[] status(int id, int size, int... values) {
            ByteBuffer packet = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
            packet.putInt(size).putInt(id);
            for (int value : values) {
                packet.putInt(value);
            }
            return packet.array();
        }

        private void boot(int dialogId, List<String> titleIds) throws IOException {
            String title = titleIds.get(0);
            ByteBuffer result = ByteBuffer.allocate(CompanionUtilPacketBootResult2.SIZE_PACKET).order(ByteOrder.LITTLE_ENDIAN);
            result.putInt(CompanionUtilPacketBootResult2.SIZE_PACKET).putInt(CompanionUtilPacket.ID_BOOT_RESULT2);
            synchronized (ConsoleStandIn.this) {
                if (runningTitleId != null && titleIds.contains(runningTitleId)) {
                    result.putInt(CompanionUtilPacket.OCCP_ALREADY_RUNNING).putInt(0).putInt(0);
                    title = runningTitleId;
                } else if (runningTitleId != null && (pendingDialogId == 0 || dialogId != pendingDialogId)) {
                    pendingDialogId = 1 + random.nextInt(1000000);
                    result.putInt(CompanionUtilPacket.OCCP_ANOTHER_GAME_IS_ACTIVE)
                            .putInt(CompanionUtilPacketBootResult2.OBSTRUCTION_TYPE_EXIT).putInt(pendingDialogId);
                    result.put(new byte[CompanionUtilPacketBootResult2.BOOT_TITLE_ID_LEN]);
                    result.put(Arrays.copyOf(runningAppName.getBytes(StandardCharsets.UTF_8), CompanionUtilPacketBootResult2.BOOT_TITLE_NAME_LEN));
                    event("BOOT_ASKED " + pendingDialogId);
                    send(result.array());
                    return;
                } else {
                    result.putInt(CompanionUtilPacket.OCCP_OK).putInt(0).putInt(0);
                    pendingDialogId = 0;
                    runningTitleId = title;
                    // After a boot the app name is always "Game " plus the title id, where a real
                    // console reports the booted game's own name.
                    runningAppName = "Game " + title;
                }
            }
            result.put(Arrays.copyOf(title.getBytes(StandardCharsets.UTF_8), CompanionUtilPacketBootResult2.BOOT_TITLE_ID_LEN));
            result.put(Arrays.copyOf(runningAppName.getBytes(StandardCharsets.UTF_8), CompanionUtilPacketBootResult2.BOOT_TITLE_NAME_LEN));
            event("BOOTED " + title);
            send(result.array());
        }

        private void startKeyboard() throws IOException {
            String text;
            synchronized (ConsoleStandIn.this) {
                if (keyboardText == null) {
                    keyboardText = "";
                }
                text = keyboardText;
            }
            byte[] chars = text.getBytes(StandardCharsets.UTF_16LE);
            ByteBuffer result = ByteBuffer.allocate(CompanionUtilPacketOSKStartResult.SIZE_PACKET_MIN + chars.length).order(ByteOrder.LITTLE_ENDIAN);
            result.putInt(CompanionUtilPacketOSKStartResult.SIZE_PACKET_MIN + chars.length).putInt(CompanionUtilPacket.ID_OSK_START_RESULT)
                    .putInt(CompanionUtilPacket.OCCP_OK).putInt(0).putInt(64).put(chars);
            event("OSK_START");
            send(result.array());
        }
    }

    /** The console's own keyboard text field, as the game set it before the client opens the keyboard. */
    public synchronized void setKeyboardText(String text) {
        keyboardText = text;
    }
}
