// Stand-in for the operator's switch with its config and signup service (loopback, UDP and TCP on
// one port). It serves the config, keeps accounts and balances (Accounts), checks REGISTER digests,
// runs signup with a random PIN per number, answers rate queries from its rate table, stores and
// routes SMS and instant messages, keeps groups, relays presence between subscribers, routes calls
// between registered users and relays their RTP (over UDP, or over TCP or TLS records when the
// config asks for TCP or TLS media), charging the caller per second.
// Packets are the app's: SIP-like text scrambled like signalling.PacketScrambler (see Scrambler).
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SwitchServer {
    public final Accounts accounts;
    /** Config entries served to the app, in order; a name may repeat (lists). */
    public final List<String[]> config = new ArrayList<>();
    /** Price per minute by number prefix. */
    public final Map<String, Double> rates = new LinkedHashMap<>();
    /** SMS the switch carried: "from>to:text". */
    public final List<String> smsLog = new ArrayList<>();
    /** SMS the switch's SMS centre sends to phones over the mobile network: {from, to, text}. */
    public final List<String[]> smsOutbox = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Calls to this number are answered by the switch, which sends the caller's RTP back. */
    public String echoNumber = "9999";
    /** RTP the echo number got: DTMF event packets (payload type 96/101) and all-zero (muted) ones. */
    public volatile int echoDtmfPackets;
    public volatile int echoSilentPackets;
    /** REGISTER requests accepted so far. */
    public volatile int registrations;
    /** The sender the signup passwords come from. */
    public String signupSmsSender = "3355";
    /** Signup passwords go out only by SMS (smsOutbox), not straight back to the app as well. */
    public boolean pinsBySms;

    private final SecureRandom random = new SecureRandom();
    private final byte[] keys = new byte[7];
    private DatagramSocket udp;
    private ServerSocket tcp;
    private final Map<String, Object> peers = new ConcurrentHashMap<>();
    private final Map<String, String> nonces = new ConcurrentHashMap<>();
    private final Map<String, String> pins = new ConcurrentHashMap<>();
    private final Map<String, String[]> presence = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();
    private final Map<String, List<String>> pending = new ConcurrentHashMap<>();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final Map<String, String> imRoutes = new ConcurrentHashMap<>();
    // device id -> the number its signup SMS came from
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    static final class Group {
        String name;
        String creator;
        final Set<String> members = new LinkedHashSet<>();
    }

    final class Call {
        final String caller;
        final String callee;
        final DatagramSocket callerLeg = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        final DatagramSocket calleeLeg = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // each leg's media server for TCP or TLS media, and the connection its app has open to it
        final ServerSocket callerServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final ServerSocket calleeServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        volatile DataOutputStream callerStream;
        volatile DataOutputStream calleeStream;
        volatile SocketAddress callerMedia;
        volatile SocketAddress calleeMedia;
        volatile long connected;

        Call(String caller, String callee) throws IOException {
            this.caller = caller;
            this.callee = callee;
            background(new Runnable() {
                public void run() {
                    relayStream(callerServer, true);
                }
            });
            background(new Runnable() {
                public void run() {
                    relayStream(calleeServer, false);
                }
            });
        }

        void relay(DatagramSocket in, boolean fromCaller) {
            byte[] buf = new byte[2048];
            while (!in.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    in.receive(p);
                    forward(buf, p.getLength(), fromCaller);
                } catch (IOException e) {
                    return;
                }
            }
        }

        /** A leg's TCP or TLS media: one connection at a time (the app opens another to reconnect). */
        void relayStream(ServerSocket server, boolean fromCaller) {
            byte[] buf = new byte[70000];
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    if (fromCaller) {
                        callerStream = new DataOutputStream(s.getOutputStream());
                    } else {
                        calleeStream = new DataOutputStream(s.getOutputStream());
                    }
                    while (true) {
                        forward(buf, readMedia(in, buf), fromCaller);
                    }
                } catch (IOException e) {
                    // the app closed it, or the call is over
                }
                if (fromCaller) {
                    callerStream = null;
                } else {
                    calleeStream = null;
                }
            }
        }

        /** A packet from one leg goes to the other (the echo number's back to the caller), as that leg's app sends. */
        void forward(byte[] buf, int length, boolean fromCaller) {
            boolean toCaller = !fromCaller;
            if (fromCaller && callee.equals(echoNumber)) {
                count(buf, length);
                toCaller = true;
            }
            DataOutputStream stream = toCaller ? callerStream : calleeStream;
            SocketAddress to = toCaller ? callerMedia : calleeMedia;
            try {
                if (stream != null) {
                    writeMedia(stream, buf, length);
                } else if (to != null) {
                    (toCaller ? callerLeg : calleeLeg).send(new DatagramPacket(buf, length, to));
                }
            } catch (IOException e) {
                // that leg has gone: the packet is dropped
            }
        }

        /** Tells a leg's app where its media server is. */
        String mediaServer(ServerSocket server) {
            return "X-Media-Server: " + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "\r\n";
        }

        private void count(byte[] packet, int length) {
            int type = packet[1] & 0x7f;
            if (type == 96 || type == 101) {
                echoDtmfPackets++;
            }
            boolean silent = true;
            for (int i = 12; i < length; i++) {
                silent &= packet[i] == 0;
            }
            if (silent) {
                echoSilentPackets++;
            }
        }

        void close() {
            callerLeg.close();
            calleeLeg.close();
            try {
                callerServer.close();
                calleeServer.close();
            } catch (IOException ignored) {
            }
        }
    }

    public SwitchServer(Accounts accounts) throws IOException {
        this.accounts = accounts;
        while (tcp == null) {
            udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            try {
                tcp = new ServerSocket(udp.getLocalPort(), 50, InetAddress.getLoopbackAddress());
            } catch (java.net.BindException taken) { // the same port number is taken for TCP: another pair
                udp.close();
            }
        }
        random.nextBytes(keys);
        config("SWITCH_IP", "127.0.0.1");
        config("SWITCH_PORT", String.valueOf(port()));
        config("keys", Scrambler.hex(keys));
        config("operatorName", "iTel Demo");
        config("IM", "1");
        config("SMS", "1");
        config("durationBase", "60");
        rates.put("", 0.10);
        background(new Runnable() {
            public void run() {
                receiveUdp();
            }
        });
        background(new Runnable() {
            public void run() {
                acceptTcp();
            }
        });
    }

    public int port() {
        return udp.getLocalPort();
    }

    /** "127.0.0.1:port", the app's config_server setting. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    public void config(String name, String value) {
        config.add(new String[]{name, value});
    }

    /** Replaces every entry of a name with one value. */
    public void setConfig(String name, String value) {
        for (int i = config.size() - 1; i >= 0; i--) {
            if (config.get(i)[0].equals(name)) {
                config.remove(i);
            }
        }
        config(name, value);
    }

    /** An SMS reached the signup number (signupNumbers) from a phone: "IMEI:<device id>" ties the device to it. */
    public void onGatewaySms(String from, String text) {
        if (text.startsWith("IMEI:")) {
            devices.put(text.substring(5), from.replaceAll("\\D", ""));
        }
    }

    public String pinOf(String number) {
        return pins.get(number);
    }

    public boolean isRegistered(String number) {
        return peers.containsKey(number);
    }

    public String[] presenceOf(String number) {
        return presence.get(number);
    }

    public Set<String> groupMembers(String groupId) {
        Group group = groups.get(groupId);
        return group == null ? null : group.members;
    }


    public void stop() {
        running = false;
        udp.close();
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
        for (Call call : calls.values()) {
            call.close();
        }
    }

    private static void background(Runnable r) {
        Thread t = new Thread(r, "switch");
        t.setDaemon(true);
        t.start();
    }

    // ------------------------------------------------------------------ transport

    private void receiveUdp() {
        byte[] buf = new byte[16384];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] data = Arrays.copyOf(buf, p.getLength());
                String config = Scrambler.decode(Arrays.copyOf(data, data.length), 0, data.length, new byte[7]);
                if (config != null && config.startsWith("CONFIG ")) {
                    sendConfig(config, p.getSocketAddress());
                } else {
                    handle(unwrap(data), p.getSocketAddress());
                }
            } catch (IOException e) {
                return;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void acceptTcp() {
        while (running) {
            try {
                final Socket s = tcp.accept();
                background(new Runnable() {
                    public void run() {
                        readTcp(s);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readTcp(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (running) {
                byte[] data = new byte[in.readUnsignedShort()];
                in.readFully(data);
                handle(unwrap(data), out);
            }
        } catch (IOException ignored) {
        }
    }

    private int headerLength() {
        String h = value(config, "HEADER");
        return h == null ? 0 : h.length() / 2;
    }

    private int mediaHeaderLength() {
        String h = value(config, "RTP_HEADER");
        return tlsMedia() || h == null ? 0 : h.length() / 2;
    }

    private boolean tlsMedia() {
        String v = value(config, "useTLSforRTP");
        return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
    }

    /**
     * One media packet from a TCP or TLS media connection. TCP frames it as the app's SocketPool does,
     * [RTP_HEADER][u16 length of the rest][the rest]; TLS as a TLS record (network.FakeTlsSocket),
     * 0x17 0x03 0x03 [u16 length][packet].
     */
    private int readMedia(DataInputStream in, byte[] buf) throws IOException {
        int header = mediaHeaderLength();
        in.readFully(buf, 0, tlsMedia() ? 3 : header);
        int length = in.readUnsignedShort();
        in.readFully(buf, header, length);
        return header + length;
    }

    private void writeMedia(DataOutputStream out, byte[] packet, int length) throws IOException {
        int header = mediaHeaderLength();
        java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(frame);
        if (tlsMedia()) {
            f.write(new byte[]{0x17, 3, 3});
        }
        f.write(packet, 0, header);
        f.writeShort(length - header);
        f.write(packet, header, length - header);
        synchronized (out) {
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    private String unwrap(byte[] data) {
        String footer = value(config, "FOOTER");
        int end = data.length - (footer == null ? 0 : footer.length() / 2);
        return Scrambler.decode(data, headerLength(), end, keys);
    }

    private byte[] wrap(String text) {
        String header = value(config, "HEADER");
        String footer = value(config, "FOOTER");
        byte[] body = Scrambler.encode(text.getBytes(StandardCharsets.UTF_8), keys);
        byte[] h = Scrambler.unhex(header == null ? "" : header);
        byte[] f = Scrambler.unhex(footer == null ? "" : footer);
        byte[] packet = new byte[h.length + body.length + f.length];
        System.arraycopy(h, 0, packet, 0, h.length);
        System.arraycopy(body, 0, packet, h.length, body.length);
        System.arraycopy(f, 0, packet, h.length + body.length, f.length);
        return packet;
    }

    private void send(Object peer, String text) {
        if (peer == null) {
            return;
        }
        try {
            byte[] packet = wrap(text);
            if (peer instanceof DataOutputStream) {
                DataOutputStream out = (DataOutputStream) peer;
                synchronized (out) {
                    out.writeShort(packet.length);
                    out.write(packet);
                    out.flush();
                }
            } else {
                udp.send(new DatagramPacket(packet, packet.length, (SocketAddress) peer));
            }
        } catch (IOException ignored) {
        }
    }

    /** To a registered user now, or when the user registers next. */
    private void deliver(String user, String text) {
        Object peer = peers.get(user);
        if (peer != null) {
            send(peer, text);
        } else {
            List<String> queue = pending.get(user);
            if (queue == null) {
                queue = new ArrayList<>();
                pending.put(user, queue);
            }
            queue.add(text);
        }
    }

    private void sendConfig(String request, SocketAddress to) {
        StringBuilder body = new StringBuilder();
        for (String[] entry : config) {
            body.append(entry[0]).append(": ").append(entry[1]).append("\r\n");
        }
        String op = header(request, "X-OpCode");
        String text = response(request, 200, "OK", "X-Version: " + Math.abs((op + body).hashCode()) + "\r\n", body.toString());
        try {
            byte[] packet = Scrambler.encode(text.getBytes(StandardCharsets.UTF_8), new byte[7]);
            udp.send(new DatagramPacket(packet, packet.length, to));
        } catch (IOException ignored) {
        }
    }

    // ------------------------------------------------------------------ text

    static String header(String text, String name) {
        int end = text.indexOf("\r\n\r\n");
        for (String line : text.substring(0, end < 0 ? text.length() : end).split("\r\n")) {
            if (line.startsWith(name + ": ")) {
                return line.substring(name.length() + 2).trim();
            }
        }
        return "";
    }

    static String body(String text) {
        int i = text.indexOf("\r\n\r\n");
        return i < 0 ? "" : text.substring(i + 4);
    }

    static String user(String text, String header) {
        String v = header(text, header);
        int start = v.indexOf("sip:") + 4;
        int at = v.indexOf('@', start);
        return start < 4 || at < 0 ? "" : v.substring(start, at);
    }

    private static String value(List<String[]> entries, String name) {
        for (String[] e : entries) {
            if (e[0].equals(name)) {
                return e[1];
            }
        }
        return null;
    }

    static String response(String request, int code, String reason, String extra, String body) {
        StringBuilder t = new StringBuilder("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
        for (String h : new String[]{"From", "To", "Call-ID", "CSeq", "Event", "X-GroupID", "Subject", "X-Members"}) {
            String v = header(request, h);
            if (v.length() > 0) {
                t.append(h).append(": ").append(v).append("\r\n");
            }
        }
        t.append(extra);
        int length = body.getBytes(StandardCharsets.UTF_8).length;
        return t.append("Content-Length: ").append(length).append("\r\n\r\n").append(body).toString();
    }

    private String request(String method, String to, String from, String callId, String extra, String body) {
        String text = method + " sip:" + to + "@itel SIP/2.0\r\n"
                + "From: <sip:" + from + "@itel>;tag=" + Math.abs(random.nextInt()) + "\r\n"
                + "To: <sip:" + to + "@itel>\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: 1 " + method + "\r\n" + extra;
        return text + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ requests and responses

    private void handle(String text, Object from) {
        if (text == null || text.indexOf(' ') < 0) {
            return;
        }
        if (text.startsWith("SIP/2.0 ")) {
            onResponse(text, Integer.parseInt(text.substring(8, 11)));
            return;
        }
        String method = text.substring(0, text.indexOf(' '));
        String user = user(text, "From");
        String to = user(text, "To");
        String event = header(text, "Event");
        switch (method) {
            case "REGISTER":
                register(text, to, from);
                break;
            case "OPTIONS":
                send(from, response(text, 200, "OK", "", ""));
                break;
            case "SIGNUP":
                signup(text, to, from);
                break;
            case "RATE":
                rate(text, user, to, from);
                break;
            case "SMS":
                smsLog.add(user + ">" + to + ":" + body(text));
                send(from, response(text, accounts.get(to) == null ? 404 : 200, "OK", "", ""));
                if (accounts.get(to) != null) {
                    deliver(to, request("SMS", to, user, header(text, "Call-ID"), "", body(text)));
                }
                break;
            case "PUBLISH":
                presence.put(user, new String[]{header(text, "X-Status"), header(text, "X-Note")});
                send(from, response(text, 200, "OK", "", ""));
                notifyWatchers(user);
                break;
            case "SUBSCRIBE":
                if (event.equals("presence")) {
                    subscribe(text, user, from);
                } else {
                    createGroup(text, user, from);
                }
                break;
            case "NOTIFY":
                if (event.equals("group")) {
                    updateGroup(text, user, from);
                } else {
                    send(from, response(text, 200, "OK", "", ""));
                }
                break;
            case "MESSAGE":
                message(text, user, to, from);
                break;
            case "ACK":
                if (event.equals("im")) {
                    String route = imRoutes.remove(header(text, "Call-ID"));
                    if (route != null) {
                        deliver(route, text);
                    }
                } else {
                    Call call = calls.get(header(text, "Call-ID"));
                    if (call != null) {
                        send(peers.get(call.callee), text);
                    }
                }
                break;
            case "INVITE":
                invite(text, user, to, from);
                break;
            case "BYE":
                bye(text, user, from);
                break;
            default:
                send(from, response(text, 405, "Method Not Allowed", "", ""));
        }
    }

    private void register(String text, String user, Object from) {
        Accounts.Account account = accounts.get(user);
        if (account == null) {
            send(from, response(text, 404, "Not Found", "", ""));
            return;
        }
        String auth = header(text, "Authorization");
        String nonce = nonces.get(user);
        String expires = header(text, "Expires");
        if (nonce == null || !auth.contains("nonce=\"" + nonce + "\"")) {
            nonce = Long.toHexString(random.nextLong());
            nonces.put(user, nonce);
            send(from, response(text, 401, "Unauthorized", "WWW-Authenticate: Digest nonce=\"" + nonce
                    + "\"\r\nExpires: " + expires + "\r\n", ""));
            return;
        }
        if (!auth.contains("response=\"" + md5(user + ":" + nonce + ":" + account.password) + "\"")) {
            nonces.remove(user);
            send(from, response(text, 403, "Forbidden", "", ""));
            return;
        }
        registrations++;
        if (expires.equals("0")) {
            peers.remove(user);
            presence.remove(user);
            notifyWatchers(user);
        } else {
            peers.put(user, from);
        }
        send(from, response(text, 200, "OK", "Expires: " + expires + "\r\nX-Balance: "
                + String.format(java.util.Locale.US, "%.2f", account.balance) + "\r\nX-Currency: " + account.currency + "\r\n", ""));
        List<String> queued = expires.equals("0") ? null : pending.remove(user);
        if (queued != null) {
            for (String t : queued) {
                send(from, t);
            }
        }
    }

    private void signup(String text, String number, Object from) {
        String code = header(text, "X-Request");
        String device = devices.get(header(text, "X-Device"));
        boolean bySms = number.length() == 0 && device != null;
        if (bySms) {
            // signup by SMS: the number is the one the device's SMS came from
            number = device;
        }
        String result;
        String extra = "";
        if (!number.matches("[0-9]{6,15}")) {
            result = "unsuccessful";
        } else if (code.equals("101")) {
            String pin = pins.get(number);
            if (pin != null && pin.equals(header(text, "X-Pin"))) {
                pins.remove(number);
                Accounts.Account account = accounts.get(number);
                String password = Long.toHexString(random.nextLong());
                if (account == null) {
                    accounts.add(number, password, 1.00, "USD");
                } else {
                    account.password = password;
                }
                result = "success";
                extra = "X-Password: " + password + "\r\nX-Number: " + number + "\r\n";
            } else {
                result = "failed";
            }
        } else {
            String pin = pins.get(number);
            if (pin == null) {
                pin = String.format("%04d", random.nextInt(10000));
                pins.put(number, pin);
            }
            if (code.equals("100")) {
                // the password goes out by SMS; the switch confirms it took the request
                send(from, response(text, 200, "OK", "X-Result: sms_ack\r\n", ""));
            }
            if ((bySms || pinsBySms) && code.equals("100")) {
                smsOutbox.add(new String[]{signupSmsSender, number, pin});
                return;
            }
            result = "pin_received";
            extra = "X-Pin: " + pin + "\r\n";
        }
        send(from, response(text, 200, "OK", "X-Result: " + result + "\r\n" + extra, ""));
    }

    double rateOf(String number) {
        String best = null;
        for (String prefix : rates.keySet()) {
            if (number.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? -1 : rates.get(best);
    }

    private void rate(String text, String user, String number, Object from) {
        Accounts.Account account = accounts.get(user);
        double rate = rateOf(number);
        if (account == null || rate < 0) {
            send(from, response(text, 404, "Not Found", "", ""));
            return;
        }
        long minutes = rate == 0 ? 0 : (long) Math.floor(account.balance / rate);
        send(from, response(text, 200, "OK", String.format(java.util.Locale.US,
                "X-Rate: %.2f\r\nX-Currency: %s\r\nX-Duration: %d\r\n", rate, account.currency, minutes), ""));
    }

    // ------------------------------------------------------------------ presence

    private void subscribe(String text, String user, Object from) {
        Set<String> watched = subscriptions.get(user);
        if (watched == null) {
            watched = ConcurrentHashMap.newKeySet();
            subscriptions.put(user, watched);
        }
        boolean remove = header(text, "Expires").equals("0");
        List<String> added = new ArrayList<>();
        for (String entry : body(text).split(";")) {
            String number = entry.contains("<") ? entry.substring(entry.indexOf('<') + 1, entry.indexOf('>')) : entry.trim();
            if (number.equals("*")) {
                watched.clear();
            } else if (number.length() > 0) {
                if (remove) {
                    watched.remove(number);
                } else if (watched.add(number)) {
                    added.add(number);
                }
            }
        }
        send(from, response(text, 200, "OK", "", ""));
        for (String number : added) {
            if (accounts.get(number) != null) {
                send(from, presenceNotify(user, number));
            }
        }
    }

    private String presenceNotify(String watcher, String number) {
        String[] p = presence.get(number);
        String status = p == null ? "offline" : p[0];
        String note = p == null ? "" : p[1];
        return request("NOTIFY", watcher, number, "pres-" + number, "Event: presence\r\nX-Presence-Of: " + number
                + "\r\nX-Status: " + status + "\r\nX-Note: " + note + "\r\n", "");
    }

    private void notifyWatchers(String number) {
        for (Map.Entry<String, Set<String>> e : subscriptions.entrySet()) {
            Object peer = peers.get(e.getKey());
            if (peer != null && e.getValue().contains(number)) {
                send(peer, presenceNotify(e.getKey(), number));
            }
        }
    }

    // ------------------------------------------------------------------ messages and groups

    private void message(String text, String user, String to, Object from) {
        send(from, response(text, 100, "Trying", "", ""));
        Group group = groups.get(header(text, "X-GroupID"));
        if (group != null) {
            for (String member : group.members) {
                if (!member.equals(user)) {
                    deliver(member, text);
                }
            }
            send(from, response(text, 200, "OK", "", ""));
        } else if (accounts.get(to) == null) {
            send(from, response(text, 404, "Not Found", "", ""));
        } else {
            imRoutes.put(header(text, "Call-ID"), to);
            deliver(to, text);
        }
    }

    private void onResponse(String text, int code) {
        String cseq = header(text, "CSeq");
        String method = cseq.substring(cseq.indexOf(' ') + 1);
        if (method.equals("MESSAGE") && header(text, "X-GroupID").length() == 0) {
            deliver(user(text, "From"), text);
        } else if (method.equals("MESSAGE")) {
            // the switch answered the group's sender itself: it acknowledges each member
            String member = user(text, "To");
            send(peers.get(member), request("ACK", member, user(text, "From"), header(text, "Call-ID"),
                    "Event: im\r\nX-GroupID: " + header(text, "X-GroupID") + "\r\n", ""));
        } else if (method.equals("INVITE")) {
            Call call = calls.get(header(text, "Call-ID"));
            if (call == null) {
                return;
            }
            String extra = "";
            if (code == 200) {
                InetAddress host = InetAddress.getLoopbackAddress();
                call.calleeMedia = new InetSocketAddress(host, Integer.parseInt(header(text, "X-Media-Port")));
                call.connected = System.currentTimeMillis();
                extra = "X-Media: 127.0.0.1:" + call.callerLeg.getLocalPort() + "\r\n" + call.mediaServer(call.callerServer);
            }
            send(peers.get(call.caller), response(text, code, text.substring(12, text.indexOf("\r\n")), extra, ""));
            if (code >= 300) {
                endCall(call);
            }
        }
    }

    private String groupInfo(Group group, String id) {
        return "Event: group\r\nX-GroupID: " + id + "\r\nSubject: " + group.name + "\r\nX-Members: "
                + String.join(",", group.members) + "\r\nX-GroupCreator: " + group.creator + "\r\n";
    }

    private void createGroup(String text, String user, Object from) {
        String id = header(text, "X-GroupID");
        Group group = new Group();
        group.name = header(text, "Subject");
        group.creator = user;
        group.members.add(user);
        group.members.addAll(Arrays.asList(header(text, "X-Members").split(",")));
        group.members.remove("");
        groups.put(id, group);
        send(from, response(text, 200, "OK", "X-GroupCreator: " + user + "\r\n", ""));
        for (String member : group.members) {
            if (!member.equals(user)) {
                deliver(member, request("SUBSCRIBE", id, user, id + "-" + member, "X-Action: create\r\n"
                        + groupInfo(group, id), ""));
            }
        }
    }

    private void updateGroup(String text, String user, Object from) {
        String id = header(text, "X-GroupID");
        Group group = groups.get(id);
        if (group == null || !group.members.contains(user)) {
            send(from, response(text, 404, "Not Found", "", ""));
            return;
        }
        String action = header(text, "X-Action");
        List<String> changed = new ArrayList<>(Arrays.asList(header(text, "X-Members").split(",")));
        changed.remove("");
        List<String> told = new ArrayList<>(group.members);
        if (action.equals("subject")) {
            group.name = header(text, "Subject");
        } else if (action.equals("add")) {
            group.members.addAll(changed);
        } else {
            group.members.removeAll(changed);
        }
        send(from, response(text, 200, "OK", "", ""));
        String change = "X-Action: " + action + "\r\nEvent: group\r\nX-GroupID: " + id + "\r\nSubject: "
                + group.name + "\r\nX-Members: " + String.join(",", changed) + "\r\n";
        for (String member : told) {
            if (member.equals(user)) {
                continue;
            }
            boolean removed = action.equals("remove") && changed.contains(member);
            deliver(member, request(removed ? "SUBSCRIBE" : "NOTIFY", id, user, id + "-" + System.nanoTime(),
                    removed ? "X-Action: leave\r\nEvent: group\r\nX-GroupID: " + id + "\r\n" : change, ""));
        }
        if (action.equals("add")) {
            for (String member : changed) {
                if (!told.contains(member)) {
                    deliver(member, request("SUBSCRIBE", id, user, id + "-" + member, "X-Action: create\r\n"
                            + groupInfo(group, id), ""));
                }
            }
        }
    }

    // ------------------------------------------------------------------ calls

    private void invite(String text, String caller, String callee, Object from) {
        String id = header(text, "Call-ID");
        send(from, response(text, 100, "Trying", "", ""));
        if (calls.containsKey(id)) {
            return;
        }
        if (callee.equals(echoNumber)) {
            answerEcho(text, caller, id, from);
            return;
        }
        if (accounts.get(callee) == null) {
            send(from, response(text, 404, "Not Found", "", ""));
            return;
        }
        Object peer = peers.get(callee);
        if (peer == null) {
            send(from, response(text, 480, "Temporarily Unavailable", "", ""));
            return;
        }
        try {
            final Call call = new Call(caller, callee);
            InetAddress host = InetAddress.getLoopbackAddress();
            call.callerMedia = new InetSocketAddress(host, Integer.parseInt(header(text, "X-Media-Port")));
            calls.put(id, call);
            background(new Runnable() {
                public void run() {
                    call.relay(call.callerLeg, true);
                }
            });
            background(new Runnable() {
                public void run() {
                    call.relay(call.calleeLeg, false);
                }
            });
            // a video call's codecs go to the far end as well
            String codec = text.contains("\r\nX-Video-Codec: ") ? "\r\nX-Video-Codec: " + header(text, "X-Video-Codec") : "";
            send(peer, request("INVITE", callee, caller, id, "X-Call-Type: " + header(text, "X-Call-Type") + codec
                    + "\r\nX-Media: 127.0.0.1:" + call.calleeLeg.getLocalPort() + "\r\n" + call.mediaServer(call.calleeServer), ""));
        } catch (IOException e) {
            send(from, response(text, 500, "Server Error", "", ""));
        }
    }

    private void answerEcho(String text, String caller, String id, Object from) {
        try {
            final Call call = new Call(caller, echoNumber);
            call.callerMedia = new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    Integer.parseInt(header(text, "X-Media-Port")));
            call.connected = System.currentTimeMillis();
            calls.put(id, call);
            background(new Runnable() {
                public void run() {
                    call.relay(call.callerLeg, true);
                }
            });
            send(from, response(text, 180, "Ringing", "", ""));
            send(from, response(text, 200, "OK", "X-Media: 127.0.0.1:" + call.callerLeg.getLocalPort() + "\r\n"
                    + call.mediaServer(call.callerServer), ""));
        } catch (IOException e) {
            send(from, response(text, 500, "Server Error", "", ""));
        }
    }

    private void bye(String text, String user, Object from) {
        send(from, response(text, 200, "OK", "", ""));
        Call call = calls.get(header(text, "Call-ID"));
        if (call == null) {
            return;
        }
        String other = user.equals(call.caller) ? call.callee : call.caller;
        send(peers.get(other), request("BYE", other, user, header(text, "Call-ID"), "", ""));
        if (call.connected > 0) {
            double cost = rateOf(call.callee) * (System.currentTimeMillis() - call.connected) / 60000.0;
            accounts.charge(call.caller, Math.min(cost, accounts.get(call.caller).balance));
        }
        endCall(call);
    }

    private void endCall(Call call) {
        calls.values().remove(call);
        call.close();
    }
}
