/*
 * Builds outgoing requests and parses incoming replies for the mobile money link. Each send method
 * gets a packet from PacketBuilder, often stamped with the shared nonce, and writeSocket passes it
 * to PacketBuilder.encryptWithRandomKey and then writes it. Each reply is a 4-byte header (type,
 * total length) followed by fields made of a u16 key, a u16 length and the value bytes. Every
 * process method walks these fields from offset 4 up to the header length, keeps the keys it knows
 * and skips the rest by their length. Login and country list replies update nonce; amount replies
 * update amountNonce.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.util.Log;

import com.elvalio.itelmobiledialer.topup.ProtocolMessage;

import java.net.Socket;
import java.util.ArrayList;

public final class MobileMoneyProtocol {
	/**
	 * Session values shared by all requests: nonce comes from login and country list replies and
	 * is read each time a packet is built, while amountNonce comes from the amount reply and goes
	 * out with the transfer; MobileMoneyConnector.connect clears both.
	 */
	public static String nonce = "", amountNonce = "";
	private static String logTag = "MobileMoneyEngine";
	
	/**
	 * Write errors, including a null or closed socket, are caught and logged, so no send method
	 * tells its caller whether the bytes went out.
	 */
	private static void writeSocket(Socket socket, byte[] data) {
		try {
			Log.i("LogMobileMoney", " lenght: " + data.length);
			PacketBuilder.encryptWithRandomKey(data);
			socket.getOutputStream().write(data);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Socket closed", "while writing socket closed!!");
		}
	}
	
	
	public static void sendCheckStatusRequest(Socket socket, String[] idList, String user, String password) {
		Log.v("LogMobileMoney", "sendCheckMobileMoneyStatusRequest:");
		writeSocket(socket, PacketBuilder.buildStatusListPacket(idList, user, password, nonce));
	}
	
	
	/**
	 * Sends only the user name, with no password or nonce.
	 */
	public static void sendCountryListRequest(Socket socket, String user) {
		Log.v("LogMobileMoney", "sendCountryListRequest:");
		writeSocket(socket, PacketBuilder.buildCountryListPacket(user));
	}
	
	public static void sendDialerLoginRequest(Socket socket, String user, String password) {
		Log.v("LogMobileMoney", "sendDialerLoginRequest:");
		writeSocket(socket, PacketBuilder.buildLoginPacket(user, password, nonce));
	}

	public static void sendServiceTypeRequest(Socket socket, String user, String password, String countryId) {
		Log.v("LogMobileMoney", "sendServiceTypeRequest:");
		writeSocket(socket, PacketBuilder.buildServiceTypePacket(user, password, nonce, countryId));
	}
	
	public static void sendAmountRequest(Socket socket, String userNumber, String userId, String cellNumber, String countryId, String cellOperator, 
			String amount, String service) {
		
		Log.v("user_nonce", "sendAmountRequest: "+nonce);
		writeSocket(socket, PacketBuilder.buildAmountPacket(userNumber, userId, nonce, cellNumber, countryId, cellOperator, amount, service));
	}
	
	/**
	 * The nonce parameter hides the static field, so the caller's value is passed on, while
	 * amountNonce comes from the last amount reply.
	 */
	public static void sendTransferRequest(Socket socket, String passwordencrypted, String nonce, String firstName, 
			String lastName, String email, String senderEmail, String address, String city) {
		
		writeSocket(socket, PacketBuilder.buildTransferPacket(passwordencrypted, nonce, amountNonce, firstName, lastName, 
				email, senderEmail, address, city));
	}

	
	/**
	 * Builds one TransactionInfo per transaction: key 0x495 starts a new item, 0x317 and 0x31b
	 * fill status and message, and an item joins the list only when its 0x31b field arrives.
	 * Example: fields 0x495 "7", 0x317 "1", 0x31b "ok" give one item with id 7, status 1 and
	 * message ok, while an item that never gets a message field is dropped.
	 */
	public static ArrayList<TransactionInfo> processCheckStatusResponse(byte[] data) { 
		String string = null;
		Log.v("LogMobileMoney", "processCheckTransactionStatusResponse");
		
		ArrayList<TransactionInfo> list = new ArrayList<TransactionInfo>();
		TransactionInfo item = new TransactionInfo();
		int i = 4, length = readUnsignedShort(data, 2);
		
		// Example: a header length of 12 with one field at offset 4 puts the key at 4-5, the
		// length word (say 4) at 6-7 and the value at 8-11; i then reaches 12 and the loop ends. A
		// value running past the array end makes copyBytes throw ArrayIndexOutOfBoundsException.
		while (i < length) {
			int k = readUnsignedShort(data, i);
			i += 2;
			int valueLength = readUnsignedShort(data, i);
			i += 2;
			
			if(k == 0x495) {				
				string = new String(copyBytes(data, i, valueLength));
				item = new TransactionInfo();
				item.id = string;
				Log.v("LogMobileMoney", "Top up ID : " + item.id);
				
			} else if(k == 0x317) {				
				string = new String(copyBytes(data, i, valueLength));	
				item.status = string;
				Log.v("LogMobileMoney", "Status id : " + item.status);
				
			}else if(k == 0x31b) {				
				string = new String(copyBytes(data, i, valueLength));
				item.message = string;
				Log.v("LogMobileMoney", "Status Message : " + item.message);
				list.add(item);
			}
			
			i += valueLength;
		}
		
		return list;
	}
	
	
	/**
	 * Returns the 0x44f status text, or null when the reply has none; if the field appears twice
	 * the last one wins. Any 0x481 field replaces the shared nonce as a side effect.
	 */
	public static String processDialerLoginResponse(byte[] data) {
		String str = null;
		Log.v("LogMobileMoney", "processDialerLoginResponse");
		
		int i = 4;
		int length = readUnsignedShort(data, 2);
		
		while (i < length) {
			int k = readUnsignedShort(data, i);
			i += 2;
			int valueLength = readUnsignedShort(data, i);
			i += 2;
			
			if (k == 0x481) {
				nonce = new String(copyBytes(data, i, valueLength));
				Log.i("LogMobileMoney", "login response nonce : " + nonce);
			
			}else if(k == 0x44f) {
				str = new String(copyBytes(data, i, valueLength));
				Log.i("LogMobileMoney", "response status : " + str);
			}
			
			i += valueLength;
		}
		
		return str;
	}
	
	/**
	 * A country is added each time a 0x31c name is read, paired with the latest 0x31f id, or 0 if
	 * no id has arrived yet; a 0x481 field also refreshes nonce.
	 */
	public static ArrayList<CountryInfo> processCountryListResponse(byte[] data) {
		Log.v("LogMobileMoney", "processCountryListResponse");
		
		int i = 4;
		int countryId = 0; 
		int length = readUnsignedShort(data, 2);
		String countryName = null;
		ArrayList<CountryInfo> list = new ArrayList<CountryInfo>();
		
		while (i < length) {
			int k = readUnsignedShort(data, i);
			i += 2;
			int valueLength = readUnsignedShort(data, i);
			i += 2;
			
			if (k == 0x481) {
				nonce = new String(copyBytes(data, i, valueLength));
				Log.i("LogMobileMoney", "nonce : " + nonce);
			
			}else if(k == 0x31f) {
				// Ids must be decimal text; anything else throws NumberFormatException out of this
				// method.
				countryId = Integer.parseInt(new String(copyBytes(data, i, valueLength)));
				Log.i("LogMobileMoney", "Country id : " + countryId);
				
			}else if(k == 0x31c){
				countryName = new String(copyBytes(data, i, valueLength));
				Log.i("LogMobileMoney", " Country Name : " + countryName);
			}
			
			i += valueLength;
			// Resetting the name means an id that is not followed by a new name adds nothing.
			if(countryName != null) {
				list.add(new CountryInfo(countryId, countryName));
				countryName = null;
			}
		}
		
		return list;
	}
	
	
	/**
	 * Groups top-up names under operators: each 0x44c operator gets a fresh list, added to
	 * topupNames at the same index as the operator, and each later 0x263 name goes into the newest
	 * list. Example: A, x, y, B gives operators [A, B] and topupNames [[x, y], []]. Names that
	 * come before any operator go into the first list, which is not added to topupNames.
	 */
	public static BankTypeList processBankTypeListResponse(byte[] data) {
		Log.v("LogMobileMoney", "processBankTypeListResponse");
		
		BankTypeList bankTypeList = new BankTypeList();
		ArrayList<String> list = new ArrayList<String>();
		
		int i = 4;
		int length = ProtocolMessage.readUnsignedShort(data, 2); 
		
		while (i < length) {
			int k = ProtocolMessage.readUnsignedShort(data, i);
			i += 2;
			int valueLength = ProtocolMessage.readUnsignedShort(data, i);
			i += 2;
			
			if (k == 0x308) {
				bankTypeList.currency = new String(copyBytes(data, i, valueLength));
				Log.v("LogMobileMoney", "Currency : " + bankTypeList.currency);
			
			}else if(k == 0x44c) {
				list = new ArrayList<String>();
				String c = new String(copyBytes(data, i, valueLength));
				Log.v("LogMobileMoney", "Operator Name : " + c);
				bankTypeList.operators.add(c);
				bankTypeList.topupNames.add(list);
				
			}else if(k == 0x263) {
				String c = new String(copyBytes(data, i, valueLength));
				Log.v("LogMobileMoney", "TopUp Name : " + c);
				list.add(c);
			}
			
			i += valueLength;
		}
		
		return bankTypeList;
	}
	
	
	/**
	 * Fills one quote from status 0x317, message 0x31b and the two cost fields; a missing field
	 * leaves the quote's own value in place. The 0x481 field here sets amountNonce, not nonce, for
	 * the later transfer request.
	 */
	public static MobileMoneyDataHelper processTopupAmountResponse(byte[] data) {
		Log.v("LogMobileMoney", "processTopupAmountResponse");
		
		MobileMoneyDataHelper quote = new MobileMoneyDataHelper();

		int i = 4;
		int length = ProtocolMessage.readUnsignedShort(data, 2);

		while (i < length) {
			int k = ProtocolMessage.readUnsignedShort(data, i);
			i += 2;
			int valueLength = ProtocolMessage.readUnsignedShort(data, i);
			i += 2;

			if (k == 0x317) {
				quote.status = new String(copyBytes(data, i, valueLength));
				Log.v("LogMobileMoney", "Balance Status : " + quote.status);

			} else if (k == 0x31b) {
				quote.message = new String(copyBytes(data, i, valueLength));
				Log.v("LogMobileMoney", "Status Message : " + quote.message);
			} else if (k == 0x30c) {
				quote.smsCost = new String(copyBytes(data, i, valueLength));
				Log.v("LogMobileMoney", "Sms cost : " + quote.smsCost);
			} else if (k == 0x30a) {
				quote.orgCost = new String(copyBytes(data, i, valueLength));
				Log.v("LogMobileMoney", "Org cost : " + quote.orgCost);
			} else if (k == 0x481) {
				amountNonce = new String(copyBytes(data, i, valueLength));
				Log.v("user_nonce", " Nonce : " + amountNonce);
			}

			i += valueLength;
		}

		return quote;
	}
	
	
	/**
	 * Keeps the last id, status and message seen; unlike the check status parser it returns a
	 * single record, and field order does not matter.
	 */
	public static TransactionInfo processTransactionResponse(byte[] data) {
		Log.v("LogMobileMoney", "processTransactionResponse");
		TransactionInfo transaction = new TransactionInfo();
	
		int i = 4;
		int length = ProtocolMessage.readUnsignedShort(data, 2);
		
		while (i < length) {
			int k = ProtocolMessage.readUnsignedShort(data, i);
			i += 2;
			int valueLength = ProtocolMessage.readUnsignedShort(data, i);
			i += 2;
			
			if(k == 0x495) {
				transaction.id = new String(copyBytes(data, i, valueLength));
				Log.v("LogMobileMoney", "Transaction ID : " + transaction.id);
				
			} else if(k == 0x317) {
				transaction.status = new String(copyBytes(data, i, valueLength));	
				Log.v("LogMobileMoney", "Status id : " + transaction.status);
				
			}else if(k == 0x31b) {
				transaction.message = new String(copyBytes(data, i, valueLength));
				Log.v("LogMobileMoney", "Status Message : " + transaction.message);
			}
			
			i += valueLength;
		}
		
		return transaction;
	}
	
	
	
	/**
	 * Big-endian: bytes 0x04 0x83 give (0x04 << 8) | 0x83 = 0x483, and masking with 0xff keeps
	 * negative bytes from sign-extending.
	 */
	private static int readUnsignedShort(byte[] data, int i) {
		return ((data[i] & 0xff) << 8) | (data[i+ 1] & 0xff);
	}

	public static int readMessageType(byte[] data) {
		return readUnsignedShort(data, 0);
	}
	
	/**
	 * Copies len bytes starting at start; callers turn the result into a String with the platform
	 * default charset.
	 */
	private static byte[] copyBytes(byte[] a, int start, int len) {
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++, start++) {
			b[i] = a[start];
		}
		return b;
	}
}
