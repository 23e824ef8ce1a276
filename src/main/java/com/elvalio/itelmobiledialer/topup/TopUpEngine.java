/*
 * Keeps one shared socket session with the top-up server and turns the server's replies into
 * broadcasts. Tasks call connect, then write requests through TopUpProtocol on getSocket. connect
 * starts a reader thread that reads framed messages with readMessage and passes them to
 * handleMessage. handleMessage parses each reply into a public field and broadcasts an action
 * naming it. Receivers then read those fields from the shared instance. The server address and
 * credentials are static and set by configure.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

public final class TopUpEngine {
	private static TopUpEngine instance;
	private String tag = "Connector";
	private Socket socket = null;
	private Context context = null;
	private static String host = "";
	private static int port = 0;
	public static String userName = "";
	public static String password = "";
	public CountryList countryList = null;
	public OperatorList operatorList = null;
	public AmountResponse amountResponse = null;
	public TopUpResponse topUpResponse = null;
	public String challenge = null;
	public ArrayList<TopUpResponse> statusList = null;
	/**
	 * Reader loop flag, cleared on disconnect, on read errors and on unknown replies; connect sets
	 * it again.
	 */
	private boolean running = true;
	ReaderThread readerThread = null;
	/**
	 * Shared by the tasks, receivers and engine; each task dismisses the current dialog before
	 * showing its own.
	 */
	public static ProgressDialog progressDialog;
	public static boolean configured = false; 
	public static boolean loggingEnabled = true;
	
	/**
	 * The instance and a first dialog are created on the first call only. Every call replaces the
	 * context used for broadcasts, so the latest caller's context is the one used.
	 */
	public static TopUpEngine getInstance(Context con) {
		if (instance == null) {
			instance = new TopUpEngine();
			progressDialog = new ProgressDialog(con);
		}
		instance.context = con;
		return instance;
	}

	public static void configure(String name, String pass, String host, int port) {
		userName = name;
		password = pass;
		TopUpEngine.host = host;
		TopUpEngine.port = port;
		configured = true;
		return;
	}

	private TopUpEngine() {
		super();
	}

	public boolean isConnected() {
		// True only when the socket exists, is open and connected, and neither direction is shut
		// down.
		if (instance == null || socket == null || socket.isClosed() || socket.isConnected() == false || socket.isInputShutdown() || socket.isOutputShutdown()) {
			return false;
		} else {
			return true;
		}
	}

	public void connect() {
		try {
			// Returning early lets tasks call connect without checking first.
			if (isConnected()) {
				Log.w("TopUpEngine", "Already connected.. Doing nothing..");
				return;
			}
			Log.i("TopUpEngine", "Connecting to " + host + " on " + port + "...");
			// Blocks until the socket opens or fails, so the tasks call it from doInBackground. On
			// failure the IOException is only logged, and callers find out through isConnected.
			socket = new Socket(host, port);
			// Reset because an earlier disconnect left it false, which would stop the new reader
			// at once.
			running = true;
			readerThread = new ReaderThread() ;
			readerThread.start();
			Log.v("TopUpEngine", "Connected");
			return;
		}
		catch (IOException ex) {
			Log.e("TopUpEngine", "Not Connected");
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Closing the socket makes a read blocked in the reader throw, and the reader then leaves its
	 * loop.
	 */
	public void disconnect() {
		if (socket != null && !socket.isClosed()) {
			Log.i("TopUpEngine", "Clossing Connection " + host + " on " + port + "...");
			try {
				running = false;
				readerThread.interrupt();
				socket.close();
				// Nulling the socket makes isConnected false right away, so later connect calls
				// open a fresh one.
				socket = null;
				Log.v("TopUpEngine", "Connection Closed");
			}
			catch (Exception ex) {
				Log.e("TopUpEngine", "Connection not Closed");
				ex.printStackTrace();
			} 
		} else {
			Log.w("TopUpEngine", "Connection already closed.. Nothing to do..");
		}
	}
	
	private final class ReaderThread extends Thread {

		@Override
		public final void run() {
			// The thread runs until the flag clears or the socket drops. Any exception while
			// reading or handling ends the session: the reader logs out if the socket is still up,
			// then disconnects.
			while (running && isConnected()) {
				try {
					Log.d("TopUpEngine","waiting");
					handleMessage(instance.readMessage());
				}
				catch (Exception ex) {
					ex.printStackTrace();
					running = false;
					if (isConnected()) {
						TopUpProtocol.sendLogoutRequest(socket, userName, TopUpProtocol.hexMd5(challenge + userName + password));	
					}
					disconnect();
					break;
				}
			}
		};
		
	} ;
	
	/**
	 * Reads one frame: a 2-byte type, a 2-byte length, then that many payload bytes. It returns
	 * the whole frame with its header, so parsers find the type at offset 0. Example: length 5
	 * gives a 9-byte array. A stream that ends early throws EOFException.
	 */
	public final byte[] readMessage() throws IOException {	
		byte[] type = new byte[2];
		new DataInputStream(socket.getInputStream()).readFully(type, 0, 2);
		Log.d("TopUpEngine","ReadData: Type : "  + TopUpUtility.readUnsignedShort(type, 0));
		byte[] length = new byte[2];
		new DataInputStream(socket.getInputStream()).readFully(length, 0, 2);
		int l = TopUpUtility.readUnsignedShort(length, 0);
		byte[] data = new byte[l];
		int bytesRead = 0;
		while (bytesRead < l) {
			int in = socket.getInputStream().read(data, bytesRead, l - bytesRead);
			if (in < 0) {
				throw new EOFException();
			}
			bytesRead += in;
		}
		byte[] message = new byte[data.length + 4];
		System.arraycopy(type, 0, message, 0, 2);
		System.arraycopy(length, 0, message, 2, 2);
		System.arraycopy(data, 0, message, 4, l);
		Log.d("TopUpEngine","ReadData: Returnig : "  + new String(message));
		return message;
	}
	
	public Socket getSocket() {
		return socket;
	}

	/**
	 * Runs on the reader thread. Each known type is parsed into its field before the broadcast, so
	 * receivers find the data already stored.
	 */
	public void handleMessage(byte[] message) {
		int type = TopUpUtility.readUnsignedShort(message, 0);
		Intent intent = new Intent();
		Log.i("TopUpEngine", "Message Type: " + Integer.toHexString(type));
		switch (type) {
			case 271: {
				// The challenge is kept for the logout hash, which always combines it with the
				// user name and password.
				challenge = TopUpProtocol.processLoginChallengeRequest(message);
				Log.i("TopUpEngine", "Login challenge password: " + challenge);
				TopUpProtocol.sendLoginChallengeResponse(socket, TopUpProtocol.hexMd5(challenge + userName + password));
				break;
			}
			case 526: {
				statusList = TopUpProtocol.processCheckTopupStatusResponse(message);
				intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
	    		context.getApplicationContext().sendBroadcast(intent);
				break;
			}
			case 522: {
				countryList = TopUpProtocol.processCountryListResponse(message);
				// The country-list token replaces the challenge, so later logouts hash with the
				// token.
				challenge = countryList.token;
				intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST");
	    		context.getApplicationContext().sendBroadcast(intent);
				break;
			}
			case 523: {
				operatorList = TopUpProtocol.processOperatorListResponse(message);
				intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST");
	    		context.getApplicationContext().sendBroadcast(intent);
				break;
			}
			case 524: {
				amountResponse = TopUpProtocol.processAmountResponse(message);
				intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT");
	    		context.getApplicationContext().sendBroadcast(intent);
				break;
			}
			// A top-up result ends the session: after the broadcast the engine logs out and
			// disconnects, so the next request reconnects.
			case 525: {
				topUpResponse = TopUpProtocol.processDialerTopupResponse(message);
				intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP");
	    		context.getApplicationContext().sendBroadcast(intent);	
	    		
	    		if (isConnected()) {
	    			TopUpProtocol.sendLogoutRequest(socket, userName, TopUpProtocol.hexMd5(challenge + userName + password));
	    		}
	    		disconnect();
				break;
			}
			// Login failure only dismisses the dialog and broadcasts; the connection is left open.
			case 514: {
				progressDialog.dismiss();
				Log.i("TopUpEngine", "Login Failed");
				intent.setAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
	    		context.getApplicationContext().sendBroadcast(intent);
	    		Log.i("TopUpEngine", "Login Failed broadcast Message Sent");
				break;
			}
			// An unknown type stops the reader and closes the session, and the dialog is dismissed
			// since no broadcast will follow.
			default: {
				Log.w("TopUpEngine", "Unknown Response : " + Integer.toHexString(type));
				running = false;
				if (isConnected()) {
					TopUpProtocol.sendLogoutRequest(socket, userName, TopUpProtocol.hexMd5(challenge + userName + password));
				}
				disconnect();
				progressDialog.dismiss();
			}
		}
	}

	

}
