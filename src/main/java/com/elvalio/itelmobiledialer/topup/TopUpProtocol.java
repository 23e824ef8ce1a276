/*
 * Encodes each top-up request with ProtocolMessage, writes it to the given socket, and decodes the
 * matching binary replies into result objects. Every request calls writeHeader, appends its fields
 * and writes only the trimmed bytes; a write failure is printed and logged, never thrown. Every
 * reply parser reads the total length from bytes 2 and 3, then walks tag, length and value fields
 * from offset 4, keeping known tags and skipping the others by their length.
 */
package com.elvalio.itelmobiledialer.topup;

import android.util.Log;

import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

public final class TopUpProtocol {
	private static String logTag = "TopUpEngine";
	
	public static void sendCountryListRequest(Socket socket, String username) {
		Log.v(logTag, "sendTopupCountryListRequest ");
		ProtocolMessage msg = new ProtocolMessage(266);
		msg.writeHeader();
		msg.appendString(769, username);
		try {
			Log.v(logTag, new String(ProtocolMessage.trimToLength(msg.getBytes())));
			socket.getOutputStream().write(
					ProtocolMessage.trimToLength(msg.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();

			Log.e(logTag, "while writing socket closed!!");
		}
	}

	public static CountryList processCountryListResponse(
			byte[] data) {
		Log.v(logTag, "processTopupCountryListResponse");
		CountryList countryList = new CountryList();

		// Fields are read only while pos is below the header length, so bytes after it are
		// ignored; a field claiming more bytes than data holds makes copyBytes throw
		// ArrayIndexOutOfBoundsException.
		int length = ProtocolMessage.readUnsignedShort(data, 2);
		int pos = 4;
		while (pos < length) {
			int tag = ProtocolMessage.readUnsignedShort(data, pos);
			pos += 2;
			int fieldLength = ProtocolMessage.readUnsignedShort(data, pos);
			pos += 2;
			// Tag 770 carries the token as text. Each tag 775 carries one country, whose first two
			// bytes are its id and whose remaining bytes are its name, kept in arrival order.
			if (tag == 770) {
				countryList.token = new String(copyBytes(data, pos,
						fieldLength));
				Log.i(logTag, "Password : ***");
			} else if (tag == 775) {
				int countryId = ProtocolMessage.readUnsignedShort(data, pos);
				// Example: bytes 00 05 41 42 with fieldLength 4 give id 5 and name "AB"; a
				// fieldLength below 2 makes the copy size negative and throws.
				String countryName = new String(copyBytes(data, pos + 2, fieldLength - 2));
				Log.i(logTag, "Country id : " + countryId + " <-> Country Name : " + countryName);
				countryList.countries.add(new CodedEntry(countryId, countryName));
			}
			pos += fieldLength;
		}
		return countryList;
	}

	public static void sendOperatorListRequest(Socket socket, String password,
			int countryId, String username) {
		Log.v(logTag, "sendTopupOperatorListRequest ");
		ProtocolMessage msg = new ProtocolMessage(267);
		msg.writeHeader();
		msg.appendString(769, username);
		// The password is hashed here, so callers pass it in clear; md5Hex returns null for null,
		// and appendString then throws NullPointerException.
		msg.appendString(770, md5Hex(password));
		msg.appendInt(799, countryId);
		try {
			socket.getOutputStream().write(
					ProtocolMessage.trimToLength(msg.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Socket closed", "while writing socket closed!!");
		}
	}
	
	public static OperatorList processOperatorListResponse(byte[] data) {
		Log.v(logTag, "processTopupOperatorListResponse");
		OperatorList operatorList = new OperatorList();
		// Each tag 772 starts a new service list and adds it to services at the same index as its
		// operator, so services.get(i) belongs to operators.get(i). Tag 787 entries go to the list
		// opened by the latest 772; any that arrive before the first 772 land in this initial
		// list, which is never attached to the result.
		ArrayList<CodedEntry> topUpList = new ArrayList<CodedEntry>();

		int length = ProtocolMessage.readUnsignedShort(data, 2);
		int pos = 4;
		while (pos < length) {
			int tag = ProtocolMessage.readUnsignedShort(data, pos);
			pos += 2;
			int fieldLength = ProtocolMessage.readUnsignedShort(data, pos);
			pos += 2;
			if (tag == 776) {
				operatorList.currency = new String(copyBytes(data, pos, fieldLength));
				Log.v(logTag, "Currency : " + operatorList.currency);
			} else if (tag == 772) {
				topUpList = new ArrayList<CodedEntry>();
				int operatorId = ProtocolMessage.readUnsignedShort(data, pos);
				String operatorName = new String(copyBytes(data, pos + 2, fieldLength - 2));
				Log.v(logTag, "Operator Name : " + operatorName);
				operatorList.operators.add(new CodedEntry(operatorId, operatorName));
				operatorList.services.add(topUpList);
			} else if (tag == 787) {
				int topUpId = ProtocolMessage.readUnsignedShort(data, pos);
				String topUpName = new String(copyBytes(data, pos + 2, fieldLength - 2));
				Log.v(logTag, "TopUp Name : " + topUpName);
				topUpList.add(new CodedEntry(topUpId, topUpName));
			}
			pos += fieldLength;
		}
		return operatorList;
	}
	
	public static void sendAmountRequest(Socket socket, String amount,
			int operatorId, int serviceId, String username, String password) {
		Log.v(logTag, "sendTopupAmountRequest ");
		ProtocolMessage msg = new ProtocolMessage(268);
		msg.writeHeader();
		// Tag 774 holds the amount both in this request and in the reply read by
		// processAmountResponse; the password is hashed here.
		msg.appendString(774, amount);
		msg.appendInt(802, operatorId);
		msg.appendInt(803, serviceId);
		msg.appendString(769, username);
		msg.appendString(770, md5Hex(password));
		try {
			socket.getOutputStream().write(ProtocolMessage.trimToLength(msg.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag, "while writing socket closed!!");
		}
	}
	
	public static AmountResponse processAmountResponse(byte[] data) {
		Log.v(logTag, "processTopupAmountResponse");
		AmountResponse amountResponse = new AmountResponse();
		
		int length = ProtocolMessage.readUnsignedShort(data, 2);
		int pos = 4;
		while (pos < length) {
			int tag = ProtocolMessage.readUnsignedShort(data, pos);
			pos += 2;
			int fieldLength = ProtocolMessage.readUnsignedShort(data, pos);
			pos += 2;
			// Each known tag overwrites its field, so if a tag repeats the last value wins, and
			// absent tags leave the fields as a new AmountResponse has them.
			if (tag == 800) {
				amountResponse.balanceStatus = new String(copyBytes(data, pos, fieldLength));
				Log.v(logTag, "Balance Status : "+ amountResponse.balanceStatus);
			} else if (tag == 795) {
				amountResponse.statusMessage = new String(copyBytes(data, pos, fieldLength));
				Log.v(logTag, "Status Message : " + amountResponse.statusMessage);
			} else if (tag == 778) {
				amountResponse.orgCost = new String(copyBytes(data, pos, fieldLength));
				Log.v(logTag, "Org cost : " + amountResponse.orgCost);
			} else if (tag == 774) {
				amountResponse.topUpAmount = new String(copyBytes(data, pos, fieldLength));
				Log.v(logTag, "Top up Amount : "+ amountResponse.topUpAmount);
			} else if (tag == 804) {
				amountResponse.systemCurrency = new String(copyBytes(data, pos, fieldLength));
				Log.v(logTag, "System Currency : " + amountResponse.systemCurrency);
			}
			pos += fieldLength;
		}
		
		return amountResponse;
	}
	
	public static void sendDialerTopupRequest(Socket socket, int operatorId, String mobileNumber, String amount, String username, String password) {
		Log.v(logTag, "sendDialerTopupRequest ");
		ProtocolMessage msg = new ProtocolMessage(269);
		msg.writeHeader();
		msg.appendInt(802, operatorId);
		msg.appendString(773, mobileNumber);
		msg.appendString(774, amount);
		msg.appendString(769, username);
		// SendDialerTopupTask passes token, user name and password joined together, so the server
		// receives the digest of that whole string.
		msg.appendString(770, md5Hex(password));
		try {
			socket.getOutputStream().write(ProtocolMessage.trimToLength(msg.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag, "while writing socket closed!!");
		}
	}
	
	public static TopUpResponse processDialerTopupResponse(byte[] data) {
		Log.v(logTag, "processDialerTopupResponse");
		// A single response is filled and repeated tags overwrite earlier values;
		// TopUpResultReceiver later parses transactionId and statusCode as integers.
		TopUpResponse topupResponseMsg = new TopUpResponse();

		int length = ProtocolMessage.readUnsignedShort(data, 2);
		int pos = 4;
		while (pos < length) {
			int tag = ProtocolMessage.readUnsignedShort(data, pos);
			pos += 2;
			int fieldLength = ProtocolMessage.readUnsignedShort(data, pos);
			pos += 2;
			if (tag == 784) {
				topupResponseMsg.transactionId = new String(copyBytes(data, pos, fieldLength));
				Log.v(logTag, "Top up ID : " + topupResponseMsg.transactionId);
			} else if (tag == 791) {
				topupResponseMsg.statusCode = new String(copyBytes(data, pos, fieldLength));
				Log.v(logTag, "Status id : " + topupResponseMsg.statusCode);
			} else if (tag == 798) {
				topupResponseMsg.statusType = new String(copyBytes(data, pos, fieldLength));
				Log.v(logTag, "Status Type : "+ topupResponseMsg.statusType);
			} else if (tag == 795) {
				topupResponseMsg.statusMessage = new String(copyBytes(data, pos, fieldLength));
				Log.v(logTag, "Status Message : " + topupResponseMsg.statusMessage);
			}
			pos += fieldLength;
		}
		
		return topupResponseMsg;
	}

	public static void sendCheckTopupStatusRequest(Socket socket, String[] topupIds,
			String username) {
		Log.v(logTag, "sendCheckTopupStatusRequest " + Arrays.toString(topupIds));
		ProtocolMessage checkTopupStatusMsg = new ProtocolMessage(270);
		checkTopupStatusMsg.writeHeader();
		// Each id becomes its own tag 784 field in array order, followed by the user name;
		// CheckTopupStatusTask calls this only with a non-empty array.
		for (int i=0; i<topupIds.length; i++) {
			checkTopupStatusMsg.appendString(784, topupIds[i]);
		}
		checkTopupStatusMsg.appendString(769, username);
		try {
			socket.getOutputStream().write(
					ProtocolMessage.trimToLength(checkTopupStatusMsg.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();

			Log.e(logTag, "while writing socket closed!!");
		}
	}

	public static ArrayList<TopUpResponse> processCheckTopupStatusResponse(
			byte[] data) {
		Log.v(logTag, "processCheckTopupStatusResponse");
		ArrayList<TopUpResponse> topupStatusList = new ArrayList<TopUpResponse>();
		// Example: fields 784 "12", 791 "1", 795 "ok", 784 "13", 791 "2" yield one entry with id
		// 12, since the second never gets a 795. Fields before the first 784 fill this initial
		// object, and a second 795 after the same 784 adds that object twice.
		TopUpResponse topupResponseMsg = new TopUpResponse();

		int length = ProtocolMessage.readUnsignedShort(data, 2);
		int pos = 4;
		while (pos < length) {
			int tag = ProtocolMessage.readUnsignedShort(data, pos);
			pos += 2;
			int fieldLength = ProtocolMessage.readUnsignedShort(data, pos);
			pos += 2;
			if (tag == 784) {
				topupResponseMsg = new TopUpResponse();
				topupResponseMsg.transactionId = new String(copyBytes(data, pos, fieldLength));
				Log.v(logTag, "Top up ID : " + topupResponseMsg.transactionId);
			} else if (tag == 791) {
				topupResponseMsg.statusCode = new String(copyBytes(data, pos, fieldLength));
				Log.v(logTag, "Status id : " + topupResponseMsg.statusCode);
			} else if (tag == 798) {
				topupResponseMsg.statusType = new String(copyBytes(data, pos, fieldLength));
				Log.v(logTag, "Status Type : " + topupResponseMsg.statusType);
			} else if (tag == 795) {
				topupResponseMsg.statusMessage = new String(copyBytes(data, pos, fieldLength));
				Log.v(logTag, "Status Message : " + topupResponseMsg.statusMessage);
				/* the status message closes an entry */
				topupStatusList.add(topupResponseMsg);
			}
			pos += fieldLength;
		}

		return topupStatusList;
	}

	public static String processLoginChallengeRequest(byte[] data) {
		Log.v(logTag, "processLoginChallengeRequest");
		// Keeps the value of the last tag 770 in the message; the initial value is returned when
		// none is present.
		String challenge = "";
		int length = ProtocolMessage.readUnsignedShort(data, 2);
		int pos = 4;
		while (pos < length) {
			int tag = ProtocolMessage.readUnsignedShort(data, pos);
			pos += 2;
			int fieldLength = ProtocolMessage.readUnsignedShort(data, pos);
			pos += 2;
			if (tag == 770) {
				challenge = new String(copyBytes(data, pos,
						fieldLength));
				Log.v(logTag, "Password : ***");
			}
			pos += fieldLength;
		}
		return challenge;
	}

	public static void sendLoginChallengeResponse(Socket socket,
			String combinedMDString) {
		Log.v(logTag, "sendLoginChallengeResponse ");
		ProtocolMessage loginMsg = new ProtocolMessage(527);
		loginMsg.writeHeader();
		// The string is sent as given under tag 770, with no hashing here, unlike the requests
		// that call md5Hex.
		loginMsg.appendString(770, combinedMDString);
		try {
			socket.getOutputStream().write(
					ProtocolMessage.trimToLength(loginMsg.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag, "while writing socket closed!!");
		}
	}

	public static void sendLogoutRequest(Socket socket, String clientId,
			String challenge) {
		Log.v(logTag, "sendLogoutRequest ");
		ProtocolMessage loginMsg = new ProtocolMessage(258);
		loginMsg.writeHeader();
		// Both values are sent as given; CheckStatusRunnable passes hexMd5 of challenge, user name
		// and password as the third argument.
		loginMsg.appendString(769, clientId);
		loginMsg.appendString(770, challenge);
		try {
			socket.getOutputStream().write(
					ProtocolMessage.trimToLength(loginMsg.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(logTag, "while writing socket closed!!");
		}
	}

	/**
	 * Copies length bytes starting at offset into a new array; it throws
	 * ArrayIndexOutOfBoundsException if the range runs past the source and
	 * NegativeArraySizeException if length is negative.
	 */
	private static byte[] copyBytes(byte[] sourceBuffer, int offset, int length) {
		byte[] destBuffer = new byte[length];
		int destindex = 0;
		while (destindex < length) {
			destBuffer[destindex] = sourceBuffer[offset];
			offset++;
			destindex++;
		}
		return destBuffer;
	}
	
	/**
	 * Returns null for null input and also when MD5 is unavailable. BigInteger drops leading zero
	 * digits, so the loop pads with '0' to 32 characters: a digest whose first byte is 0x0A prints
	 * as 31 digits and gets one zero.
	 */
	private static String md5Hex(String password) {
		if (password != null) {
			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance("MD5");
				digest.update(password.getBytes());
				password = new BigInteger(1, digest.digest()).toString(16);
				while (password.length() < 32) {
					password = 0 + password;
				}
			} catch (NoSuchAlgorithmException e) {
				password = null;
				e.printStackTrace();
			}
		}
		return password;
	}
	
	/**
	 * Writes two lowercase hex digits per digest byte, high nibble first (0x0A gives "0a"), so the
	 * result is always 32 characters without padding; null text throws NullPointerException.
	 */
	public static String hexMd5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(text.getBytes());
			byte[] data = digest.digest();
			StringBuilder sb = new StringBuilder(data.length << 1);
			for (int i = 0; i < data.length; i++) {
				sb.append(Character.forDigit((data[i] & 0xf0) >> 4, 16));
				sb.append(Character.forDigit((data[i] & 0x0f), 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
			return null;
		}
	}
}
