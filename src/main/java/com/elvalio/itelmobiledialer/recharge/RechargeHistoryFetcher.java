/*
 * Fetches recent recharge records from the billing server in a two-request nonce handshake and
 * reports the outcome as a numeric code. The constructor posts dialog creation to the handler.
 * run() blocks on HTTP: it posts showing, asks for a nonce, hashes nonce, user and password with
 * MD5, asks again with that hash and parses the reply into the caller's list. Every exit posts the
 * dismisser and calls onRequestResult with one code: 1 when the first request fails, 2 when the
 * second fails, 3 on a bad status or parse failure, and 4 on success.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.elvalio.http.params.BasicHttpParams;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;

public final class RechargeHistoryFetcher implements Runnable {
    /**
     * The caller owns this list; RechargeRecord.parseRecords fills it, and it is never created
     * here.
     */
    ArrayList<RechargeRecord> historyList;
    Context context;
    Handler handler;
    String username;
    String password;
    RequestResultListener callback;
    /**
     * Passed unchanged to parseRecords.
     */
    int rechargeType;
    /**
     * Written by ProgressDialogCreator and read by the shower and dismisser. All three are posts
     * on the same handler, so they run in posting order.
     */
    MessageProgressDialog progressDialog;

    public RechargeHistoryFetcher(Context context, Handler handler, int rechargeType, String username, String password, ArrayList<RechargeRecord> outlist, RequestResultListener callback) {
        this.historyList = outlist;
        this.callback = callback;
        this.username = username;
        this.password = password;
        this.handler = handler;
        this.context = context;
        this.rechargeType = rechargeType;

        // Posting here rather than in run() queues creation ahead of the shower post, so the
        // dialog exists when run() asks to show it.
        this.handler.post(new ProgressDialogCreator(this, context));
    }

    @Override
    public final void run() {
        this.handler.post(new ProgressDialogShower(this));

        com.elvalio.http.params.HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 10000;
        com.elvalio.http.util.Args.notNull(httpParameters, "HTTP parameters");
        // Both limits are 10000 ms, so each request can wait about 10 s to connect and 10 s
        // between reads.
        httpParameters.setIntParameter("http.connection.timeout", timeoutConnection);
        int timeoutSocket = 10000;
        com.elvalio.http.util.Args.notNull(httpParameters, "HTTP parameters");
        httpParameters.setIntParameter("http.socket.timeout", timeoutSocket);
        // The first request sends the plain password with an empty nonce and asks for only 5
        // records; only its status and nonce are used.
        String url = SIPProvider.getConfig().billingUrl.toString() + "/api/addFundAPI.jsp?type=rechargeHistory&historyCount=5&user=" + this.username + "&password=" + this.password + "&nonce=";
        com.elvalio.http.impl.client.DefaultHttpClient client = new com.elvalio.http.impl.client.DefaultHttpClient(httpParameters);
        com.elvalio.http.client.methods.HttpGet request = new com.elvalio.http.client.methods.HttpGet(url);
        InputStream in;
        String nonceResponse;
        String response = "";
        String line = "";
        // Reads the whole body, joining lines with no separator. Any exception, timeouts included,
        // ends run() with code 1.
        try {
            in = client.execute(request).getEntity().getContent();

            BufferedReader rd = new BufferedReader(new InputStreamReader(in));
            nonceResponse = "";
            while ((line = rd.readLine()) != null) {
                nonceResponse += line;
            }
        } catch (Exception e) {
            e.printStackTrace();
            hideProgress();
            callback.onRequestResult(1);
            return;
        }


        // The reply is split on commas: the digits of the first field are the status, and the
        // second field holds the nonce after "=". Example: "status=110,nonce=abc" gives status
        // "110" and nonce "abc". If there is no "=", indexOf gives -1 and the whole field is used.
        // An empty reply yields status "" and code 3.
        String[] parts = nonceResponse.split(",");
        String status = parts[0].replaceAll("[^0-9]", "");
        if (status.equals("110") && parts.length > 1) {
            String nonce_part = parts[1].substring(parts[1].indexOf("=") + 1);
            Log.e("Thread :101 ", "Nonce= " + nonce_part);

            // The hash takes the password's place in the second request.
            String md5 = md5Hex(nonce_part, this.username, this.password);
            Log.e("Thread :104", "md5= " + md5);

            // The second request reuses the same client, asks for 50 records and sends the hash
            // plus the nonce.
            String url2 = SIPProvider.getConfig().billingUrl.toString() + "/api/addFundAPI.jsp?type=rechargeHistory&historyCount=50&user=" + this.username + "&password=" + md5 + "&nonce=" + nonce_part;
            Log.e("Thread :109", "second url is " + url2);
            request = new com.elvalio.http.client.methods.HttpGet(url2);
            try {
                in = client.execute(request).getEntity().getContent();
                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                while ((line = rd.readLine()) != null) {
                    response += line;
                }
            } catch (Exception e) {
                e.printStackTrace();
                hideProgress();
                callback.onRequestResult(2);
                return;
            }

            Log.e("Thread :", "second response is" + response);
            // A false result from parseRecords maps to code 3, the same code as a bad status.
            boolean res = RechargeRecord.parseRecords(this.rechargeType, response, historyList);
            if(!res) {
                hideProgress();
                callback.onRequestResult(3);
                return;
            }

            hideProgress();
            callback.onRequestResult(4);
            return;
        } else {
            // On this exit the callback runs before the dismiss is posted; on the others it runs
            // after.
            callback.onRequestResult(3);
            hideProgress();
            return;
        }
    }

    /**
     * Concatenates nonce, then username, then password, encodes the result as UTF-8 and returns
     * the MD5 digest as 32 lowercase hex digits.
     */
    private static String md5Hex(String nonce_part, String username, String password) {
        String combinedStr = nonce_part + username + password;
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
            byte[] data = combinedStr.getBytes("UTF-8");
            m.update(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] digest = m.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Adding 0x100 always gives three hex digits, and substring(1) drops the leading 1, so
            // each byte becomes exactly two digits. Example: 0x0a becomes "10a", then "0a".
            hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }

        return hexString.toString();
    }

    /**
     * Dismissal goes through the handler, like creation and showing, so every dialog call runs on
     * the handler's thread in posting order.
     */
    private void hideProgress() {
        this.handler.post(new ProgressDialogDismisser(this));
    }
}
