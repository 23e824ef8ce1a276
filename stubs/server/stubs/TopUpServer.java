// Stands in for the operator's mobile top-up server: the plain-TCP TLV protocol the app's topup
// package speaks (countries, operators and services, the price of a top-up from the rate it holds,
// the top-up itself as a transaction charged to the account book, and the status of transactions).
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class TopUpServer implements Closeable {
    /** Transaction states, as the 791 status code. */
    public static final int PENDING = 1, DELIVERED = 2, FAILED = 3;

    private static final int LOGOUT = 258, COUNTRIES = 266, OPERATORS = 267, PRICE = 268, TOP_UP = 269,
            STATUS = 270, CHALLENGE = 271, LOGIN_FAILED = 514, CHALLENGE_ANSWER = 527, REPLY = 256;
    private static final int USER = 769, HASH = 770, NUMBER = 773, AMOUNT = 774, COUNTRY = 775, CURRENCY = 776,
            OPERATOR = 772, COST = 778, TRANSACTION = 784, SERVICE = 787, CODE = 791, MESSAGE = 795,
            STATUS_TYPE = 798, COUNTRY_ID = 799, RESULT = 800, OPERATOR_ID = 802, SERVICE_ID = 803,
            SYSTEM_CURRENCY = 804;

    private static final class Country {
        final int id;
        final String name, currency;
        final BigDecimal rate; // account currency per unit of the country's currency
        final List<Operator> operators = new ArrayList<>();

        Country(int id, String name, String currency, BigDecimal rate) {
            this.id = id;
            this.name = name;
            this.currency = currency;
            this.rate = rate;
        }
    }

    private static final class Operator {
        final int id;
        final String name;
        final Country country;
        final Map<Integer, String> services = new LinkedHashMap<>();

        Operator(int id, String name, Country country) {
            this.id = id;
            this.name = name;
            this.country = country;
        }
    }

    private static final class Transaction {
        final String user, number, amount;
        final BigDecimal price;
        volatile int status;
        volatile String message;

        Transaction(String user, String number, String amount, BigDecimal price, int status, String message) {
            this.user = user;
            this.number = number;
            this.amount = amount;
            this.price = price;
            this.status = status;
            this.message = message;
        }
    }

    private final Accounts accounts;
    private final ServerSocket serverSocket;
    private final Map<Integer, Country> countries = new LinkedHashMap<>();
    private final Map<Integer, Operator> operators = new LinkedHashMap<>();
    private final Map<Integer, Transaction> transactions = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final AtomicInteger nextTransaction = new AtomicInteger(7001);
    private final SecureRandom random = new SecureRandom();

    public TopUpServer(Accounts accounts) throws IOException {
        this.accounts = accounts;
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "TopUpServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public synchronized void addCountry(int id, String name, String currency, String rate) {
        countries.put(id, new Country(id, name, currency, new BigDecimal(rate)));
    }

    public synchronized void addOperator(int countryId, int id, String name) {
        Operator operator = new Operator(id, name, countries.get(countryId));
        operator.country.operators.add(operator);
        operators.put(id, operator);
    }

    public synchronized void addService(int operatorId, int id, String name) {
        operators.get(operatorId).services.put(id, name);
    }

    /** The operator network's word on a pending top-up: delivered, or failed (the price goes back). */
    public void settle(int transactionId, boolean delivered) {
        Transaction t = transactions.get(transactionId);
        if (t == null || t.status != PENDING) {
            return;
        }
        if (delivered) {
            t.status = DELIVERED;
            t.message = t.amount + " delivered to " + t.number;
        } else {
            t.status = FAILED;
            t.message = t.amount + " to " + t.number + " failed, " + t.price + " refunded";
            accounts.credit(t.user, t.price.doubleValue());
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread session = new Thread(new Session(socket), "TopUpSession");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One request: its type and its fields in order. */
    private static final class Request {
        final int type;
        final List<int[]> tags = new ArrayList<>();
        final List<byte[]> values = new ArrayList<>();

        Request(int type) {
            this.type = type;
        }

        String text(int tag) {
            for (int i = 0; i < tags.size(); i++) {
                if (tags.get(i)[0] == tag) {
                    return new String(values.get(i), StandardCharsets.ISO_8859_1);
                }
            }
            return null;
        }

        int number(int tag) {
            for (int i = 0; i < tags.size(); i++) {
                if (tags.get(i)[0] == tag) {
                    byte[] v = values.get(i);
                    return ((v[0] & 0xFF) << 8) | (v[1] & 0xFF);
                }
            }
            return -1;
        }

        List<String> texts(int tag) {
            List<String> all = new ArrayList<>();
            for (int i = 0; i < tags.size(); i++) {
                if (tags.get(i)[0] == tag) {
                    all.add(new String(values.get(i), StandardCharsets.ISO_8859_1));
                }
            }
            return all;
        }
    }

    /** A reply: TLV fields after a header whose length counts the body only, as the app reads it. */
    private static final class Reply {
        final int type;
        final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Reply(int type) {
            this.type = type;
        }

        Reply text(int tag, String value) {
            return field(tag, value.getBytes(StandardCharsets.UTF_8));
        }

        Reply entry(int tag, int id, String name) {
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            byte[] v = new byte[n.length + 2];
            v[0] = (byte) (id >> 8);
            v[1] = (byte) id;
            System.arraycopy(n, 0, v, 2, n.length);
            return field(tag, v);
        }

        Reply field(int tag, byte[] value) {
            body.write(tag >> 8);
            body.write(tag);
            body.write(value.length >> 8);
            body.write(value.length);
            body.write(value, 0, value.length);
            return this;
        }

        byte[] bytes() {
            byte[] b = body.toByteArray();
            byte[] all = new byte[b.length + 4];
            all[0] = (byte) (type >> 8);
            all[1] = (byte) type;
            all[2] = (byte) (b.length >> 8);
            all[3] = (byte) b.length;
            System.arraycopy(b, 0, all, 4, b.length);
            return all;
        }
    }

    private final class Session implements Runnable {
        final Socket socket;
        OutputStream out;
        String user;
        String challenge;
        boolean loggedIn;
        final List<Request> waiting = new ArrayList<>();
        // the price last given on this connection: operator, service, amount, price
        Operator quotedOperator;
        String quotedService, quotedAmount;
        BigDecimal quotedPrice;

        Session(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                out = s.getOutputStream();
                while (true) {
                    int type = in.readUnsignedShort();
                    int length = in.readUnsignedShort(); // the app counts the header in
                    byte[] body = new byte[length - 4];
                    in.readFully(body);
                    Request request = new Request(type);
                    for (int pos = 0; pos + 4 <= body.length; ) {
                        int tag = ((body[pos] & 0xFF) << 8) | (body[pos + 1] & 0xFF);
                        int len = ((body[pos + 2] & 0xFF) << 8) | (body[pos + 3] & 0xFF);
                        byte[] value = new byte[len];
                        System.arraycopy(body, pos + 4, value, 0, len);
                        request.tags.add(new int[]{tag});
                        request.values.add(value);
                        pos += 4 + len;
                    }
                    if (!receive(request)) {
                        return;
                    }
                }
            } catch (IOException e) {
                // the app closed the connection
            }
        }

        /** False when the connection is to end. */
        private boolean receive(Request request) throws IOException {
            if (request.type == LOGOUT) {
                return false;
            }
            if (request.type == CHALLENGE_ANSWER) {
                Accounts.Account account = accounts.get(user);
                if (challenge == null || account == null
                        || !hexMd5(challenge + user + account.password).equals(request.text(HASH))) {
                    return loginFailed();
                }
                loggedIn = true;
                for (Request first : waiting) {
                    if (!answer(first)) {
                        return false;
                    }
                }
                waiting.clear();
                return true;
            }
            if (!loggedIn) {
                // the first request of a connection waits for the answer to a login challenge
                if (waiting.isEmpty()) {
                    user = request.text(USER);
                    if (user == null) {
                        return loginFailed();
                    }
                    challenge = new BigInteger(64, random).toString(16);
                    send(new Reply(CHALLENGE).text(HASH, challenge));
                }
                waiting.add(request);
                return true;
            }
            return answer(request);
        }

        private boolean answer(Request request) throws IOException {
            if (!user.equals(request.text(USER))) {
                return loginFailed();
            }
            switch (request.type) {
                case COUNTRIES:
                    return countries();
                case OPERATORS:
                    return signed(request) && operators(request.number(COUNTRY_ID));
                case PRICE:
                    return signed(request) && price(request);
                case TOP_UP:
                    return signed(request) && topUp(request);
                case STATUS:
                    return status(request.texts(TRANSACTION));
                default:
                    return false;
            }
        }

        /** The md5 of token, user and password (32 hex digits) that 267, 268 and 269 carry; a wrong one fails the login. */
        private boolean signed(Request request) throws IOException {
            String token = tokens.get(user);
            String sent = request.text(HASH);
            if (token == null || sent == null
                    || !hexMd5(token + user + accounts.get(user).password).equals(sent)) {
                loginFailed();
                return false;
            }
            return true;
        }

        private boolean countries() throws IOException {
            String token = new BigInteger(64, random).toString(16);
            tokens.put(user, token);
            Reply reply = new Reply(REPLY + COUNTRIES).text(HASH, token);
            synchronized (TopUpServer.this) {
                for (Country c : TopUpServer.this.countries.values()) {
                    reply.entry(COUNTRY, c.id, c.name);
                }
            }
            send(reply);
            return true;
        }

        private boolean operators(int countryId) throws IOException {
            Reply reply = new Reply(REPLY + OPERATORS);
            synchronized (TopUpServer.this) {
                Country country = TopUpServer.this.countries.get(countryId);
                if (country != null) {
                    reply.text(CURRENCY, country.currency);
                    for (Operator o : country.operators) {
                        reply.entry(OPERATOR, o.id, o.name);
                        for (Map.Entry<Integer, String> s : o.services.entrySet()) {
                            reply.entry(SERVICE, s.getKey(), s.getValue());
                        }
                    }
                }
            }
            send(reply);
            return true;
        }

        private boolean price(Request request) throws IOException {
            Operator operator;
            String service;
            synchronized (TopUpServer.this) {
                operator = TopUpServer.this.operators.get(request.number(OPERATOR_ID));
                service = operator == null ? null : operator.services.get(request.number(SERVICE_ID));
            }
            Accounts.Account account = accounts.get(user);
            String amount = request.text(AMOUNT).trim();
            BigDecimal value;
            try {
                value = new BigDecimal(amount);
            } catch (NumberFormatException e) {
                value = BigDecimal.ZERO;
            }
            Reply reply = new Reply(REPLY + PRICE);
            if (service == null || value.signum() <= 0) {
                send(reply.text(RESULT, "-10").text(MESSAGE, "Invalid amount: " + amount));
                return true;
            }
            BigDecimal price = value.multiply(operator.country.rate).setScale(2, RoundingMode.HALF_UP);
            if (account.balance < price.doubleValue()) {
                send(reply.text(RESULT, "-2").text(MESSAGE, "Low balance: " + amount + " " + operator.country.currency
                        + " costs " + price + " " + account.currency + ", the balance is " + account.balance));
                return true;
            }
            quotedOperator = operator;
            quotedService = service;
            quotedAmount = amount;
            quotedPrice = price;
            send(reply.text(RESULT, "0").text(MESSAGE, service + ": " + price + " " + account.currency)
                    .text(COST, price.toPlainString()).text(AMOUNT, amount).text(SYSTEM_CURRENCY, account.currency));
            return true;
        }

        private boolean topUp(Request request) throws IOException {
            String number = request.text(NUMBER);
            String amount = request.text(AMOUNT);
            int id = nextTransaction.getAndIncrement();
            Transaction t;
            if (quotedOperator == null || quotedOperator.id != request.number(OPERATOR_ID) || !quotedAmount.equals(amount)) {
                t = new Transaction(user, number, amount, BigDecimal.ZERO, FAILED, "No price was given for this top-up");
            } else {
                String what = amount + " " + quotedOperator.country.currency;
                if (accounts.charge(user, quotedPrice.doubleValue())) {
                    t = new Transaction(user, number, what, quotedPrice, PENDING,
                            quotedService + " " + what + " to " + number + " is on its way");
                } else {
                    t = new Transaction(user, number, what, BigDecimal.ZERO, FAILED, "Low balance");
                }
            }
            quotedOperator = null;
            transactions.put(id, t);
            send(new Reply(REPLY + TOP_UP).text(TRANSACTION, String.valueOf(id)).text(CODE, String.valueOf(t.status))
                    .text(STATUS_TYPE, typeOf(t.status)).text(MESSAGE, t.message));
            return true;
        }

        private boolean status(List<String> ids) throws IOException {
            Reply reply = new Reply(REPLY + STATUS);
            for (String id : ids) {
                Transaction t;
                try {
                    t = transactions.get(Integer.parseInt(id.trim()));
                } catch (NumberFormatException e) {
                    t = null;
                }
                if (t != null && t.user.equals(user)) {
                    reply.text(TRANSACTION, id.trim()).text(CODE, String.valueOf(t.status))
                            .text(STATUS_TYPE, typeOf(t.status)).text(MESSAGE, t.message);
                }
            }
            send(reply);
            return true;
        }

        private boolean loginFailed() throws IOException {
            send(new Reply(LOGIN_FAILED));
            return false;
        }

        private void send(Reply reply) throws IOException {
            out.write(reply.bytes());
            out.flush();
        }
    }

    private static String typeOf(int status) {
        return status == PENDING ? "PENDING" : status == DELIVERED ? "DELIVERED" : "FAILED";
    }

    private static String hexMd5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
