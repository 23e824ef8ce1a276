// Stands in for the operator's billing/recharge server: /api/addFundAPI.jsp over plain HTTP on a loopback
// port. It issues nonces and checks them with md5(nonce + user + password), recharges an account by
// card/voucher against the cards it holds (the card's value goes to the account book, whose balance the
// switch reports), and answers the history of the recharges it recorded.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BillingServer implements Closeable {
    /** Result codes, as the app reads them. */
    private static final int INSUFFICIENT_PARAMETER = 105, INVALID_NONCE = 106, INVALID_PASSWORD = 108,
            INVALID_USER = 109, NEW_NONCE = 110, INVALID_PARAMETER = 114, RECHARGED = 118, INVALID_CARD = 119,
            PAYMENT_FAILURE = 120, HISTORY_FOUND = 122;
    private static final String CARD = "1";

    private static final class Card {
        final String number, serial;
        final double value;
        volatile String usedBy;

        Card(String number, String serial, double value) {
            this.number = number;
            this.serial = serial;
            this.value = value;
        }
    }

    private final Accounts accounts;
    private final HttpServer server;
    private final Map<String, Card> cards = new ConcurrentHashMap<>();
    /** Nonce -> the user it was issued to; each is good for one request. */
    private final Map<String, String> nonces = new ConcurrentHashMap<>();
    /** The recorded recharges, oldest first: user and the record line the history sends. */
    private final List<String[]> recharges = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    public BillingServer(Accounts accounts) throws IOException {
        this.accounts = accounts;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/addFundAPI.jsp", this::handle);
        server.start();
    }

    /** The base URL, the config's billingUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A card/voucher the server can redeem once, worth value in the account's currency. */
    public void addCard(String number, String serial, String value) {
        cards.put(number, new Card(number, serial, Double.parseDouble(value)));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        decode(new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1), params);
        String reply = answer(params);
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(Map<String, String> params) {
        String user = params.get("user");
        Accounts.Account account = accounts.get(user);
        String type = params.getOrDefault("type", "");
        if (type.isEmpty()) {
            return account == null ? status(INVALID_USER) : newNonce(user);
        }
        if (type.equals("rechargeHistory") && params.getOrDefault("nonce", "").isEmpty()) {
            // the first step carries the password as it is
            if (account == null) {
                return status(INVALID_USER);
            }
            return account.password.equals(params.get("password")) ? newNonce(user) : status(INVALID_PASSWORD);
        }
        if (!type.equals("recharge") && !type.equals("rechargeHistory")) {
            return status(INVALID_PARAMETER);
        }
        if (account == null) {
            return status(INVALID_USER);
        }
        String nonce = params.getOrDefault("nonce", "");
        if (!user.equals(nonces.remove(nonce))) {
            return status(INVALID_NONCE);
        }
        if (!md5Hex(nonce + user + account.password).equals(params.get("password"))) {
            return status(INVALID_PASSWORD);
        }
        if (type.equals("rechargeHistory")) {
            return history(user, Integer.parseInt(params.getOrDefault("historyCount", "0")));
        }
        if (!CARD.equals(params.get("paymentType"))) {
            return status(INVALID_PARAMETER);
        }
        return rechargeByCard(account, params.getOrDefault("cardNo", ""), params.get("cardSerial"));
    }

    private String rechargeByCard(Accounts.Account account, String cardNo, String serial) {
        if (cardNo.isEmpty()) {
            return status(INSUFFICIENT_PARAMETER);
        }
        Card card = cards.get(cardNo);
        if (card == null || (serial != null && !serial.equals(card.serial))) {
            return status(INVALID_CARD);
        }
        synchronized (card) {
            if (card.usedBy != null) {
                return status(PAYMENT_FAILURE);
            }
            card.usedBy = account.number;
        }
        accounts.credit(account.number, card.value);
        String amount = String.format(Locale.US, "%.2f", card.value);
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        synchronized (recharges) {
            recharges.add(new String[]{account.number, "date=" + date + ",type=" + CARD + ",amount=" + amount
                    + ",currency=" + account.currency + ",serial=" + card.serial});
        }
        return status(RECHARGED) + "<br/>message=Recharged " + amount + " " + account.currency;
    }

    /** The user's latest recharges, newest first. */
    private String history(String user, int count) {
        StringBuilder reply = new StringBuilder(status(HISTORY_FOUND));
        synchronized (recharges) {
            for (int i = recharges.size() - 1; i >= 0 && count > 0; i--) {
                if (recharges.get(i)[0].equals(user)) {
                    reply.append("<br/>").append(recharges.get(i)[1]);
                    count--;
                }
            }
        }
        return reply.toString();
    }

    private String newNonce(String user) {
        String nonce = new BigInteger(64, random).toString(16);
        nonces.put(nonce, user);
        return status(NEW_NONCE) + ",nonce=" + nonce;
    }

    private static String status(int code) {
        return "status=" + code;
    }

    private static void decode(String query, Map<String, String> into) throws UnsupportedEncodingException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                into.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
