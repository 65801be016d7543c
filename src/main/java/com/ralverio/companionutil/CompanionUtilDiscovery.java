/*
 * Finds devices on the local IPv4 network by broadcasting a fixed search datagram to UDP port 987
 * and parsing the text replies, then reports each device to a callback as added, changed or
 * deleted. startDiscovery resolves a broadcast address, opens one broadcast-enabled socket and
 * starts two threads that share it. The sender broadcasts and ages entries once per round, and the
 * receiver parses replies by key and creates or updates entries. Both threads work on two maps
 * keyed by the reply's host-id and end once stopDiscovery sets the volatile stopped flag, closes
 * the socket and joins them. setCallback must come before startDiscovery, because the address
 * lookup and both threads call the callback.
 */
package com.ralverio.companionutil;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CompanionUtilDiscovery {

    /**
     * 探索中のステータスの値
     */
    static final int STATUS_UNKNOWN = 0; // 不明
    static final int STATUS_RUNNING = 1; // 実行中
    static final int STATUS_STANDBY = 2; // 待機中

    /**
     * サーチモード
     */
    static final int MODE_DISCOVERY = 0;
    /**
     * Only MODE_WAKEUP changes behaviour in this class: it gives hosts 180 rounds of TTL instead
     * of 10 and turns on the 30-second standby rule in the receiver. MODE_LAUNCH is handled like
     * MODE_DISCOVERY.
     */
    static final int MODE_WAKEUP = 1;
    static final int MODE_LAUNCH = 2;

    /**
     * サーチスキャン 定数
     */
    private static final int DEFAULT_INTERVAL = 10;
    /**
     * These intervals count send-loop rounds, not seconds. Each round broadcasts once and sleeps
     * POLL_INTERVAL_MS, so a TTL of 10 keeps a silent device listed for roughly 10 s, and 180
     * keeps it for roughly 3 minutes.
     */
    private static final int SEARCH_INTERVAL = 180;
    private static final int DEFAULT_LIFETIME = DEFAULT_INTERVAL;
    static final int BROADCAST_PORT = 987;

    /**
     * DatagramSocket.receive truncates a reply longer than this buffer, so a key that would start
     * past 1024 bytes is not found.
     */
    private static final int PACKET_BUFFER_SIZE = 1024;
    private static final int POLL_INTERVAL_MS = 1000;

    /**
     * サービスからのサーバーステータスの変化に対して通知するコールバック
     */
    private ICompanionUtilDiscoveryCallback callback;

    /**
     * 現在のサーチのモード（0:ディスカバリ中, 1:スリープ解除中(サーチ間隔揃え), 2:ゲーム起動中）
     */
    private int searchMode = MODE_DISCOVERY;

    /**
     * 送受信スレッドの停止フラグ
     */
    private volatile boolean stopped = false;

    /**
     * ネットワーク関連のインスタンス
     */
    private DatagramSocket socket = null;
    private UdpReceiveThread receiveThread = null;
    private UdpSendThread sendThread = null;

    /**
     * エミュレータかどうかの判定フラグ
     */
    private boolean isEmulator = false;

    /**
     * ホスト名でのフィルター文字列
     */
    private String filter = null;

    /**
     * パケット送信用のブロードキャストアドレス
     */
    private InetAddress broadcastAddress = null;
    /**
     * NpTitleId による対象機の制限
     */
    private List<String> allowedTitleIds = null;

    /**
     * お互いに参照するマップ
     */
    private ConcurrentHashMap<String, Integer> ttlById = new ConcurrentHashMap<String, Integer>();
    /**
     * Both maps are keyed by the reply's host-id. The receive and send threads add and remove a
     * key in both maps together, so a TTL entry has a matching server entry. ConcurrentHashMap
     * lets the two threads and setSearchMode's caller use the maps at the same time.
     */
    private ConcurrentHashMap<String, CompanionUtilServerData> serversById = new ConcurrentHashMap<String, CompanionUtilServerData>();

    /**
     * 最後にサーチを行った時間
     */
    private long lastSearchTime = 0;

    /**
     * BroadCastAddressのHint値
     */
    private String broadcastAddressHint = null;

    /**
     * UDP 受信スレッド
     *
     */
    final class UdpReceiveThread extends Thread {
        // クラスのインスタンスを取得
        private CompanionUtilDiscovery owner;

        /**
         * Captures the enclosing instance, so run() reads the shared socket, maps, filter, mode
         * and flags through owner.
         */
        private UdpReceiveThread () {
            owner = CompanionUtilDiscovery.this;
        }

        @Override
        public final void run() {

            // buffer : 受信バッファ
            // packet : 受信用のパケット
            final byte[] buffer = new byte[PACKET_BUFFER_SIZE];
            final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

            // The try sits inside the loop, so a failure while handling one reply only drops that
            // reply. The socket's 2000 ms timeout makes receive throw regularly, which lets the
            // loop recheck stopped even when no replies come.
            while(owner.stopped == false) {
                try {
                    // setData(buffer) resets the packet length to the full buffer; without it,
                    // receive would leave the length at the size of the previous datagram and
                    // later, longer replies would be cut short.
                    packet.setData(buffer);
                    owner.socket.receive(packet);

                    // The hex dump runs only at VERBOSE level. It prints the bytes to System.out
                    // and logs an empty verbose line after every eighth byte.
                    if(CompanionUtilLogLevel.getInstance().isLoggable(Log.VERBOSE)) {
                        // デバッグでパケットを16進数で出力
                        byte[] array = packet.getData();
                        int length = packet.getLength();
                        CompanionUtilLog.verbose("packetLength:" + length);
                        for(int i=0;i<length;i++) {
                            System.out.print(String.format("%02x ", array[i]));
                            if(i%8 == 7) {
                                CompanionUtilLog.verbose("");
                            }
                        }
                        CompanionUtilLog.verbose("");
                        CompanionUtilLog.verbose("----------------------------");
                    }

                    // Taken right after receive, so the wake-up rule below measures from the
                    // reply's arrival.
                    long recieveTime = System.currentTimeMillis();

                    // The sender's IP address becomes the server's address.
                    final String address = packet.getAddress().getHostAddress();

                    // パケットからヘッダー部分を抽出, Stringに変換
                    final String strPacketSubString = new String(
                        packet.getData(), 0, packet.getLength());
                    CompanionUtilLog.verbose(strPacketSubString);

                    // Each field is the text after its key up to the line end, or null when the
                    // key is missing. A reply without a host-request-port line makes
                    // parseInt(null) throw NumberFormatException, so the catch below drops the
                    // whole reply.
                    final String name = owner.searchItem(strPacketSubString, "host-name:");
                    final String guid = owner.searchItem(strPacketSubString, "host-id:");
                    final int port = Integer.parseInt(owner.searchItem(strPacketSubString, "host-request-port:"));
                    final String runningAppName = owner.searchItem(strPacketSubString, "running-app-name:");
                    final String runningGameNpTitleId = owner.searchItem(strPacketSubString, "running-app-titleid:");
                    // Non-null only when the running title's first 9 characters match an ID from
                    // the list given to startDiscovery.
                    final String connectableGameNpTitleId = owner.findTitleIdByPrefix(runningGameNpTitleId);
                    final int status = owner.getStatus(strPacketSubString);

                    // A reply with no host-name passes the filter. A named host whose name does
                    // not contain the filter text is skipped before any map update, so its TTL is
                    // not refreshed.
                    if(owner.filter != null) {
                        if(name != null && name.contains(owner.filter) == false) {
                            CompanionUtilLog.debug("ignore:" + name);
                            continue;
                        }
                    }

                    // A reply without host-id reaches this line with a null guid, and
                    // ConcurrentHashMap.containsKey(null) throws NullPointerException, so the
                    // reply is dropped. For a new host-id, addServer is called before the entry is
                    // stored, and the TTL starts at the current mode's interval.
                    if(owner.serversById.containsKey(guid) == false) {
                        CompanionUtilServerData addData = new CompanionUtilServerData(guid, name, address, port, status);
                        addData.setRunningAppName(runningAppName);
                        addData.setConnectableGameNpTitleId(connectableGameNpTitleId);

                        owner.callback.addServer(addData);

                        // add
                        owner.ttlById.put(guid, owner.getDiscoveryInterval());
                        owner.serversById.put(guid, addData);
                    } else {
                        // Every reply from a known host refreshes its TTL, even when nothing else
                        // changed.
                        owner.ttlById.put(
                            guid,
                            owner.getDiscoveryInterval()
                        );

                        boolean isChanged = false;
                        CompanionUtilServerData changeData = owner.serversById.get(guid);

                        // The old values are read before the setters below so the checks can see a
                        // change. The new app name and title ID are stored whether or not a change
                        // is reported.
                        String oldRunningAppName = changeData.getRunningAppName();
                        String oldConnectableGameNpTitleId = changeData.getConnectableGameNpTitleId();

                        changeData.setRunningAppName(runningAppName);
                        changeData.setConnectableGameNpTitleId(connectableGameNpTitleId);

                        // The checks run in order: status, then app name, then title ID, then the
                        // wake-up rule. The first that matches marks a change. The name and ID
                        // checks treat null-to-value and value-to-null as changes.
                        if (changeData.getStatus() != status) {
                            changeData.setStatus(status);
                            isChanged = true;
                        } else if ((oldRunningAppName != null && runningAppName != null && !oldRunningAppName.equals(runningAppName))
                            || (oldRunningAppName != null && runningAppName == null)
                            || (oldRunningAppName == null && runningAppName != null)) {
                            isChanged = true;
                        } else if ((oldConnectableGameNpTitleId != null && connectableGameNpTitleId != null && !oldConnectableGameNpTitleId.equals(connectableGameNpTitleId))
                            || (oldConnectableGameNpTitleId != null && connectableGameNpTitleId == null)
                            || (oldConnectableGameNpTitleId == null && connectableGameNpTitleId != null)) {
                            isChanged = true;
                        } else if (changeData.getStatus() == STATUS_STANDBY && owner.searchMode == MODE_WAKEUP) {
                            // スリープ解除モードの場合、最後のサーチの時間から30秒経過すれば、ステータス変更として受け取る
                            long intervalTime = recieveTime - owner.lastSearchTime;
                            // Example: if lastSearchTime is t and a reply from a standby host
                            // arrives at t+31000, then 31000 >= 30000 and the change is reported.
                            // lastSearchTime is not moved here, so every later reply from that
                            // host is reported too, until the mode or status changes.
                            if (intervalTime >= 30 * 1000) {
                                isChanged = true;
                            }
                        }

                        // changeServer receives the same object held in serversById, already
                        // updated in place.
                        if (isChanged == true) {
                            owner.callback.changeServer(changeData);
                        }
                    }
                } catch (Exception ex) {
                        // SocketTimeoutException from the 2-second timeout and exceptions from
                        // closing the socket during stopDiscovery also land here; the loop then
                        // rechecks stopped.
                        CompanionUtilLog.debug("UdpRecieveThread Exception[" + ex.getClass() + "]");
                }
            }
        }
    }

    /**
     * UDP ブロードキャスト送信スレッド
     *
     */
    final class UdpSendThread extends Thread {
        // クラスのインスタンスを取得
        private CompanionUtilDiscovery owner;

        private UdpSendThread () {
            owner = CompanionUtilDiscovery.this;
        }

        /**
         * The try wraps the whole loop, so any exception ends the sender for good. This includes
         * the InterruptedException thrown from sleep when stopDiscovery interrupts the thread, and
         * a failed send after the socket is closed.
         */
        @Override
        public final void run() {
            try {
                // サーチパケットの生成
                final byte [] search_packet = {0x53, 0x52, 0x43, 0x48, 0x20,
                                               0x2a, 0x20, 0x48, 0x54, 0x54,
                                               0x50, 0x2f, 0x31, 0x2e, 0x31,
                                               0x0a, 0x64, 0x65, 0x76, 0x69,
                                               0x63, 0x65, 0x2d, 0x64, 0x69,
                                               0x73, 0x63, 0x6f, 0x76, 0x65,
                                               0x72, 0x79, 0x2d, 0x70, 0x72,
                                               0x6f, 0x74, 0x6f, 0x63, 0x6f,
                                               0x6c, 0x2d, 0x76, 0x65, 0x72,
                                               0x73, 0x69, 0x6f, 0x6e, 0x3a,
                                               0x30, 0x30, 0x30, 0x32, 0x30,
                                               0x30, 0x32, 0x30, 0x0a };

                CompanionUtilLog.debug("UDP Broadcast = " + owner.broadcastAddress.getHostAddress());
                // One packet object is built once and resent every round. broadcastAddress is
                // non-null here, because startDiscovery returns before starting threads when
                // resolveBroadcastAddress fails.
                DatagramPacket packet = new DatagramPacket(search_packet, search_packet.length,
                    owner.broadcastAddress, BROADCAST_PORT);
                while(owner.stopped == false) {
                    owner.socket.send(packet);
                    CompanionUtilLog.debug("Send Search");

                    // ポーリング
                    sleep(POLL_INTERVAL_MS);

                    // TTLが 0 以下になったら、マップから削除
                    final ArrayList<String> delKeys = new ArrayList<String>();
                    // Example: a host given TTL 10 by a reply drops to 9 after one round and
                    // reaches 0 on the tenth round without a new reply, when its key is collected
                    // here. Keys are collected first and removed in the second loop.
                    for(Map.Entry<String, Integer> entry : owner.ttlById.entrySet()) {
                        int ttl = entry.getValue() - 1;
                        if (ttl <= 0) {
                            delKeys.add(entry.getKey());
                        } else {
                            owner.ttlById.put(entry.getKey(), ttl);
                        }
                    }

                    // deleteServer receives the stored server object before both maps drop the
                    // key.
                    for(String guid : delKeys) {
                        CompanionUtilServerData server = owner.serversById.get(guid);
                        owner.callback.deleteServer(server);

                        // del
                        owner.ttlById.remove(guid);
                        owner.serversById.remove(guid);
                        CompanionUtilLog.verbose("UdpSendThread del[" + guid + "]");
                    }
                }
            } catch (Exception ex) {
                CompanionUtilLog.debug("UdpSendThread Exception[" + ex.getClass() + "]");
            }
        }
    }

    /**
     * コンストラクタ
     * @param isEmulator エミュレータかどうか, broadcastAddressHint ブロードキャストアドレスのヒント
     */
    CompanionUtilDiscovery(boolean isEmulator, String broadcastAddressHint) {
        // Only stores the settings; no socket or thread exists until startDiscovery.
        super();

        this.isEmulator = isEmulator;
        this.broadcastAddressHint = broadcastAddressHint;

        CompanionUtilLog.verbose("######### isEmulator " + isEmulator);
        CompanionUtilLog.verbose("######### broadcastAddress " + broadcastAddressHint);
    }

    /**
     * サーチ間隔を取得する
     * @return サーチ間隔
     */
    private int getDiscoveryInterval() {
        // Returns the TTL, in send rounds, given to a host on each reply: 180 in MODE_WAKEUP, and
        // 10 for every other value of searchMode, including values outside the three constants.
        int discoveryInterval = DEFAULT_INTERVAL;
        switch (searchMode) {
            case MODE_WAKEUP:
                discoveryInterval = SEARCH_INTERVAL;
                break;
            case MODE_DISCOVERY: // not break
            case MODE_LAUNCH: // not break
            default:
                break;
        }
        return discoveryInterval;
    }

    /**
     * サーバーデータのマップへ追加
     * @param キー、サーバーデータ
     */
    private void putServer(String key, CompanionUtilServerData server) {
        serversById.put(key, server);
    }

    /**
     * 探索間隔（残り時間）のマップへ追加
     * @param キー、ttl
     */
    private void putTtl(String key, Integer ttl) {
        ttlById.put(key, ttl);
    }

    /**
     * ブロードキャストアドレスの取得
     *
     * @return 取得できた場合 true
     */
    private boolean resolveBroadcastAddress() {
        // Sets broadcastAddress to the broadcast address of the interface whose IPv4 address
        // equals the Wi-Fi address from the callback. When the callback gives no Wi-Fi address,
        // any non-loopback IPv4 interface that has a broadcast address qualifies. Returns false
        // when nothing is found or a name lookup fails.
        CompanionUtilLog.verbose("---getBroadCastAddress start----------------------");

        try {
            // "IPアドレス,ブロードキャストアドレス" の形式の場合は分割する
            String wifiIpAddress = callback.getWifiIpAddress();
            String wifiBroadCastAddress = null;
            if (wifiIpAddress != null && wifiIpAddress.contains(",")) {
                String[] addresses = wifiIpAddress.split(",");
                wifiIpAddress = addresses[0];
                wifiBroadCastAddress = addresses[1];
            }

            CompanionUtilLog.debug("wifiIpAddress = " + wifiIpAddress + ", wifiBroadcast=" + wifiBroadCastAddress);

            // NetworkInterfaceからブロードキャストアドレスを取得
            Enumeration<NetworkInterface> enumNetIf = null;
            // Cleared first, so an address from an earlier start is not reused when nothing
            // matches this time.
            broadcastAddress = null;
            try {

                // If the interfaces cannot be listed, the broadcast half of the Wi-Fi value is
                // used when one was given. Otherwise broadcastAddress stays null and the method
                // returns false below.
                enumNetIf = NetworkInterface.getNetworkInterfaces();
            }catch (SocketException e) {
                // NetworkInterfaceが取得できない場合はWi-Fiのブロードキャストアドレスを使用
                if (wifiBroadCastAddress != null) {
                    CompanionUtilLog.info("Android Issue 34022, use wifiBroadCastAddress");
                    broadcastAddress = InetAddress.getByName(wifiBroadCastAddress);
                    enumNetIf = null;
                } else {
                    CompanionUtilLog.error("Android Issue 34022, No wifiBroadCastAddress");
                }
            }

            if (enumNetIf != null) {

                while (enumNetIf.hasMoreElements()) {
                    NetworkInterface nif = enumNetIf.nextElement();
                    Enumeration<InetAddress> entAddr = nif.getInetAddresses();
                    List<InterfaceAddress> intAddrList = nif.getInterfaceAddresses();

                    InetAddress broadcast = null;
                    // When several addresses of one interface have a broadcast, the last one in
                    // the list is kept.
                    for (int i=0;i<intAddrList.size();i++) {
                        InterfaceAddress intAddr = intAddrList.get(i);
                        if (intAddr.getBroadcast() != null) {
                            broadcast = intAddr.getBroadcast();
                        }
                    }

                    if (broadcast == null) {
                        CompanionUtilLog.debug(nif.getDisplayName() + " Broadcast:null");
                    } else {
                        // Every non-loopback IPv4 address of the interface is compared. Later
                        // matches overwrite earlier ones, so the last matching interface in
                        // enumeration order decides the result.
                        while (entAddr.hasMoreElements()) {
                            InetAddress addr = entAddr.nextElement();

                            if (addr instanceof Inet4Address) {
                                String sAddr = addr.getHostAddress();
                                CompanionUtilLog.verbose(nif.getDisplayName() + " Broadcast:" + broadcast.getHostAddress() + " addr:" + sAddr);

                                if (!"127.0.0.1".equals(sAddr)) {
                                    // wifiIpAddressと一致するインタフェースのブロードキャストアドレスを採用
                                    if (wifiIpAddress == null || wifiIpAddress.equals(sAddr)) {
                                        broadcastAddress = broadcast;
                                    }
                                }
                            }

                        }
                    }
                }
            }
            // On an emulator, a non-empty hint replaces whatever the interface scan found.
            if (isEmulator && broadcastAddressHint != null && broadcastAddressHint.equals("") == false) {
                broadcastAddress = InetAddress.getByName(broadcastAddressHint);
            }

            if (broadcastAddress == null) {
                CompanionUtilLog.error("Can not find BroadCastAddress");
                return false;
            }

        } catch (UnknownHostException e) {
            CompanionUtilLog.error("UnknownHostException : BroadCastAddress getByName");
            return false;
        }

        CompanionUtilLog.verbose("---getBroadCastAddress end------------------------");
        return true;
    }

    /**
     * 許可しているNpTitleIdのいずれかと先頭9文字が一致しているかを確認
     *
     * @return 前方一致したNpTitleId。一致しない場合はnull
     */
    private String findTitleIdByPrefix(String subject) {
        // Returns the first allowed ID, in list order, that starts with the subject's first 9
        // characters. Example: subject ABCD12345_00 gives prefix ABCD12345, which matches an
        // allowed ABCD12345_01. Returns null when startDiscovery got no list, when the subject is
        // null or shorter than 9 characters, or when nothing matches.
        if (allowedTitleIds == null || subject == null || subject.length() < 9) {
            return null;
        }

        for (int i=0;i<allowedTitleIds.size();i++) {
            String titleId = allowedTitleIds.get(i);
            if (titleId.startsWith(subject.substring(0, 9))) {
                return titleId;
            }
        }
        return null;
    }

    /**
     * ステータスの解析
     *
     * @param パケット
     * @return ステータス
     */

    int getStatus(String packet) {
        // Takes the text after the first HTTP/1.1 in the reply, up to the line end, and checks it
        // in order: containing 200 gives RUNNING, else containing 620 gives STANDBY, else
        // containing OK gives RUNNING, else UNKNOWN. A line holding 620 followed by words
        // therefore yields STANDBY.
        int status = STATUS_UNKNOWN;
        String statusStr = searchItem(packet, "HTTP/1.1").trim();

        if (statusStr.contains("200")) {
            status = STATUS_RUNNING;
        } else if (statusStr.contains("620")) {
            status = STATUS_STANDBY;
        } else if (statusStr.contains("OK")) {
            status = STATUS_RUNNING;
        } else {
            status = STATUS_UNKNOWN;
        }

        return status;
    }

    /**
     * サーチ状態の問い合わせ
     *
     * @return サーチ状態
     */
    synchronized boolean isDiscovery() {
        // True from a successful startDiscovery until stopDiscovery has joined both threads. It is
        // synchronized with those methods, so it sees the socket they set.
        return socket != null;
    }

    /**
     * パケット解析
     * @param packet 文字列, key 検索文字列
     * @return 検索結果
     */
    String searchItem(final String packet, final String key) {
        // Returns the text after the first occurrence of key up to the next line end. Example: for
        // host-id:ABC followed by CR LF, the remainder is ABC, CR, LF. Cutting at the LF gives ABC
        // plus CR, and because that still holds a CR, cutting again at the CR gives ABC.
        String result = null;

       if(packet.contains(key)) {
            // 検索文字列の次から行末までを取り出す
            final String searchHeadString = packet.substring(
                packet.indexOf(key) + key.length());

            //LF, CRで終わりの判定を行い分岐
            if(searchHeadString.indexOf(0x0a) >= 0){
                // 次の "\n" のインデックス位置から文字列を切る
                result = searchHeadString.substring(0, searchHeadString.indexOf(0x0a));
            }

            // The CR cut applies when no LF follows the key, or when the LF cut still contains a
            // CR, so both CRLF and CR-only endings are trimmed.
            if(searchHeadString.indexOf(0x0d) >= 0 && (result == null || result.indexOf(0x0d) >= 0)){
                // 次の "\r" のインデックス位置から文字列を切る
                result = searchHeadString.substring(0, searchHeadString.indexOf(0x0d));
            }
        }
        // Null when the key is absent, and also when neither LF nor CR follows it, even if text
        // follows the key.
        return result;
    }

    /**
     * サービスからのサーバーステータスの変化に対して通知するコールバックの登録
     * @param コールバック
     */
    void setCallback(ICompanionUtilDiscoveryCallback callback) {
        this.callback = callback;
    }

    /**
     * ホスト名チェックのフィルタ文字列の登録
     * @param フィルタ文字列
     */
    void setFilter(String filter) {
        // Null and empty both store null, which turns host-name filtering off.
        if (filter == null || filter.isEmpty()) {
            this.filter = null;
        } else {
            this.filter = filter;
        }
    }

    /**
     * サーチモードの設定
     * @param searchmode
     */
    void setSearchMode(int searchMode) {
        // Besides switching the interval for later replies, resets every listed host's TTL to the
        // new mode's interval. Switching to wake-up gives each current host 180 rounds at once;
        // switching back cuts them all to 10.
        this.searchMode = searchMode;

        for(Map.Entry<String, Integer> ttlEntry : ttlById.entrySet()) {
            // 登録済みのTTLを新しいサーチ間隔で更新
            ttlById.put(ttlEntry.getKey(), getDiscoveryInterval());
        }

        // Restarts the 30-second standby window from the moment wake-up mode is entered.
        if (searchMode == MODE_WAKEUP) {
            // サーチ開始時間を設定
            lastSearchTime = System.currentTimeMillis();
        }
    }

    /**
     * ディスカバリー機能の開始
     * @return ディスカバリー機能の実行状態
     */
    synchronized boolean startDiscovery() {
        // Same as passing null, which leaves title-ID matching off.
        return startDiscovery(null);
    }
    /**
     * Refuses to start while a socket exists. A failed address lookup returns false with the
     * socket still null. stopped is cleared only just before the threads start, so a flag left
     * true by an earlier stop does not end the new threads at once.
     */
    synchronized boolean startDiscovery(List<String> allowedTitleIds) {
        CompanionUtilLog.debug("startDiscovery called");

        // 下記以外の状態では何もしない。
        if(socket != null) {
            CompanionUtilLog.error("startDiscovery called twice");
            return false;
        }

        if (resolveBroadcastAddress() == false) {
            // ブロードキャストアドレスが取得できない場合は終了
            CompanionUtilLog.warn("Can not get BroadCastAddress");
            return false;
        }

        // サーチ開始時間を設定
        lastSearchTime = System.currentTimeMillis();

        // Hosts from an earlier run are dropped here without deleteServer callbacks.
        ttlById.clear();
        serversById.clear();

        searchMode = MODE_DISCOVERY;
        // The 2000 ms receive timeout lets the receive loop recheck stopped. setBroadcast(true) is
        // needed before sending to a broadcast address.
        try {
            // ソケット作成
            socket = new DatagramSocket();

            // 接続できない場合に永遠に受信しないように 2sec に設定してみる
            socket.setSoTimeout(2000);
            // ブロードキャストの設定
            socket.setBroadcast(true);
        } catch (SocketException ex) {
            CompanionUtilLog.error("startDiscovery Exception[" + ex.getClass() + "]");
            // Stays null, so isDiscovery returns false and a later start is allowed.
            socket = null;
            return false;
        }

        // 許可するNpTitleIdの更新
        this.allowedTitleIds = null;
        if (allowedTitleIds != null) {
            // The list is copied, so later changes to the caller's list do not affect matching.
            this.allowedTitleIds = new ArrayList<String>(allowedTitleIds);
        }

        // 送信スレッド
        sendThread = new UdpSendThread();

        // 受信スレッド
        receiveThread = new UdpReceiveThread();

        stopped = false;
        sendThread.start();
        receiveThread.start();

        return true;
    }

    /**
     * ディスカバリー機能の終了
     */
    synchronized void stopDiscovery() {
        // Interrupting ends the sender's sleep, and closing the socket makes a blocked receive
        // throw at once instead of after its timeout. socket is cleared only after the joins, so
        // isDiscovery stays true until both threads end. stopped stays true until the next start,
        // which makes a repeated stop return early. An interrupt while joining abandons the wait,
        // but socket is still cleared.
        CompanionUtilLog.debug("stopDiscovery called");

        // 下記以外の状態では何もしない。
        if(stopped) {
            CompanionUtilLog.debug("stopDiscovery called twice (but no problem)");
            return;
        }

        stopped = true;

        if(sendThread != null) sendThread.interrupt();
        if(receiveThread != null) receiveThread.interrupt();
        if(socket != null) socket.close();

        try {
            if(sendThread != null) sendThread.join();
            if(receiveThread != null) receiveThread.join();
        } catch(InterruptedException ex) {
            // 例外はキャッチするが何もしない
        }

        socket = null;
    }

}
