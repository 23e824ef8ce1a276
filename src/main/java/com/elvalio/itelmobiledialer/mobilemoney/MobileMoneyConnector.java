/*
 * Keeps one shared TCP link to the mobile money server and turns each reply into cached data plus
 * an app-wide broadcast. getInstance returns the single instance, setConnectionParams stores
 * credentials and address, and connect opens the socket and starts a ReceiverThread. That thread
 * blocks in readResponse for one framed message at a time and hands it to handleMessage.
 * handleMessage parses it through MobileMoneyProtocol, stores the result in a public field such as
 * countryList or bankList, and broadcasts an action string for the activity's receiver. A read or
 * parse failure, or an unknown message type, ends the loop and closes the socket.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvalio.itelmobiledialer.topup.ProtocolMessage;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

public final class MobileMoneyConnector {
	public static boolean requestPending, enabled = true;
	/**
	 * Credentials sent again by handleMessage whenever a login reply calls for another login
	 * request.
	 */
	public static String user = "", password = "";
	private static MobileMoneyConnector instance;
	private static String host = "";
	private static int port;
	private String logTag = "MobileMoneyConnector";
	private Socket socket = null;
	private Context context = null;
	public ArrayList<CountryInfo> countryList = null;
	public BankTypeList bankList = null;
	public MobileMoneyDataHelper amountResponse = null;
	public TransactionInfo transactionResult = null;
	public String lastStatus = null;
	public ArrayList<TransactionInfo> statusList = null;
	/**
	 * Created with the first context given to getInstance; SendRequestTask may replace it with a
	 * fresh dialog, so code here dismisses whichever instance is current.
	 */
	public static ProgressDialog progressDialog;
	/**
	 * Loop flag of the ReceiverThread; connect sets it, and a read failure or an unknown message
	 * type clears it.
	 */
	private boolean running = true;
	ReceiverThread receiverThread = null;

	private MobileMoneyConnector() {
	}

	/**
	 * Builds the singleton, and the ProgressDialog, only on the first call and with that first
	 * context; every call still swaps in the newest context, which handleMessage uses to reach the
	 * application context for broadcasts.
	 */
	public static MobileMoneyConnector getInstance(Context context) {
		if (instance == null) {
			instance = new MobileMoneyConnector();
			progressDialog = new ProgressDialog(context);
		}
		instance.context = context;
		return instance;
	}

	/**
	 * Only stores values; a new host and port take effect on the next connect, not on a socket
	 * that is already open.
	 */
	public static void setConnectionParams(String user, String password,
			String host, int port) {
		MobileMoneyConnector.user = user;
		MobileMoneyConnector.password = password;
		MobileMoneyConnector.host = host;
		MobileMoneyConnector.port = port;
		MobileMoneyConnector.requestPending = true;
	}

	private final class ReceiverThread extends Thread {
		public ReceiverThread() {
		}

		/**
		 * Messages are read and dispatched one by one on this thread, so every handler runs off
		 * the UI thread; the loop also ends once handleMessage clears running or the socket
		 * closes.
		 */
		public final void run() {
			byte[] data;
			
			while(running && isConnected()) {				
				try {
					Log.d("LogMobileMoney", "waiting");	
					data = instance.readResponse();
					handleMessage(data);
				}catch (Exception e) {
					e.printStackTrace();
					running = false;
					disconnect();
					if(progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}					
					break;
				}
			}
		}
	}

	/**
	 * True only while a socket exists, is open and connected, and neither direction is shut down;
	 * after disconnect the null socket makes this false.
	 */
	public final boolean isConnected() {
		if (instance == null || socket == null || socket.isClosed()
				|| !socket.isConnected() || socket.isInputShutdown() || socket.isOutputShutdown())
			return false;
		
		return true;
	}
	
	public final void connect() {
		Log.v("LogMobileMoney", "Connecting to " + MobileMoneyConnector.host + " on " + MobileMoneyConnector.port +  "...");
		try {
			// Nonces from an earlier session are cleared, so requests sent before the next login
			// reply carry empty values.
			MobileMoneyProtocol.nonce = "";
			MobileMoneyProtocol.amountNonce = "";
			System.setProperty("http.keepAlive", "false");
			// Blocking connect, so it has to run off the UI thread, as it does from
			// SendRequestTask.doInBackground; on failure the exception is logged, no thread starts
			// and isConnected stays false.
			socket = new Socket(host, port);
			running = true;
			receiverThread = new ReceiverThread();
			receiverThread.start();
			Log.v("LogMobileMoney", "Connected");
		}catch (IOException e) {
			Log.v("LogMobileMoney", "Not Connected");
			e.printStackTrace();
		}	
	}

	/**
	 * With no socket, the null dereference is caught and logged like a failed close; closing also
	 * makes a ReceiverThread that is waiting in readResponse fail its read, which ends the loop.
	 */
	public final void disconnect() {
		Log.v("LogMobileMoney", "Clossing Connection " + MobileMoneyConnector.host + " on " + MobileMoneyConnector.port +  "...");
		try {
			socket.close();
			socket = null;
			Log.v("LogMobileMoney", "Connection Closed");
		} catch (Exception e) {
			Log.v("LogMobileMoney", "Connection not Closed");
			e.printStackTrace();
		}
	}

	public final byte[] readResponse() throws IOException {
		// one whole message: type u16, total length u16 (header included), then its fields
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// The buffer starts at 8192 bytes and grows only when the header length is larger, so the
		// returned array is often longer than the message; parsers stop at the header length and
		// ignore the tail. Example: a length of 20 fills bytes 4 to 19 and leaves the rest zero.
		byte[] b = new byte[8192];
		in.readFully(b, 0, 4);
		// A length below 4 gives readFully a negative count, which throws and stops the receiver
		// loop.
		int length = ProtocolMessage.readUnsignedShort(b, 2);
		if (length > b.length) {
			b = Arrays.copyOf(b, length);
		}
		in.readFully(b, 4, length - 4);
		Log.d("LogMobileMoney", "Returnig : " + new String(b));
		return b;
	}

	public final Socket getSocket() {
		return socket;
	}

	/**
	 * Each branch stores its parsed data before it broadcasts, so a receiver that reads the
	 * connector's fields when the action arrives finds them already set.
	 */
	public final void handleMessage(byte[] data) {
		int messageType = MobileMoneyProtocol.readMessageType(data);
		Intent intent = new Intent();
		Log.i("LogMobileMoney", "Message Type: " + Integer.toHexString(messageType));

		switch (messageType) {
		case 0x202:
			progressDialog.dismiss();
			intent.setAction("login_failed_action");
			context.getApplicationContext().sendBroadcast(intent);
			break;
			
		case 0x20A:
			// Appends instead of replacing, so countryList must already be non-null from an
			// earlier reply; a null list throws here, and the receiver loop then disconnects.
			countryList.addAll(MobileMoneyProtocol.processCountryListResponse(data));
			intent.setAction("counrty_list_action");
			context.getApplicationContext().sendBroadcast(intent);
			Log.v("LogMobileMoney", "COUNTRY_LIST_RESPONSE");
			break;

		case 0x20E:
			statusList = MobileMoneyProtocol.processCheckStatusResponse(data);
			intent.setAction("check_status_action");
			context.getApplicationContext().sendBroadcast(intent);
			Log.v("LogMobileMoney", "CHECK_STATUS_RESPONSE");
			break;			
			
		// processDialerLoginResponse also stores any nonce the reply carries, so the login
		// requests sent below use the fresh value.
		case 0x483:
			String loginStatus = MobileMoneyProtocol.processDialerLoginResponse(data);

			// Status "6": if LoginState.loginRequested is set, the country list in the same
			// message is kept and login success is broadcast; otherwise another login is sent with
			// the new nonce.
			if("6".equals(loginStatus)) {				
				
				if(LoginState.loginRequested) {
					Log.v("LogMobileMoney", "6-else");
					countryList = MobileMoneyProtocol.processCountryListResponse(data);
					intent.setAction("login_success_action");
					context.getApplicationContext().sendBroadcast(intent);
				} else { 
					Log.v("LogMobileMoney", "6-if"); 	
					MobileMoneyProtocol.sendDialerLoginRequest(socket, user, password);
				}
				
			} else if("0".equals(loginStatus)) {
				// Status "0" clears both nonces before a login is sent again.
				MobileMoneyProtocol.nonce = "";
				MobileMoneyProtocol.amountNonce = "";	
				MobileMoneyProtocol.sendDialerLoginRequest(socket, user, password);
				Log.v("LogMobileMoney", "0");
				
			}else if("1".equals(loginStatus)) {			
				
				// Status "1" branches on two flags. With no login requested and no retry pending,
				// it broadcasts the country list. With no login requested but a retry pending, it
				// asks for the amount request to be retried. With a login requested, it reports
				// login success along with the country list. Any other status broadcasts nothing.
				if(!LoginState.loginRequested && !AmountRequestState.retryPending){ 
					countryList = MobileMoneyProtocol.processCountryListResponse(data);
					intent.setAction("counrty_list_action");
					context.getApplicationContext().sendBroadcast(intent);
					Log.v("LogMobileMoney", "1-if");			

				} else if(!LoginState.loginRequested && AmountRequestState.retryPending) {
					intent.setAction("retry_amount_request_action");
					context.getApplicationContext().sendBroadcast(intent);
					Log.v("LogMobileMoney", "1-else if");					
				}else { 
					countryList = MobileMoneyProtocol.processCountryListResponse(data);
					intent.setAction("login_success_action");
					context.getApplicationContext().sendBroadcast(intent);
					Log.v("LogMobileMoney", "1-else");
				}
			}
			break;
			
		 case 0x485:
			 bankList = MobileMoneyProtocol.processBankTypeListResponse(data);
			 intent.setAction("bank_list_action");
			 context.getApplicationContext().sendBroadcast(intent);
			 Log.v("LogMobileMoney", "BANK_LIST_ACTION");
			 break;
			 
		 case 0x487:
			 amountResponse = MobileMoneyProtocol.processTopupAmountResponse(data);
			 intent.setAction("amount_action");
			 context.getApplicationContext().sendBroadcast(intent);
			 break;
			 
		 case 0x489:
			 transactionResult = MobileMoneyProtocol.processTransactionResponse(data);
			 intent.setAction("money_transfer_action");
			 context.getApplicationContext().sendBroadcast(intent);
			 Log.v("LogMobileMoney", "MONEY_TRANSFER_RESPONSE");
			 break;

		// Unknown type: clearing running makes the receiver loop exit after this method returns,
		// and the socket is closed.
		default:
			Log.d("LogMobileMoney", Integer.toHexString(messageType));
			
			running = false;
			disconnect();
			progressDialog.dismiss();
			break;
		}
	}
}
