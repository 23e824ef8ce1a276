package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.database.MessageStore;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.newMessaging.MessageProcessor;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DialerStatus;
import com.elvalio.itelmobiledialer.util.Md5Hex;
import com.elvalio.itelmobiledialer.util.RandomUtils;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The signalling engine: fetches the operator's config, registers with the switch and carries
 * signup, rate, SMS, IM, presence and call signalling over the scrambled switch link.
 *
 * Every packet is SIP-like CRLF text, scrambled by PacketScrambler with the config's keys and
 * framed by the config's HEADER and FOOTER bytes; over TCP each packet is preceded by its length
 * (two bytes, big endian). The config itself is asked for with the default (zero) keys.
 */
public final class SIPProvider {
    private static final String TAG = "SIPProvider";
    /**
     * The host part of every request URI, From and To.
     */
    static final String DOMAIN = "itel";

    // Call states
    public static final int CALL_IDLE = 0;
    public static final int CALL_CALLING = 1;
    public static final int CALL_RINGING = 2;
    public static final int CALL_INCOMING = 3;
    public static final int CALL_CONNECTED = 4;
    public static final int CALL_ENDED = 5;

    // The maker's release certificate (SHA-1); builds signed otherwise send hold music in calls
    private static final String RELEASE_CERTIFICATE = "3f9c1e5b7a20d46c88e1f0b2a9d4c7e6315b08fa";

    // The operator's config; filled from the config service when the provider starts
    private static final StunInfo config = new StunInfo();
    private static volatile String version = "";
    private static final Random random = new Random();

    public static volatile boolean registered;
    public static volatile boolean presencePublished;
    public static volatile boolean isConnected;
    public static volatile String balance = "";
    public static volatile String currency = "";
    // seconds billed as one minute; empty until the switch tells
    public static final ByteArray durationBase = new ByteArray(8);
    public static boolean smsSignupEnabled;

    public final PresenceManager presenceManager;
    // REGISTER is sent every cycle while this is above zero
    public volatile int registerRequests;
    public volatile int incomingCallType;

    private final DialerService service;
    private final SharedPreferences preferences;
    /**
     * "555" and 8 random digits, e.g. "55504918273". Fixed for the provider's life; it tags our
     * side in requests and in answers to incoming calls.
     */
    private final String toTag;
    private final Object sendLock = new Object();
    private final byte[] sendBuffer = new byte[16384];
    // sends asked from the main thread go out one by one, in order
    private final java.util.concurrent.ExecutorService sender = java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * running keeps the loops going; active false makes the receive loop read and discard packets.
     */
    private volatile boolean running;
    private volatile boolean active = true;
    private volatile boolean subscriptionsDone;
    private DatagramSocket socket;
    private Socket tcpSocket;
    private DataInputStream tcpInput;
    private OutputStream tcpOutput;
    private InetSocketAddress switchAddress;
    private InetSocketAddress signupAddress;
    private RegistrationThread registrationThread;
    private SubscriptionThread subscriptionThread;
    private MessageProcessor messageProcessor;
    private InCallRetransmissionThread retransmissionThread;
    /**
     * One CSeq counter for every request this provider builds; the first is 1.
     */
    private int sequence;
    private String authNonce = "";
    /**
     * Allows one digest answer per challenge; a second 401 is treated as a failure.
     */
    private boolean challengeAnswered;

    private volatile int callState = CALL_IDLE;
    private String callId = "";
    private String callNumber = "";
    private String callFromTag = "";
    private boolean outgoingCall;
    private int lastLogType;
    private long callStartTime;
    private long connectTime;

    public SIPProvider(DialerService service) {
        this.service = service;
        this.preferences = service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        this.presenceManager = new PresenceManager(service);
        ByteArray tag = new ByteArray();
        tag.append("555");
        appendRandomDigits(tag);
        this.toTag = tag.toString();
    }

    /**
     * The one StunInfo every provider shares. applyConfig refills it in place, so a reference
     * taken once stays current.
     */
    public static StunInfo getConfig() {
        return config;
    }

    /** The version of the config the server sent. */
    public static String getVersion() {
        return version;
    }

    public static void appendRandomDigits(ByteArray target) {
        // Eight digits, each 0 to 9.
        for (int i = 0; i < 8; i++) {
            target.appendByte('0' + random.nextInt(10));
        }
    }

    public Context getContext() {
        return service;
    }

    public DialerService getCallHandler() {
        return service;
    }

    public String getUserName() {
        return preferences.getString("username", "");
    }

    public String getToTag() {
        return toTag;
    }

    public boolean isRunning() {
        return running;
    }

    // ---------------------------------------------------------------- life cycle

    /** Fetches the config, opens the switch link and starts the registration, presence and IM threads. */
    public void startProvider() {
        // Set before the loop, so setActive(false) during the config wait ends it.
        running = true;
        // Each round waits up to 3 s for a reply, then 3 s more, until a config arrives or the
        // provider stops.
        while (running && !fetchConfig()) {
            pause(3000);
        }
        if (!running) {
            return;
        }
        // A failed open leaves both sockets null; runProvider then pauses a second each round and
        // tries to connect TCP.
        try {
            openTransport();
        } catch (IOException e) {
            Log.e(TAG, "cannot reach the switch", e);
        }
        // Set even when the switch could not be reached.
        isConnected = true;
        DialerStatus.setReady(true);
        messageProcessor = new MessageProcessor(service, this);
        messageProcessor.start();
        retransmissionThread = new InCallRetransmissionThread(this);
        registrationThread = new RegistrationThread(this);
        registrationThread.start();
        // The presence subscription thread runs only when the config enables IM.
        if (config.IM) {
            subscriptionThread = new SubscriptionThread(this);
            subscriptionThread.start();
        }
        // Last, so the receive thread started there finds the transport and messageProcessor in
        // place.
        service.onProviderStarted();
    }

    /** The receive loop; returns when the provider stops. */
    public void runProvider() {
        // Kept apart from sendBuffer, since receiving and sending run on different threads. Longer
        // UDP datagrams are cut to 16384 bytes.
        byte[] buffer = new byte[16384];
        while (running) {
            try {
                int length;
                if (tcpSocket != null) {
                    // The two-byte big-endian length that send writes before each packet.
                    length = tcpInput.readUnsignedShort();
                    tcpInput.readFully(buffer, 0, length);
                } else if (socket != null) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    length = packet.getLength();
                } else {
                    pause(1000);
                    restartTcpConnection(false); // the switch was out of reach when the provider started
                    continue;
                }
                // While not active, packets are read and dropped.
                if (active) {
                    ByteArray message;
                    synchronized (sendLock) { // a config refresh changes the keys under this lock
                        message = unwrap(buffer, length);
                    }
                    if (message != null) {
                        handleMessage(message);
                    }
                }
            } catch (SocketTimeoutException e) {
                // nothing arrived: loop
            } catch (IOException e) {
                // After a stop, the closed socket's exception is expected; only a running provider
                // reconnects.
                if (running) {
                    Log.w(TAG, "switch link lost: " + e.getMessage());
                    pause(1000);
                    restartTcpConnection(true);
                }
            } catch (RuntimeException e) {
                // A malformed packet is logged and skipped; the loop goes on.
                Log.e(TAG, "bad packet", e);
            }
        }
    }

    /** Stops (false) the provider: threads end, the link closes; true only clears the pause. */
    public void setActive(boolean active) {
        // setActive(true) only lets received packets through again; nothing is restarted.
        this.active = active;
        if (active) {
            return;
        }
        if (registered) {
            // The unregister goes out on the caller's thread before the link closes.
            sendRegister(0);
        }
        // The loops stop before the transport closes, so a closed socket reads as a stop, not a
        // lost link.
        running = false;
        registered = false;
        isConnected = false;
        DialerStatus.setReady(false);
        if (callState != CALL_IDLE) {
            endCall();
        }
        if (registrationThread != null) {
            registrationThread.stopRegistration();
        }
        if (subscriptionThread != null) {
            subscriptionThread.stopSubscriptions();
        }
        if (messageProcessor != null) {
            messageProcessor.stopProcessor();
        }
        if (retransmissionThread != null && retransmissionThread.isAlive()) {
            retransmissionThread.stopRetransmission();
        }
        closeTransport();
        // Any post() after this is rejected and logged, not sent.
        sender.shutdown();
        // Last, so a restart begins only after all of the above.
        service.onProviderStopped();
    }

    /** After a network change: a new link and a fresh registration. */
    public void refresh() {
        // One REGISTER is forced; cancelDelay makes it go now, not at the end of the current wait.
        registerRequests = 1;
        if (registrationThread != null) {
            registrationThread.cancelDelay();
        }
    }

    /** Asks the config service again (the "STUN request") and reopens the link to the switch. */
    public void doBackgroundWork() {
        // Blocks for up to 3 s. The link is reopened only when a new config arrived; a failed
        // request keeps the old config and link.
        if (fetchConfig()) {
            restartTcpConnection(true);
        }
        if (isRegistrationPaused() && canResumeRegistration()) {
            resumeRegistration();
        }
        refresh();
    }

    public boolean isRegistrationPaused() {
        return registrationThread != null && registrationThread.isPaused();
    }

    public boolean canResumeRegistration() {
        // switchAddress is set by openTransport, so never before a config has arrived.
        return running && switchAddress != null;
    }

    public void resumeRegistration() {
        // Call only after isRegistrationPaused() is true, which implies a registration thread.
        registrationThread.resumeRegistration();
    }

    public void pauseRegistration() {
        if (registrationThread != null) {
            registrationThread.pause();
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller's loop can see it; the sleep just ends
            // early.
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- config

    private InetSocketAddress configServer() {
        // Split at the last colon into host and port. A value with no colon throws, which
        // fetchConfig treats as a failed request.
        String address = preferences.getString("config_server", service.getString(R.string.config_server));
        int colon = address.lastIndexOf(':');
        return new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }

    /** One CONFIG request to the config service; fills StunInfo from the reply. */
    boolean fetchConfig() {
        DatagramSocket configSocket = null;
        try {
            // A fresh socket per request, closed in finally.
            configSocket = new DatagramSocket();
            configSocket.setSoTimeout(3000);
            // The request URI is the operator code at DOMAIN, e.g. "op@itel".
            StringBuilder request = requestLine("CONFIG", preferences.getString("op_code", "") + "@" + DOMAIN);
            header(request, "Call-ID", "config-" + System.currentTimeMillis());
            header(request, "CSeq", "1 CONFIG");
            header(request, "X-OpCode", preferences.getString("op_code", ""));
            header(request, "X-Version", version);
            byte[] packet = new byte[4096];
            // The text must fit in the 4096-byte packet.
            byte[] text = finish(request, "").getBytes("UTF-8");
            System.arraycopy(text, 0, packet, 0, text.length);
            byte[] defaultKeys = new byte[7];
            int end = PacketScrambler.encodePacket(packet, 0, text.length, defaultKeys);
            configSocket.send(new DatagramPacket(packet, end, configServer()));
            byte[] reply = new byte[16384];
            DatagramPacket in = new DatagramPacket(reply, reply.length);
            configSocket.receive(in);
            int length = PacketScrambler.decodePacket(reply, 0, in.getLength(), defaultKeys);
            // 0 or less: the reply did not decode.
            if (length <= 0) {
                return false;
            }
            ByteArray message = new ByteArray(length);
            message.append(reply, 0, length);
            // Only a 200 changes the config; any other reply leaves the previous one.
            if (statusCode(message) != 200) {
                return false;
            }
            applyConfig(message);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "config request failed: " + e);
            return false;
        } finally {
            if (configSocket != null) {
                configSocket.close();
            }
        }
    }

    /** The reply's body holds "Name: value" lines named after StunInfo's fields. */
    private void applyConfig(ByteArray message) {
        synchronized (sendLock) { // the senders scramble with these keys under this lock
            // Reset and refill happen under sendLock, so no packet is scrambled or unscrambled
            // with half-applied keys. Entries missing from the reply go back to the reset
            // defaults, not to their previous values.
            config.reset();
            durationBase.reset();
            // Read first, but published only after the fields are set.
            String newVersion = value(message, "X-Version: ");
            for (String line : body(message).split("\r\n")) {
                // Only lines with ": " after at least one character; the value is everything after
                // the first ": ".
                int colon = line.indexOf(": ");
                if (colon > 0) {
                    setConfigField(line.substring(0, colon), line.substring(colon + 2));
                }
            }
            version = newVersion;
        }
        Log.i(TAG, "config: " + config);
    }

    @SuppressWarnings("unchecked")
    private void setConfigField(String name, String value) {
        if (name.equals("durationBase")) {
            // Appended as text, so repeated durationBase lines join together.
            durationBase.append(value);
            return;
        }
        try {
            // getField finds public fields only, and the name must match exactly; unknown names
            // are logged and skipped. An ArrayList field gains one item per line of its name.
            Field field = StunInfo.class.getField(name);
            Class<?> type = field.getType();
            if (type == boolean.class) {
                // "1", or "true" in any case, is true; anything else is false.
                field.setBoolean(config, value.equals("1") || value.equalsIgnoreCase("true"));
            } else if (type == int.class) {
                field.setInt(config, name.endsWith("IP") || name.endsWith("Int") ? ipToInt(value) : Integer.parseInt(value));
            } else if (type == long.class) {
                field.setLong(config, Long.parseLong(value));
            } else if (type == String.class) {
                field.set(config, value);
            } else if (type == ArrayList.class) {
                ((ArrayList<String>) field.get(config)).add(value);
            } else if (type == ByteArray.class) {
                ByteArray bytes = new ByteArray(value.length() + 16);
                // These values are hex pairs, e.g. "0aff" gives bytes 0x0a and 0xff. An odd last
                // digit is dropped.
                if (name.equals("keys") || name.endsWith("HEADER") || name.equals("FOOTER")) {
                    // A non-hex pair throws before field.set, so the field keeps its reset value.
                    for (int i = 0; i + 1 < value.length(); i += 2) {
                        bytes.appendByte(Integer.parseInt(value.substring(i, i + 2), 16));
                    }
                } else {
                    bytes.append(value);
                }
                field.set(config, bytes);
            }
        } catch (NoSuchFieldException e) {
            Log.d(TAG, "unknown config entry " + name);
        } catch (Exception e) {
            // One bad value affects only its own field; later lines still apply.
            Log.w(TAG, "bad config entry " + name + ": " + value);
        }
    }

    private static int ipToInt(String dotted) {
        if (!dotted.contains(".")) {
            return Integer.parseInt(dotted);
        }
        int ip = 0;
        for (String part : dotted.split("\\.")) {
            ip = (ip << 8) | Integer.parseInt(part);
        }
        return ip;
    }

    // ---------------------------------------------------------------- transport

    private void openTransport() throws IOException {
        // The switch's host name, if it is one, is resolved here on the start thread.
        switchAddress = new InetSocketAddress(config.SWITCH_IP.toString(), config.SWITCH_PORT);
        // Signup goes to the switch unless the config names a usable signup address and a port.
        signupAddress = config.isAutoSignupIpInvalid() || config.AUTOSIGNUP_PORT == 0 ? switchAddress
                : new InetSocketAddress(config.AUTOSIGNUP_IP.toString(), config.AUTOSIGNUP_PORT);
        // Filled from the resolved address only when the config left it 0.
        if (config.switchIPInt == 0) {
            config.switchIPInt = ipToInt(switchAddress.getAddress().getHostAddress());
        }
        if (config.useTCPforSignaling) {
            connectTcp();
        } else {
            // Not connected: every send names its destination. The 1 s timeout lets the receive
            // loop check running.
            socket = new DatagramSocket();
            socket.setSoTimeout(1000);
        }
    }

    private void connectTcp() throws IOException {
        Socket s = new Socket();
        s.connect(switchAddress, 5000);
        // Connecting waits up to 5 s; reads time out after 1 s, so the receive loop checks
        // running.
        s.setSoTimeout(1000);
        tcpInput = new DataInputStream(s.getInputStream());
        tcpOutput = s.getOutputStream();
        // Set last: runProvider and send choose TCP by tcpSocket, so the streams must be ready
        // first.
        tcpSocket = s;
    }

    /** Drops the TCP link to the switch and connects again. */
    public void restartTcpConnection(boolean force) {
        // UDP has nothing to reconnect, and a stopped provider reconnects nothing.
        if (!config.useTCPforSignaling || !running) {
            return;
        }
        synchronized (sendLock) {
            // Unforced, it connects only when there is no link yet.
            if (tcpSocket != null && !force) {
                return;
            }
            try {
                if (tcpSocket != null) {
                    tcpSocket.close();
                }
                connectTcp();
            } catch (IOException e) {
                // tcpSocket still holds the closed socket, so the next read fails and a new try
                // follows a second later.
                Log.w(TAG, "TCP reconnect failed: " + e.getMessage());
            }
        }
    }

    private void closeTransport() {
        // Under sendLock, so no send is halfway through when the sockets close.
        synchronized (sendLock) {
            if (socket != null) {
                socket.close();
            }
            try {
                if (tcpSocket != null) {
                    tcpSocket.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /** Scrambles one signalling packet and sends it to the switch. */
    public void sendPacket(ByteArray packet) {
        send(packet.arr, packet.offset, packet.length, switchAddress);
    }

    public void sendData(ByteArray data) {
        sendPacket(data);
    }

    public void sendText(String text) {
        sendPacket(new ByteArray(text));
    }

    private void send(byte[] data, int offset, int length, InetSocketAddress to) {
        synchronized (sendLock) {
            try {
                // Layout: HEADER, scrambled text, FOOTER. encodePacket returns the index just past
                // the scrambled text.
                int headerLength = config.getHeaderLength();
                if (headerLength > 0) {
                    System.arraycopy(config.HEADER.arr, config.HEADER.offset, sendBuffer, 0, headerLength);
                }
                System.arraycopy(data, offset, sendBuffer, headerLength, length);
                int end = PacketScrambler.encodePacket(sendBuffer, headerLength, length, config.keys.getBytes());
                // A negative end means the scrambler refused; nothing is sent.
                if (end < 0) {
                    return;
                }
                int footerLength = config.getFooterLength();
                if (footerLength > 0) {
                    System.arraycopy(config.FOOTER.arr, config.FOOTER.offset, sendBuffer, end, footerLength);
                }
                end += footerLength;
                if (tcpSocket != null) {
                    // Length prefix, big endian, e.g. end 300 gives 0x01 0x2C. Both writes happen
                    // under sendLock, so packets never interleave.
                    tcpOutput.write(new byte[]{(byte) (end >> 8), (byte) end});
                    tcpOutput.write(sendBuffer, 0, end);
                    tcpOutput.flush();
                } else if (socket != null && to != null) {
                    socket.send(new DatagramPacket(sendBuffer, end, to));
                }
            } catch (IOException e) {
                Log.w(TAG, "send failed: " + e.getMessage());
            }
        }
    }

    /** Takes HEADER and FOOTER off a received packet and unscrambles it. */
    private ByteArray unwrap(byte[] buffer, int length) {
        int start = config.getHeaderLength();
        // The caller holds sendLock, since a config refresh swaps the keys. The footer is cut by
        // shortening the length.
        int end = PacketScrambler.decodePacket(buffer, start, length - config.getFooterLength(), config.keys.getBytes());
        if (end <= start) {
            return null;
        }
        ByteArray message = new ByteArray(end - start + 16);
        message.append(buffer, start, end - start);
        return message;
    }

    /** Sends text to the switch from a worker thread (callers may be on the main thread). */
    private void post(String text) {
        post(text, switchAddress);
    }

    private void post(String text, InetSocketAddress to) {
        try {
            // Once the provider has stopped, the executor rejects the task and the text is
            // dropped.
            sender.execute(new PacketSendTask(this, text, to));
        } catch (java.util.concurrent.RejectedExecutionException stopped) {
            Log.w(TAG, "provider stopped, not sent");
        }
    }

    void sendNow(String text, InetSocketAddress to) {
        // Sends on the caller's thread; callers on the main thread go through post(), since
        // network I/O there throws on Android.
        byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        send(bytes, 0, bytes.length, to);
    }

    // ---------------------------------------------------------------- message text

    private StringBuilder requestLine(String method, String target) {
        StringBuilder text = new StringBuilder();
        text.append(method).append(" sip:").append(target).append(" SIP/2.0\r\n");
        return text;
    }

    private StringBuilder request(String method, String target, String id, int cseq) {
        StringBuilder text = requestLine(method, target + "@" + DOMAIN);
        // A new branch for each request: "z9hG4bK" and 8 digits.
        ByteArray branch = new ByteArray();
        branch.append("z9hG4bK");
        appendRandomDigits(branch);
        // Via says UDP whichever transport carries the packet.
        header(text, "Via", "SIP/2.0/UDP " + DOMAIN + ";branch=" + branch);
        header(text, "From", "<sip:" + getUserName() + "@" + DOMAIN + ">;tag=" + toTag);
        header(text, "To", "<sip:" + target + "@" + DOMAIN + ">");
        header(text, "Call-ID", id);
        header(text, "CSeq", cseq + " " + method);
        return text;
    }

    private static void header(StringBuilder text, String name, String value) {
        text.append(name).append(": ").append(value).append("\r\n");
    }

    /** Content-Length is always the last header. */
    private static String finish(StringBuilder text, String body) {
        // Counts UTF-8 bytes, not chars: a body of "é" gives 2.
        int length = body.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
        return text.append("Content-Length: ").append(length).append("\r\n\r\n").append(body).toString();
    }

    private synchronized int nextSequence() {
        // Synchronized because several threads build requests.
        return ++sequence;
    }

    private static String newCallId() {
        // The time in ms followed by 8 random digits.
        ByteArray id = new ByteArray();
        appendRandomDigits(id);
        return System.currentTimeMillis() + id.toString();
    }

    static String value(ByteArray message, String key) {
        ByteArray out = new ByteArray(64);
        message.getStrValueUptoSlashR(key, out, 1000);
        return out.toString().trim();
    }

    private static String body(ByteArray message) {
        // Everything after the first blank line; "" when there is none.
        int start = message.iTelStrstr("\r\n\r\n");
        return start < 0 ? "" : new String(message.arr, message.offset + start + 4, message.length - start - 4,
                java.nio.charset.StandardCharsets.UTF_8);
    }

    private static int statusCode(ByteArray message) {
        // Only a message starting with "SIP/2.0 " has a status code. Requests give 0, which
        // handleMessage reads as "a request".
        if (message.iTelStrstr("SIP/2.0 ") != 0) {
            return 0;
        }
        try {
            // The three characters after "SIP/2.0 ", e.g. "SIP/2.0 180 Ringing" gives 180.
            return Integer.parseInt(new String(message.arr, message.offset + 8, 3, "US-ASCII"));
        } catch (Exception e) {
            return 0;
        }
    }

    private static String userOf(ByteArray message, String header) {
        // "From: <sip:123@itel>;tag=x" gives "123". With no '@', the whole rest is returned.
        String value = value(message, header + ": <sip:");
        int at = value.indexOf('@');
        return at < 0 ? value : value.substring(0, at);
    }

    private String response(ByteArray message, int code, String reason) {
        // The answer copies From, To, Call-ID and CSeq from the request; Via is not echoed.
        StringBuilder text = new StringBuilder("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
        header(text, "From", value(message, "From: "));
        header(text, "To", value(message, "To: "));
        header(text, "Call-ID", value(message, "Call-ID: "));
        header(text, "CSeq", value(message, "CSeq: "));
        return text.toString();
    }

    private void reply(ByteArray message, int code, String reason, String extra) {
        sendNow(response(message, code, reason) + extra + "Content-Length: 0\r\n\r\n", switchAddress);
    }

    // ---------------------------------------------------------------- incoming

    private void handleMessage(ByteArray message) {
        int code = statusCode(message);
        String cseq = value(message, "CSeq: ");
        // Responses are routed by the CSeq method, e.g. "2 INVITE" gives "INVITE".
        String method = cseq.substring(cseq.indexOf(' ') + 1);
        String event = value(message, "Event: ");
        if (code > 0) {
            onResponse(message, code, method, event);
        } else {
            // The text before the first space; with no space, the method is "".
            String requestMethod = new String(message.arr, message.offset,
                    Math.max(0, message.iTelStrstr(" ")), java.nio.charset.StandardCharsets.US_ASCII);
            onRequest(message, requestMethod, event);
        }
    }

    private void onResponse(ByteArray message, int code, String method, String event) {
        // Order matters: an ACK with Event "im" falls through to the message branch, any other ACK
        // is call signalling.
        if (method.equals("REGISTER")) {
            onRegisterResponse(message, code);
        } else if (method.equals("PUBLISH")) {
            presencePublished = code == 200;
        } else if (method.equals("SUBSCRIBE") && event.equals("presence")) {
            String cseq = value(message, "CSeq: ");
            if (subscriptionThread != null) {
                // The CSeq number is the id sendSubscription(payload, type, id) used; any
                // response, error or not, removes that entry.
                subscriptionThread.removeSubscription(Integer.parseInt(cseq.substring(0, cseq.indexOf(' '))));
            }
        } else if (method.equals("SIGNUP")) {
            onSignupResponse(message);
        } else if (method.equals("RATE")) {
            if (code == 200) {
                service.showRateDuration(userOf(message, "To"), service.getString(R.string.rate_duration_format,
                        value(message, "X-Rate: "), value(message, "X-Currency: "), value(message, "X-Duration: ")));
            }
        } else if (method.equals("INVITE") || method.equals("BYE") || (method.equals("ACK") && !event.equals("im"))) {
            onCallResponse(message, code, method);
        } else if (method.equals("MESSAGE") || method.equals("ACK") || event.equals("group")) {
            // Any code but 100 and 200 counts as not found.
            Message.MessageType type = code == 100 ? Message.MessageType.IM_100_TRYING
                    : code == 200 ? Message.MessageType.IM_200_OK_RECV : Message.MessageType.IM_404_NOT_FOUND;
            messageProcessor.parseMessage(message, message.length, type, null);
        }
    }

    private void onRequest(ByteArray message, String method, String event) {
        // Incoming IMs are answered by MessageProcessor through sendMessage(Message); presence
        // NOTIFYs and SMS are answered here.
        if (method.equals("MESSAGE")) {
            messageProcessor.parseMessage(message, message.length, Message.MessageType.IM_RECEIVE,
                    Message.MessageStatus.IM_SEND_TRYING);
        } else if (method.equals("ACK") && event.equals("im")) {
            messageProcessor.parseMessage(message, message.length, Message.MessageType.IM_ACK_RECV, null);
        } else if (event.equals("group")) {
            String action = value(message, "X-Action: ");
            // An unknown action counts as a member removal.
            Message.MessageStatus status = action.equals("create") ? Message.MessageStatus.IM_GROUP_CREATE
                    : action.equals("leave") ? Message.MessageStatus.IM_GROUP_LEAVE
                    : action.equals("subject") ? Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE
                    : action.equals("add") ? Message.MessageStatus.IM_GROUP_UPDATE_ADD
                    : Message.MessageStatus.IM_GROUP_UPDATE_REMOVE;
            messageProcessor.parseMessage(message, message.length, method.equals("SUBSCRIBE")
                    ? Message.MessageType.IM_GROUP_SUBSCRIBE_RECV : Message.MessageType.IM_GROUP_UPDATE_RECV, status);
        } else if (method.equals("NOTIFY") && event.equals("presence")) {
            onPresenceNotify(message);
            // The 200 goes out after the presence is stored.
            reply(message, 200, "OK", "");
        } else if (method.equals("SMS")) {
            String from = userOf(message, "From");
            String text = body(message);
            // Stored as incoming (0) before the 200; the notification follows.
            MessageStore.getInstance(service).addSms(from, 0, System.currentTimeMillis(), text);
            reply(message, 200, "OK", "");
            service.onIncomingMessage(from, text);
        } else if (method.equals("INVITE") || method.equals("BYE") || method.equals("CANCEL") || method.equals("ACK")) {
            onCallRequest(message, method);
        }
    }

    // ---------------------------------------------------------------- registration

    /** REGISTER for expirySeconds; 0 unregisters. */
    public void sendRegister(int expirySeconds) {
        String user = getUserName();
        String password = preferences.getString("password", "");
        // Nothing goes out without a username, or before openTransport has set the switch address.
        if (user.length() == 0 || switchAddress == null) {
            return;
        }
        // The Call-ID stays "reg-" plus the user for every REGISTER; only the CSeq changes.
        StringBuilder text = request("REGISTER", user, "reg-" + user, nextSequence());
        header(text, "Expires", String.valueOf(expirySeconds));
        // the push token, so the switch can wake the app
        header(text, "X-Push-Token", preferences.getString("gcm_registration_id", ""));
        if (authNonce.length() > 0) {
            // The response is the MD5 hex of "user:nonce:password".
            ByteArray secret = new ByteArray(user + ":" + authNonce + ":" + password);
            ByteArray digest = new ByteArray(64);
            Md5Hex.appendMd5Hex(digest, secret);
            header(text, "Authorization", "Digest username=\"" + user + "\", nonce=\"" + authNonce
                    + "\", response=\"" + digest + "\"");
        }
        sendNow(finish(text, ""), switchAddress);
        // Marked unregistered at once, without waiting for the switch's answer.
        if (expirySeconds == 0) {
            registered = false;
            service.setRegistered(false);
        }
    }

    private void onRegisterResponse(ByteArray message, int code) {
        if (code == 401 && !challengeAnswered) { // a challenge to the answer itself means a wrong password
            challengeAnswered = true;
            String challenge = value(message, "WWW-Authenticate: ");
            int start = challenge.indexOf("nonce=\"") + 7;
            authNonce = challenge.substring(start, challenge.indexOf('"', start));
            // The answer reuses the challenge's Expires, or 60 when absent; a negative value
            // becomes 0, an unregister.
            sendRegister(Math.max(0, Integer.parseInt(value(message, "Expires: ").length() > 0
                    ? value(message, "Expires: ") : "60")));
        } else if (code == 200) {
            challengeAnswered = false;
            // A 200 with Expires 0 answers an unregister.
            boolean unregistered = value(message, "Expires: ").equals("0");
            registered = !unregistered;
            // Stops the forced REGISTERs.
            registerRequests = 0;
            if (registered) {
                balance = value(message, "X-Balance: ");
                currency = value(message, "X-Currency: ");
            }
            service.setRegistered(registered);
            service.setBalanceText(registered ? service.getString(R.string.balance_colon) + balance + " " + currency : "");
            service.setStatusText(service.getString(registered ? R.string.registered : R.string.registering));
        } else {
            // Any other code drops the nonce and the retry flag, so the next REGISTER starts
            // without credentials.
            registered = false;
            authNonce = "";
            challengeAnswered = false;
            service.setRegistered(false);
            service.setStatusText(service.getString(R.string.registration_failed));
        }
    }

    /** Keeps the NAT binding to the switch open between registrations. */
    public void sendKeepAlive() {
        // The same Call-ID per user, with a new CSeq each time.
        sendNow(finish(request("OPTIONS", getUserName(), "ka-" + getUserName(), nextSequence()), ""), switchAddress);
    }

    // ---------------------------------------------------------------- signup

    /** 100 asks for a signup, 101 sends the PIN (TEMP_PIN), 102 asks for the PIN by a voice call. */
    public void sendRequest(int code, String pin) {
        // Falls back to the username when no phone number is stored.
        String number = preferences.getString("phone", getUserName());
        StringBuilder text = request("SIGNUP", number, "signup-" + number, nextSequence());
        header(text, "X-Request", String.valueOf(code));
        header(text, "X-Device", String.valueOf(RandomUtils.getDeviceId(service)));
        if (pin != null) {
            header(text, "X-Pin", pin);
        }
        // Posted, since signup may be asked for from the main thread. Nothing goes out before
        // openTransport.
        if (signupAddress != null) {
            post(finish(text, ""), signupAddress);
        }
    }

    private void onSignupResponse(ByteArray message) {
        String result = value(message, "X-Result: ");
        SharedPreferences.Editor editor = preferences.edit();
        // Only these two results change the preferences; every result, unknown ones too, is
        // broadcast.
        if (result.equals("pin_received")) {
            editor.putString("TEMP_PIN", value(message, "X-Pin: "));
        } else if (result.equals("success")) {
            // the switch names the number: an SMS signup did not know it
            String number = value(message, "X-Number: ");
            editor.putString("username", number).putString("phone", number);
            editor.putString("password", value(message, "X-Password: "));
            // The new credentials register at once.
            registerRequests = 1;
        }
        // Written before the broadcast, so receivers read the new values.
        editor.commit();
        Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
        intent.putExtra("requesttype", result);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    // ---------------------------------------------------------------- rate and SMS

    /** Asks the switch for the rate of a number and the minutes the balance buys. */
    public void requestRateDuration(String number) {
        post(finish(request("RATE", number, "rate-" + number, nextSequence()), ""));
    }

    public void sendSms(String number, String text) {
        // Stored as outgoing (1) before sending. Each SMS gets its own Call-ID, and the text is
        // the body.
        MessageStore.getInstance(service).addSms(number, 1, System.currentTimeMillis(), text);
        post(finish(request("SMS", number, newCallId(), nextSequence()), text));
    }

    // ---------------------------------------------------------------- instant messages

    public void sendMessage(String to, String text, boolean group) {
        messageProcessor.sendMessage(to, text, group);
    }

    /** Puts one queued message of MessageProcessor on the wire, as its type asks. */
    public void sendMessage(Message message) {
        // A group id, when present, is the target instead of the user.
        String target = message.getGroupId().length() > 0 ? message.getGroupId() : message.getUser();
        switch (message.getMsgType()) {
            case IM_SEND: {
                StringBuilder text = imRequest("MESSAGE", target, message);
                header(text, "Timestamp", String.valueOf(message.getTimeStamp()));
                if (message.isMultiPart()) {
                    header(text, "X-iTelMultiPartIM", message.getMultiPartNumber());
                }
                sendNow(finish(text, message.getMsgContent()), switchAddress);
                break;
            }
            case IM_ACK_SEND:
                sendNow(finish(imRequest("ACK", target, message), ""), switchAddress);
                break;
            case IM_GROUP_SUBSCRIBE_SEND:
            case IM_GROUP_UPDATE_SEND: {
                boolean create = message.getMsgType() == Message.MessageType.IM_GROUP_SUBSCRIBE_SEND;
                StringBuilder text = imRequest(create ? "SUBSCRIBE" : "NOTIFY", target, message);
                header(text, "X-Action", actionOf(message.getMsgStatus()));
                sendNow(finish(text, ""), switchAddress);
                break;
            }
            case IM_RECEIVE:
            case IM_GROUP_SUBSCRIBE_RECV:
            case IM_GROUP_UPDATE_RECV: {
                String method = message.getMsgType() == Message.MessageType.IM_RECEIVE ? "MESSAGE"
                        : message.getMsgType() == Message.MessageType.IM_GROUP_SUBSCRIBE_RECV ? "SUBSCRIBE" : "NOTIFY";
                // Answers a received message from its stored fields, with Event "im" for messages
                // and "group" otherwise.
                StringBuilder text = new StringBuilder("SIP/2.0 200 OK\r\n");
                header(text, "From", "<sip:" + message.getFromUser() + "@" + DOMAIN + ">;tag=" + message.getFromTag());
                header(text, "To", "<sip:" + getUserName() + "@" + DOMAIN + ">;tag=" + message.getToTag());
                header(text, "Call-ID", message.getCallID());
                header(text, "CSeq", message.getSequenceNumber() + " " + method);
                header(text, "Event", method.equals("MESSAGE") ? "im" : "group");
                if (message.getGroupId().length() > 0) {
                    header(text, "X-GroupID", message.getGroupId());
                }
                sendNow(finish(text, ""), switchAddress);
                break;
            }
            default:
                break;
        }
    }

    private StringBuilder imRequest(String method, String target, Message message) {
        StringBuilder text = requestLine(method, target + "@" + DOMAIN);
        header(text, "Via", "SIP/2.0/UDP " + DOMAIN + ";branch=" + message.getBranch());
        header(text, "From", "<sip:" + getUserName() + "@" + DOMAIN + ">;tag=" + message.getFromTag());
        header(text, "To", "<sip:" + target + "@" + DOMAIN + ">;tag=" + message.getToTag());
        header(text, "Call-ID", message.getCallID());
        header(text, "CSeq", message.getSequenceNumber() + " " + method);
        // Event "group" only for group SUBSCRIBE and NOTIFY; group MESSAGEs and ACKs carry "im"
        // plus X-GroupID.
        header(text, "Event", message.getGroupId().length() > 0 && !method.equals("MESSAGE")
                && !method.equals("ACK") ? "group" : "im");
        if (message.getGroupId().length() > 0) {
            header(text, "X-GroupID", message.getGroupId());
            header(text, "Subject", message.getGroupName());
            header(text, "X-Members", message.getGroupMembers());
        }
        return text;
    }

    private static String actionOf(Message.MessageStatus status) {
        switch (status) {
            case IM_GROUP_CREATE:
                return "create";
            case IM_GROUP_UPDATE_SUBJECT_CHANGE:
                return "subject";
            case IM_GROUP_UPDATE_ADD:
                return "add";
            case IM_GROUP_LEAVE:
                return "leave";
            default:
                return "remove";
        }
    }

    /** The delivery of a sent message: 100 at the server, 200 delivered, 404 failed. */
    public void sendResponse(String callId, short code, boolean isGroup) {
        // 100 gives 1, 200 gives 2, and any other code gives 3.
        MessageStore.getInstance(service).setDeliveryStatus(callId, code == 100 ? 1 : code == 200 ? 2 : 3);
    }

    public void notifyMessageSent(Message message, String content) {
        MessageStore.getInstance(service).saveMessage(message.getCallID(), message.getUser(), message.getGroupId(),
                1, 0, message.getTimeStamp(), content);
    }

    public void onMessageReceived(String callId, Message message) {
        MessageStore.getInstance(service).saveMessage(callId, message.getFromUser(), message.getGroupId(), 0, 2,
                message.getTimeStamp(), message.getMsgContent());
        service.onIncomingMessage(message.getFromUser(), message.getMsgContent());
    }

    public void createGroup(String groupName, String members) {
        // "g", the time in ms, and the username.
        String groupId = "g" + System.currentTimeMillis() + getUserName();
        messageProcessor.queueNewMessage(groupId, groupName, groupId, members,
                Message.MessageStatus.IM_GROUP_CREATE, Message.MessageType.IM_GROUP_SUBSCRIBE_SEND);
    }

    public void changeGroupName(String groupId, String groupName) {
        messageProcessor.queueNewMessage(groupId, groupName, groupId, "",
                Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE, Message.MessageType.IM_GROUP_UPDATE_SEND);
    }

    public void addGroupMember(String groupId, String number) {
        messageProcessor.queueNewMessage(groupId, "", groupId, number,
                Message.MessageStatus.IM_GROUP_UPDATE_ADD, Message.MessageType.IM_GROUP_UPDATE_SEND);
    }

    public void removeGroupMember(String groupId, String number) {
        messageProcessor.queueNewMessage(groupId, "", groupId, number,
                Message.MessageStatus.IM_GROUP_UPDATE_REMOVE, Message.MessageType.IM_GROUP_UPDATE_SEND);
    }

    public void onGroupSubscribe(String fromUser, String callId, String groupId, String groupName, String members,
                                 int isCreator) {
        MessageStore.getInstance(service).saveGroup(groupId, groupName, members, isCreator, 1);
    }

    public void onGroupQueryResponse(String groupId, String groupName, String members, int isOwner) {
        MessageStore.getInstance(service).saveGroup(groupId, groupName, members, isOwner, 1);
    }

    public void onGroupSubjectChanged(Message message) {
        // A group row holds name, comma-separated members, creator flag and membership flag, in
        // that order; an unknown group is ignored.
        String[] group = MessageStore.getInstance(service).getGroup(message.getGroupId());
        if (group != null) {
            MessageStore.getInstance(service).saveGroup(message.getGroupId(), message.getGroupName(), group[1],
                    Integer.parseInt(group[2]), Integer.parseInt(group[3]));
        }
    }

    public void onGroupMembersAdded(Message message) {
        changeMembers(message, true);
    }

    public void onGroupMembersRemoved(Message message) {
        changeMembers(message, false);
    }

    public void onGroupLeft(Message message) {
        String[] group = MessageStore.getInstance(service).getGroup(message.getGroupId());
        if (group != null) {
            // Leaving keeps the row but sets the membership flag to 0.
            MessageStore.getInstance(service).saveGroup(message.getGroupId(), group[0], group[1],
                    Integer.parseInt(group[2]), 0);
        }
    }

    private void changeMembers(Message message, boolean add) {
        MessageStore store = MessageStore.getInstance(service);
        String[] group = store.getGroup(message.getGroupId());
        if (group == null) {
            return;
        }
        List<String> members = new ArrayList<>();
        // Empty entries are skipped, since "" splits to one empty string.
        for (String member : group[1].split(",")) {
            if (member.length() > 0) {
                members.add(member);
            }
        }
        int member = Integer.parseInt(group[3]);
        // Adding skips numbers already present.
        for (String number : message.getGroupMembers().split(",")) {
            if (add && !members.contains(number)) {
                members.add(number);
            } else if (!add) {
                members.remove(number);
                // Removing our own number also clears the membership flag.
                if (number.equals(getUserName())) {
                    member = 0;
                }
            }
        }
        store.saveGroup(message.getGroupId(), group[0], android.text.TextUtils.join(",", members),
                Integer.parseInt(group[2]), member);
    }

    // ---------------------------------------------------------------- presence

    public void sendPresence(String status, String note) {
        StringBuilder text = request("PUBLISH", getUserName(), "pub-" + getUserName(), nextSequence());
        header(text, "Event", "presence");
        // An empty status is published as "available".
        header(text, "X-Status", status.length() > 0 ? status : "available");
        header(text, "X-Note", note);
        post(finish(text, ""));
    }

    /** Queues a subscription (0) or unsubscription (1) for one number of the contacts. */
    public void sendSubscription(String number, int type) {
        if (subscriptionThread == null) {
            return;
        }
        // An unsubscribe, or a number with no roster entry, sends just the number.
        String payload = number;
        List<String> names = DialerService.subscriptionMap == null ? null
                : DialerService.subscriptionMap.getValues(number);
        if (type == 0 && names != null) {
            StringBuilder entry = new StringBuilder();
            for (String name : names) {
                entry.append(entry.length() > 0 ? "," : "").append('"').append(name).append('"');
            }
            // Names A and B for 123 give "\"A\",\"B\"<123>"; an empty name list gives "<123>".
            payload = entry.append('<').append(number).append('>').toString();
        }
        subscriptionThread.addSubscription(type, payload);
    }

    /** One SUBSCRIBE (type 0) or unsubscribe (type 1); the switch answers with the same CSeq id. */
    public void sendSubscription(String payload, int type, int id) {
        // The Call-ID is fixed per user; the id goes in as the CSeq, so onResponse can find the
        // queued entry.
        StringBuilder text = request("SUBSCRIBE", getUserName(), "sub-" + getUserName(), id);
        header(text, "Event", "presence");
        header(text, "Expires", type == 0 ? "3600" : "0");
        sendNow(finish(text, payload), switchAddress);
    }

    /** Nothing is left to subscribe. */
    public void onSubscriptionsDone() {
        // Only the first call per provider commits.
        if (!subscriptionsDone) {
            subscriptionsDone = true;
            presenceManager.commit();
        }
    }

    private void onPresenceNotify(ByteArray message) {
        String number = value(message, "X-Presence-Of: ");
        String status = value(message, "X-Status: ");
        // available 0, away 1, busy 2; any other status gives 4.
        int state = status.equals("available") ? 0 : status.equals("away") ? 1 : status.equals("busy") ? 2 : 4;
        List<String> names = DialerService.subscriptionMap == null ? null
                : DialerService.subscriptionMap.getValues(number);
        // The first contact name for the number, or the number itself.
        String name = names == null || names.isEmpty() ? number : names.get(0);
        String lookupKey = com.elvalio.itelmobiledialer.contacts.ContactCache.lookupKeys.get(number);
        // "" when the contact cache has no lookup key for the number.
        presenceManager.onPresence(number, name, lookupKey == null ? "" : lookupKey, state, value(message, "X-Note: "));
        presenceManager.commit();
    }

    // ---------------------------------------------------------------- calls

    public int getCallState() {
        return callState;
    }

    /** Whether the last call ended unanswered. */
    public boolean wasMissed() {
        return lastLogType == 2;
    }

    /** Calls a number (type 0 voice, 1 video); the call's own media port goes in the INVITE. */
    public void startCall(String number, int type) {
        // A call already under way makes this a silent no-op.
        if (callState != CALL_IDLE && callState != CALL_ENDED) {
            return;
        }
        try {
            // Bound first: its port goes in the INVITE, and a failure here aborts before any state
            // change.
            mediaSocket = new DatagramSocket();
        } catch (IOException e) {
            Log.e(TAG, "no media socket", e);
            return;
        }
        callId = newCallId();
        callNumber = number;
        outgoingCall = true;
        callStartTime = System.currentTimeMillis();
        connectTime = 0;
        // The screens hear CALL_CALLING before the INVITE goes out.
        setCallState(CALL_CALLING);
        StringBuilder text = request("INVITE", number, callId, nextSequence());
        header(text, "X-Call-Type", String.valueOf(type));
        // Both codecs give "h264 h263", H.264 alone gives "h264 " with a trailing space, and
        // neither gives an empty value.
        if (type == 1) {
            // the video codecs the device's encoders allow, as the codec probe found them
            header(text, "X-Video-Codec", (com.elvalio.itelmobiledialer.codec.VideoCodecConfigurator.h264Available
                    ? "h264 " : "") + (com.elvalio.itelmobiledialer.codec.VideoCodecConfigurator.h263Available ? "h263" : ""));
        }
        header(text, "X-Media-Port", String.valueOf(mediaSocket.getLocalPort()));
        // Resent by the retransmission thread until a response resets its INVITE state or
        // onRetransmissionFailed ends the call.
        retransmissionThread.sendPacket(new ByteArray(finish(text, "")), InCallRetransmissionThread.State.INVITE);
    }

    /** Answers the ringing incoming call. */
    public void answerCall() {
        if (callState != CALL_INCOMING) {
            return;
        }
        // CSeq is always "1 INVITE", whatever the INVITE carried.
        StringBuilder text = new StringBuilder("SIP/2.0 200 OK\r\n");
        header(text, "From", "<sip:" + callNumber + "@" + DOMAIN + ">;tag=" + callFromTag);
        header(text, "To", "<sip:" + getUserName() + "@" + DOMAIN + ">;tag=" + toTag);
        header(text, "Call-ID", callId);
        header(text, "CSeq", "1 INVITE");
        header(text, "X-Media-Port", String.valueOf(mediaSocket.getLocalPort()));
        // Media starts before the 200 goes out.
        connect();
        retransmissionThread.sendPacket(new ByteArray(finish(text, "")), InCallRetransmissionThread.State.ACCEPT);
    }

    /** Declines the ringing call, or hangs up the running one. */
    public void rejectCall() {
        if (callState == CALL_INCOMING) {
            StringBuilder text = new StringBuilder("SIP/2.0 486 Busy Here\r\n");
            header(text, "From", "<sip:" + callNumber + "@" + DOMAIN + ">;tag=" + callFromTag);
            header(text, "To", "<sip:" + getUserName() + "@" + DOMAIN + ">;tag=" + toTag);
            header(text, "Call-ID", callId);
            header(text, "CSeq", "1 INVITE");
            // Posted, since rejecting may come from the main thread.
            post(finish(text, ""));
            // A declined call is logged as missed (2).
            finishCall(2);
        } else {
            endCall();
        }
    }

    public void endCall() {
        if (callState == CALL_IDLE || callState == CALL_ENDED) {
            return;
        }
        StringBuilder text = request("BYE", callNumber, callId, nextSequence());
        retransmissionThread.sendPacket(new ByteArray(finish(text, "")), InCallRetransmissionThread.State.DISCONNECT);
        // Logged as outgoing or incoming even if it never connected.
        finishCall(outgoingCall ? 0 : 1);
    }

    /** INVITE or the answer went unanswered: the call is given up. */
    public void onRetransmissionFailed() {
        if (callState != CALL_IDLE && callState != CALL_ENDED) {
            finishCall(outgoingCall ? 0 : 1);
        }
    }

    private void onCallResponse(ByteArray message, int code, String method) {
        // Responses for any other call are ignored.
        if (!value(message, "Call-ID: ").equals(callId)) {
            return;
        }
        if (method.equals("BYE")) {
            retransmissionThread.resetForState(InCallRetransmissionThread.State.DISCONNECT);
            return;
        }
        if (code == 100) {
            // 100 only stops the INVITE resends.
            retransmissionThread.resetForState(InCallRetransmissionThread.State.INVITE);
        } else if (code == 180) {
            retransmissionThread.resetForState(InCallRetransmissionThread.State.INVITE);
            playingRingback = true;
            setCallState(CALL_RINGING);
        } else if (code == 200 && callState != CALL_CONNECTED) {
            // Only the first 200 connects; later copies are ignored while connected.
            retransmissionThread.resetForState(InCallRetransmissionThread.State.INVITE);
            // A missing header gives a null address.
            mediaAddress = parseAddress(value(message, "X-Media: "));
            mediaServerAddress = parseAddress(value(message, "X-Media-Server: "));
            StringBuilder ack = request("ACK", callNumber, callId, nextSequence());
            sendNow(finish(ack, ""), switchAddress);
            connect();
        } else if (code >= 300) {
            // Any final failure ends the call, logged as outgoing.
            retransmissionThread.resetForState(InCallRetransmissionThread.State.INVITE);
            finishCall(0);
        }
    }

    private void onCallRequest(ByteArray message, String method) {
        String id = value(message, "Call-ID: ");
        if (method.equals("INVITE")) {
            // While busy, another call's INVITE gets 486; a repeat of the current INVITE is
            // ignored.
            if (callState != CALL_IDLE && callState != CALL_ENDED) {
                if (!id.equals(callId)) {
                    reply(message, 486, "Busy Here", "");
                }
                return;
            }
            // The media socket comes first, so a failure answers 500 before any call state is
            // taken.
            try {
                mediaSocket = new DatagramSocket();
            } catch (IOException e) {
                reply(message, 500, "Server Error", "");
                return;
            }
            callId = id;
            callNumber = userOf(message, "From");
            String from = value(message, "From: ");
            // Everything after "tag=", e.g. "<sip:1@itel>;tag=abc" gives "abc".
            callFromTag = from.substring(from.indexOf("tag=") + 4);
            String type = value(message, "X-Call-Type: ");
            // A missing type means voice (0).
            incomingCallType = type.length() > 0 ? Integer.parseInt(type) : 0;
            mediaAddress = parseAddress(value(message, "X-Media: "));
            mediaServerAddress = parseAddress(value(message, "X-Media-Server: "));
            outgoingCall = false;
            callStartTime = System.currentTimeMillis();
            connectTime = 0;
            // 180 goes out before CALL_INCOMING is announced.
            reply(message, 180, "Ringing", "");
            setCallState(CALL_INCOMING);
        } else if (!id.equals(callId)) {
            // A stray ACK gets no answer; any other request for an unknown call gets 481.
            if (!method.equals("ACK")) {
                reply(message, 481, "Call Does Not Exist", "");
            }
        } else if (method.equals("ACK")) {
            retransmissionThread.resetForState(InCallRetransmissionThread.State.ACCEPT);
        } else {
            // BYE or CANCEL: 200 first, then the call ends; one cut off while still ringing here
            // is logged as missed.
            reply(message, 200, "OK", "");
            if (callState == CALL_INCOMING) {
                finishCall(2);
            } else {
                finishCall(outgoingCall ? 0 : 1);
            }
        }
    }

    private static InetSocketAddress parseAddress(String hostPort) {
        // Split at the last colon; no colon gives null, and a bad port throws.
        int colon = hostPort.lastIndexOf(':');
        if (colon < 0) {
            return null;
        }
        return new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
    }

    private void connect() {
        // connectTime marks the call as connected for finishCall's duration.
        playingRingback = false;
        connectTime = System.currentTimeMillis();
        callInProgress = true;
        mediaActive = true;
        setCallState(CALL_CONNECTED);
        // Before markActivity, since startMedia creates rtpSender.
        startMedia();
        rtpSender.markActivity();
    }

    /** Ends the call here and logs it (type 0 outgoing, 1 incoming, 2 missed). */
    private void finishCall(int logType) {
        // Only a connected call has media to stop and a duration.
        boolean wasConnected = connectTime > 0;
        playingRingback = false;
        callInProgress = false;
        mediaActive = false;
        if (wasConnected) {
            stopMedia();
        }
        if (mediaSocket != null) {
            mediaSocket.close();
        }
        // Whole seconds, e.g. 95500 ms gives 95.
        long duration = wasConnected ? (System.currentTimeMillis() - connectTime) / 1000 : 0;
        // The switch's durationBase, or 60 when it is empty or not a number.
        int base = 60;
        try {
            base = Integer.parseInt(durationBase.toString().trim());
        } catch (NumberFormatException ignored) {
        }
        MessageStore.getInstance(service).addCallLog(callNumber, logType, callStartTime, duration, base);
        // Set before CALL_ENDED is posted, so wasMissed() answers for this call.
        lastLogType = logType;
        connectTime = 0;
        // CALL_ENDED is announced, then the state drops to CALL_IDLE unannounced; both let a new
        // call start.
        setCallState(CALL_ENDED);
        callState = CALL_IDLE;
        // A REGISTER follows every call.
        registerRequests = 1;
    }

    private void setCallState(int state) {
        callState = state;
        service.onCallState(state, callNumber);
    }

    /** 1 when the app carries the maker's release signature, else 0. */
    public int isValidSigning(DialerService handler) {
        try {
            PackageInfo info = handler.getPackageManager().getPackageInfo(handler.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // No signatures counts as not signed; any error below also gives 0.
            if (info.signatures == null) {
                return 0;
            }
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            for (Signature signature : info.signatures) {
                StringBuilder hex = new StringBuilder();
                for (byte b : sha1.digest(signature.toByteArray())) {
                    // Lowercase two-digit hex, the form RELEASE_CERTIFICATE is written in.
                    hex.append(String.format("%02x", b));
                }
                if (hex.toString().equals(RELEASE_CERTIFICATE)) {
                    return 1;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "signing check failed: " + e);
        }
        return 0;
    }

    // Media state, read and set by the media classes
    public static volatile boolean callInProgress;
    public static volatile boolean mediaActive;
    public static volatile boolean tcpAvailable;
    public static volatile boolean tlsMediaDisabled;
    public static volatile long sentPayloadBytes;
    public static volatile long receivedAudioBytes;
    public static com.elvalio.itelmobiledialer.network.FakeTlsSocket secondaryTlsSocket;
    public static java.net.SocketAddress secondaryTlsTarget;
    public static final java.util.List<java.net.SocketAddress> socialBypassAddresses =
            new java.util.concurrent.CopyOnWriteArrayList<java.net.SocketAddress>();

    public volatile boolean playingRingback;
    public volatile boolean playRingback;
    public volatile boolean onHold;
    public volatile boolean audioPaused;
    public com.elvalio.itelmobiledialer.network.FakeTlsSocket mediaTlsSocket;
    public com.elvalio.itelmobiledialer.network.FakeTlsSocket tlsChannel;
    public java.net.DatagramSocket mediaSocket;
    public volatile java.net.SocketAddress mediaAddress;
    public volatile java.net.SocketAddress mediaServerAddress;
    public com.elvalio.itelmobiledialer.media.RtpSession rtpSession;
    public com.elvalio.itelmobiledialer.media.MediaDataSender rtpSender;
    public int secondaryTlsMode;
    public int dtmfPayloadType = 101;

    /** The far end's media address changed (learnt from its packets): send there from now on. */
    public void setRemoteMediaAddress(java.net.SocketAddress address) {
        // Set before the sender is told, so it picks up the new address.
        mediaAddress = address;
        if (rtpSender != null) {
            rtpSender.updateRemoteAddress();
        }
    }

    /** A media packet went out over the social bypass sockets; the sender counts its bytes itself. */
    public void onMediaPacketSent() {
    }

    /**
     * Starts a call's audio both ways. mediaSocket must be bound and mediaAddress set (the far
     * end's relay); with TLS or TCP media, mediaServerAddress too.
     */
    public void startMedia() {
        StunInfo config = getConfig();
        callInProgress = true;
        mediaActive = true;
        // TCP media needs a media server address.
        tcpAvailable = config.useTCPforRTP && mediaServerAddress != null;
        // An open TLS socket from before is reused; a new one is made only when there is none or
        // it is closed.
        if (config.useTLSforRTP && !tlsMediaDisabled && mediaServerAddress != null
                && (mediaTlsSocket == null || mediaTlsSocket.isClosed())) {
            mediaTlsSocket = new com.elvalio.itelmobiledialer.network.FakeTlsSocket();
            try {
                mediaTlsSocket.connect(mediaServerAddress);
                mediaTlsSocket.setReadTimeout(5000);
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        // null unless TLS media is on.
        tlsChannel = config.useTLSforRTP && !tlsMediaDisabled ? mediaTlsSocket : null;

        // Reused when present; stopMedia clears both objects, so each call after a stop gets new
        // ones.
        if (rtpSession == null) {
            rtpSession = new com.elvalio.itelmobiledialer.media.RtpSession(this);
        }
        rtpSession.startReceiving();
        if (rtpSender == null) {
            rtpSender = new com.elvalio.itelmobiledialer.media.MediaDataSender(this);
            // its thread builds the packets before it waits for startSending()
            while (rtpSender.getState() != Thread.State.WAITING) {
                Thread.yield();
            }
        }
        // Only once the sender's thread is waiting, as the loop above ensures.
        rtpSender.startSending();
        // After startSending, so the sender takes the current mediaAddress.
        rtpSender.updateRemoteAddress();
    }

    /** Stops and releases the call's audio; startMedia() starts the next call's. */
    public void stopMedia() {
        callInProgress = false;
        // The sender stops before the receiving session is released.
        if (rtpSender != null) {
            rtpSender.stopSending();
            rtpSender.shutdown();
            rtpSender = null;
        }
        if (rtpSession != null) {
            rtpSession.stopReceiving();
            rtpSession.release();
            rtpSession = null;
        }
        mediaActive = false;
        tcpAvailable = false;
        tlsChannel = null;
        try {
            if (mediaTlsSocket != null && !mediaTlsSocket.isClosed()) {
                mediaTlsSocket.close();
            }
            // The secondary TLS socket is static, shared across calls; each stop closes it.
            if (secondaryTlsSocket != null && !secondaryTlsSocket.isClosed()) {
                secondaryTlsSocket.close();
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }
    // End of the media state
}
