// Stands in for the operator's mobile-money transfer server: plain TCP on loopback (port chosen at
// start), logins with nonces it issues and checks, the countries with their banks/operators and
// services, quotes from the rates and rules it holds, transfers charged to the shared Accounts and
// their statuses.
//
// Wire format (the app's mobilemoney.PacketBuilder): every message is type u16, total length u16
// (header included), then fields tag u16, length u16, value. Requests end with the key field 0x4af of
// one byte k; every byte from offset 4 up to that last one is XORed with k, k' = (k * 13 + 7) & 0xFF
// and so on, which this server undoes. Replies are not scrambled, one write each, type = request + 0x100:
//   0x010A country list (user)       -> 0x020A countries, or 0x0483 "6" + challenge when not logged in
//   0x0383 login (user, nonce, proof) -> 0x0483 "6" + challenge (empty nonce), "1" + session nonce and
//                                       countries (right challenge and proof), "0" (nonce not issued),
//                                       0x0202 (unknown user or wrong password)
//   0x0385 service types             -> 0x0485 currency, banks/operators (0x44c) with services (0x263)
//   0x0387 amount                    -> 0x0487 status 0 with costs and a quote nonce, or -1 (no such
//                                       service), -5 (no rate), -10 (invalid), -8/-9 (below min/above max),
//                                       -2 (balance short of cost + SMS fee)
//   0x0389 transfer                  -> 0x0489 id + status 1 (pending) and a message; status 2 (wrong
//                                       password, no id); status 3 (quote unknown or balance short)
//   0x010E status list               -> 0x020E id, status, message for each of the user's ids asked
// proof = md5hex(nonce + user + password). Session requests carry the session nonce; a wrong one gets
// 0x0483 "0" (log in anew). Transfer statuses: 1 pending, 0 paid out (settle), 3 refused.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MoneyServer implements Runnable {
    private static final int LOGIN_FAILED = 0x202, LOGIN = 0x483, COUNTRIES = 0x20A, BANKS = 0x485,
            QUOTE = 0x487, TRANSFER = 0x489, STATUS = 0x20E;

    private static final class Country {
        final int id;
        final String name, currency;
        final double fee, min, max;
        final Map<String, Double> rates = new ConcurrentHashMap<>();
        final Map<String, List<String>> banks = new LinkedHashMap<>();

        Country(int id, String name, String currency, double fee, double min, double max) {
            this.id = id;
            this.name = name;
            this.currency = currency;
            this.fee = fee;
            this.min = min;
            this.max = max;
        }
    }

    private static final class Quote {
        String user, sender, recipient, bank, service, amount;
        Country country;
        double cost;
    }

    private static final class Transfer {
        final int id;
        final String user, sender, recipient, recipientName, amount;
        final double charged;
        volatile int status;
        volatile String message;

        Transfer(int id, String user, String sender, String recipient, String recipientName, String amount,
                double charged) {
            this.id = id;
            this.user = user;
            this.sender = sender;
            this.recipient = recipient;
            this.recipientName = recipientName;
            this.amount = amount;
            this.charged = charged;
        }
    }

    /** What one connection has been given: its pending challenge, its session and its open quotes. */
    private static final class Session {
        String challenge, nonce, user;
        final Map<String, Quote> quotes = new ConcurrentHashMap<>();
    }

    private final Accounts accounts;
    private final ServerSocket server;
    private final Map<Integer, Country> countries = new LinkedHashMap<>();
    private final Map<Integer, Transfer> transfers = new ConcurrentHashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1001;

    public MoneyServer(Accounts accounts) throws IOException {
        this.accounts = accounts;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this, "MoneyServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    /** A country the transfers can go to; amounts are in its currency, fee is the SMS cost in the payer's. */
    public synchronized void addCountry(int id, String name, String currency, double fee, double min, double max) {
        countries.put(id, new Country(id, name, currency, fee, min, max));
    }

    /** How many units of the country's currency one unit of an account's currency buys. */
    public synchronized void addRate(int countryId, String accountCurrency, double rate) {
        countries.get(countryId).rates.put(accountCurrency, rate);
    }

    public synchronized void addService(int countryId, String bank, String service) {
        Map<String, List<String>> banks = countries.get(countryId).banks;
        if (!banks.containsKey(bank)) {
            banks.put(bank, new ArrayList<String>());
        }
        banks.get(bank).add(service);
    }

    /** The bank or operator has paid a pending transfer out. */
    public void settle(int id) {
        Transfer transfer = transfers.get(id);
        transfer.status = 0;
        transfer.message = "Transfer " + id + " paid out";
    }

    /** Forgets every session, as a restart does: the next session request is answered "0". */
    public synchronized void expireSessions() {
        for (Session session : sessions) {
            session.nonce = null;
            session.user = null;
        }
    }

    /** Accepts connections, each served on its own thread. */
    public void run() {
        while (!server.isClosed()) {
            try {
                Thread thread = new Thread(new Connection(server.accept()), "MoneyServer-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private final class Connection implements Runnable {
        private final Socket socket;

        Connection(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            serve(socket);
        }
    }

    private void serve(Socket socket) {
        Session session = new Session();
        synchronized (this) {
            sessions.add(session);
        }
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int type = in.readUnsignedShort();
                int length = in.readUnsignedShort();
                byte[] packet = new byte[length];
                packet[0] = (byte) (type >> 8);
                packet[1] = (byte) type;
                packet[2] = (byte) (length >> 8);
                packet[3] = (byte) length;
                in.readFully(packet, 4, length - 4);
                byte[] reply = handle(type, descramble(packet), session);
                if (reply == null) {
                    return;
                }
                out.write(reply);
                out.flush();
            }
        } catch (IOException e) {
            // the client closed the connection
        } finally {
            synchronized (this) {
                sessions.remove(session);
            }
        }
    }

    private static Map<Integer, List<String>> descramble(byte[] packet) {
        int key = packet[packet.length - 1] & 0xFF;
        for (int i = 4; i < packet.length - 1; i++) {
            packet[i] ^= key;
            key = (key * 13 + 7) & 0xFF;
        }
        Map<Integer, List<String>> fields = new LinkedHashMap<>();
        int pos = 4;
        while (pos + 4 <= packet.length) {
            int tag = ((packet[pos] & 0xFF) << 8) | (packet[pos + 1] & 0xFF);
            int len = ((packet[pos + 2] & 0xFF) << 8) | (packet[pos + 3] & 0xFF);
            if (!fields.containsKey(tag)) {
                fields.put(tag, new ArrayList<String>());
            }
            fields.get(tag).add(new String(packet, pos + 4, len, StandardCharsets.ISO_8859_1));
            pos += 4 + len;
        }
        return fields;
    }

    private static String field(Map<Integer, List<String>> fields, int tag) {
        List<String> values = fields.get(tag);
        return values == null ? "" : values.get(0);
    }

    private synchronized byte[] handle(int type, Map<Integer, List<String>> f, Session session) {
        switch (type) {
        case 0x010A:
            return countryList(field(f, 0x301), session);
        case 0x0383:
            return login(field(f, 0x301), field(f, 0x481), field(f, 0x302), session);
        case 0x0385:
            return services(f, session);
        case 0x0387:
            return quote(f, session);
        case 0x0389:
            return transfer(f, session);
        case 0x010E:
            return statusList(f, session);
        default:
            return null;
        }
    }

    private byte[] countryList(String user, Session session) {
        if (accounts.get(user) == null) {
            return new Reply(LOGIN_FAILED).bytes();
        }
        if (!user.equals(session.user)) {
            session.challenge = newNonce();
            return new Reply(LOGIN).add(0x481, session.challenge).add(0x44f, "6").bytes();
        }
        return addCountries(new Reply(COUNTRIES).add(0x481, session.nonce)).bytes();
    }

    private byte[] login(String user, String nonce, String proof, Session session) {
        Accounts.Account account = accounts.get(user);
        if (account == null) {
            return new Reply(LOGIN_FAILED).bytes();
        }
        if (!nonce.isEmpty() && !nonce.equals(session.challenge)) {
            return new Reply(LOGIN).add(0x44f, "0").bytes();
        }
        if (!proof.equals(md5Hex(nonce + user + account.password))) {
            return new Reply(LOGIN_FAILED).bytes();
        }
        if (nonce.isEmpty()) {
            session.challenge = newNonce();
            return new Reply(LOGIN).add(0x481, session.challenge).add(0x44f, "6").bytes();
        }
        session.challenge = null;
        session.user = user;
        session.nonce = newNonce();
        return addCountries(new Reply(LOGIN).add(0x481, session.nonce).add(0x44f, "1")).bytes();
    }

    private Reply addCountries(Reply reply) {
        for (Country country : countries.values()) {
            reply.add(0x31f, "" + country.id).add(0x31c, country.name);
        }
        return reply;
    }

    private boolean inSession(String nonce, Session session) {
        return session.nonce != null && session.nonce.equals(nonce);
    }

    private byte[] services(Map<Integer, List<String>> f, Session session) {
        String user = field(f, 0x301), nonce = field(f, 0x481);
        if (!inSession(nonce, session) || !user.equals(session.user)) {
            return new Reply(LOGIN).add(0x44f, "0").bytes();
        }
        if (!field(f, 0x302).equals(md5Hex(nonce + user + accounts.get(user).password))) {
            return new Reply(LOGIN_FAILED).bytes();
        }
        Reply reply = new Reply(BANKS);
        Country country = country(field(f, 0x31f));
        if (country != null) {
            reply.add(0x308, country.currency);
            for (Map.Entry<String, List<String>> bank : country.banks.entrySet()) {
                reply.add(0x44c, bank.getKey());
                for (String service : bank.getValue()) {
                    reply.add(0x263, service);
                }
            }
        }
        return reply.bytes();
    }

    private Country country(String id) {
        try {
            return countries.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private byte[] quote(Map<Integer, List<String>> f, Session session) {
        String user = field(f, 0x303);
        if (!inSession(field(f, 0x481), session) || !user.equals(session.user)) {
            return new Reply(LOGIN).add(0x44f, "0").bytes();
        }
        Accounts.Account account = accounts.get(user);
        Country country = country(field(f, 0x31f));
        List<String> services = country == null ? null : country.banks.get(field(f, 0x44c));
        if (services == null || !services.contains(field(f, 0x263))) {
            return refusal(-1);
        }
        Double rate = country.rates.get(account.currency);
        if (rate == null) {
            return refusal(-5);
        }
        double amount;
        try {
            amount = Double.parseDouble(field(f, 0x306));
        } catch (NumberFormatException e) {
            return refusal(-10);
        }
        if (!(amount > 0)) {
            return refusal(-10);
        }
        if (amount < country.min) {
            return refusal(-8);
        }
        if (amount > country.max) {
            return refusal(-9);
        }
        double cost = Math.round(amount / rate * 100) / 100.0;
        if (account.balance < cost + country.fee) {
            return refusal(-2);
        }
        Quote quote = new Quote();
        quote.user = user;
        quote.sender = field(f, 0x301);
        quote.recipient = field(f, 0x305);
        quote.bank = field(f, 0x44c);
        quote.service = field(f, 0x263);
        quote.amount = field(f, 0x306) + " " + country.currency;
        quote.country = country;
        quote.cost = cost;
        String quoteNonce = newNonce();
        session.quotes.put(quoteNonce, quote);
        return new Reply(QUOTE).add(0x317, "0").add(0x30c, money(country.fee, account.currency))
                .add(0x30a, money(cost, account.currency)).add(0x481, quoteNonce).bytes();
    }

    private static byte[] refusal(int status) {
        return new Reply(QUOTE).add(0x317, "" + status).bytes();
    }

    private static String money(double value, String currency) {
        return String.format(Locale.US, "%.2f %s", value, currency);
    }

    private byte[] transfer(Map<Integer, List<String>> f, Session session) {
        String nonce = field(f, 0x481);
        if (!inSession(nonce, session)) {
            return new Reply(LOGIN).add(0x44f, "0").bytes();
        }
        String user = session.user;
        if (!field(f, 0x302).equals(md5Hex(nonce + user + accounts.get(user).password))) {
            return new Reply(TRANSFER).add(0x317, "3").add(0x31b, "Wrong password").bytes();
        }
        Quote quote = session.quotes.get(field(f, 0x482));
        if (quote == null) {
            return new Reply(TRANSFER).add(0x317, "3").add(0x31b, "No such quote").bytes();
        }
        double total = quote.cost + quote.country.fee;
        if (!accounts.charge(user, total)) {
            return new Reply(TRANSFER).add(0x317, "3").add(0x31b, "Your balance is too low").bytes();
        }
        session.quotes.remove(field(f, 0x482));
        String name = (field(f, 0x4a0) + " " + field(f, 0x4a1)).trim();
        Transfer transfer = new Transfer(nextId++, user, quote.sender, quote.recipient, name, quote.amount, total);
        transfer.status = 1;
        transfer.message = "Transfer " + transfer.id + " of " + quote.amount + " to " + name + " ("
                + quote.recipient + ", " + quote.bank + ") is pending";
        transfers.put(transfer.id, transfer);
        return new Reply(TRANSFER).add(0x495, "" + transfer.id).add(0x317, "1").add(0x31b, transfer.message)
                .bytes();
    }

    private byte[] statusList(Map<Integer, List<String>> f, Session session) {
        String user = field(f, 0x301), nonce = field(f, 0x481);
        Accounts.Account account = accounts.get(user);
        if (account == null) {
            return new Reply(LOGIN_FAILED).bytes();
        }
        if (nonce.isEmpty() || !(nonce.equals(session.challenge) || nonce.equals(session.nonce))) {
            return new Reply(LOGIN).add(0x44f, "0").bytes();
        }
        if (!field(f, 0x302).equals(md5Hex(nonce + user + account.password))) {
            return new Reply(LOGIN_FAILED).bytes();
        }
        Reply reply = new Reply(STATUS);
        for (String id : f.getOrDefault(0x495, new ArrayList<>())) {
            Transfer transfer = transfers.get(Integer.parseInt(id));
            if (transfer != null && transfer.user.equals(user)) {
                reply.add(0x495, id).add(0x317, "" + transfer.status).add(0x31b, transfer.message);
            }
        }
        return reply.bytes();
    }

    private String newNonce() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A reply: header with the total length, then the fields (UTF-8 values). */
    private static final class Reply {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private final int type;

        Reply(int type) {
            this.type = type;
        }

        Reply add(int tag, String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            body.write(tag >> 8);
            body.write(tag);
            body.write(bytes.length >> 8);
            body.write(bytes.length);
            body.write(bytes, 0, bytes.length);
            return this;
        }

        byte[] bytes() {
            int length = body.size() + 4;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(type >> 8);
            out.write(type);
            out.write(length >> 8);
            out.write(length);
            out.write(body.toByteArray(), 0, body.size());
            return out.toByteArray();
        }
    }
}
