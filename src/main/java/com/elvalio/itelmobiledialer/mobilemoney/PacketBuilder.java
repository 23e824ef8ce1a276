package com.elvalio.itelmobiledialer.mobilemoney;

import com.elvalio.itelmobiledialer.topup.ProtocolMessage;

import java.security.MessageDigest;
import java.util.Random;

/*
 * Requests to the mobile-money server. Each is a topup.ProtocolMessage: type u16, total length u16
 * (header included), then TLV fields (tag u16, length u16, one byte per character), the same tags
 * the replies use. Reply type = request type + 0x100.
 *
 *   0x010A country list   0x301 user
 *   0x0383 login          0x301 user, 0x481 nonce, 0x302 proof
 *   0x0385 service types  0x301 user, 0x302 proof, 0x481 nonce, 0x31f country id
 *   0x0387 amount/quote   0x301 sender number, 0x303 account, 0x481 nonce, 0x305 recipient number,
 *                         0x31f country id, 0x44c bank/operator, 0x306 amount, 0x263 service
 *   0x0389 transfer       0x302 proof, 0x481 nonce, 0x482 quote nonce, 0x4a0 first name,
 *                         0x4a1 last name, 0x4a2 email, 0x4a3 sender email, 0x4a4 address, 0x4a5 city
 *   0x010E status list    0x301 user, 0x481 nonce, 0x302 proof, 0x495 transfer id (repeated)
 *
 * proof = md5Hex(nonce + user + password), 32 lowercase hex characters.
 * Every request ends with the key field 0x4af of one byte. encryptWithRandomKey scrambles in place:
 * it draws a key k (1..255), stores it in that last byte and XORs every byte from offset 4 up to the
 * last one with k, k' = (k * 13 + 7) & 0xFF, and so on. The header stays clear so the server can
 * read the length; it undoes the XOR with the key from the last byte.
 */
public final class PacketBuilder {
	private static final int KEY_TAG = 0x4af;
	/**
	 * One shared generator for every request's key.
	 */
	private static final Random random = new Random();

	private PacketBuilder() {
	}

	public static byte[] buildCountryListPacket(String user) {
		// The session has no nonce yet, so this request carries no proof field.
		ProtocolMessage msg = start(0x010A);
		msg.appendString(0x301, user);
		return finish(msg);
	}

	public static byte[] buildLoginPacket(String user, String password, String nonce) {
		ProtocolMessage msg = start(0x0383);
		msg.appendString(0x301, user);
		msg.appendString(0x481, nonce);
		msg.appendString(0x302, md5Hex(nonce + user + password));
		return finish(msg);
	}

	/** The service-type (bank/operator list) request; password is proved with the session nonce. */
	public static byte[] buildServiceTypePacket(String user, String password, String nonce, String countryId) {
		ProtocolMessage msg = start(0x0385);
		msg.appendString(0x301, user);
		msg.appendString(0x302, md5Hex(nonce + user + password));
		msg.appendString(0x481, nonce);
		msg.appendString(0x31f, countryId);
		return finish(msg);
	}

	/**
	 * Fields are appended in the order of the 0x0387 row of the table above.
	 */
	public static byte[] buildAmountPacket(String userNumber, String userId, String nonce, String cellNumber,
			String countryId, String cellOperator, String amount, String service) {
		ProtocolMessage msg = start(0x0387);
		msg.appendString(0x301, userNumber);
		msg.appendString(0x303, userId);
		msg.appendString(0x481, nonce);
		msg.appendString(0x305, cellNumber);
		msg.appendString(0x31f, countryId);
		msg.appendString(0x44c, cellOperator);
		msg.appendString(0x306, amount);
		msg.appendString(0x263, service);
		return finish(msg);
	}

	/**
	 * Unlike the other builders, the proof field arrives already computed and is sent as given.
	 */
	public static byte[] buildTransferPacket(String passwordEncrypted, String nonce, String amountNonce,
			String firstName, String lastName, String email, String senderEmail, String address, String city) {
		ProtocolMessage msg = start(0x0389);
		msg.appendString(0x302, passwordEncrypted);
		msg.appendString(0x481, nonce);
		msg.appendString(0x482, amountNonce);
		msg.appendString(0x4a0, firstName);
		msg.appendString(0x4a1, lastName);
		msg.appendString(0x4a2, email);
		msg.appendString(0x4a3, senderEmail);
		msg.appendString(0x4a4, address);
		msg.appendString(0x4a5, city);
		return finish(msg);
	}

	public static byte[] buildStatusListPacket(String[] ids, String user, String password, String nonce) {
		ProtocolMessage msg = start(0x010E);
		msg.appendString(0x301, user);
		msg.appendString(0x481, nonce);
		msg.appendString(0x302, md5Hex(nonce + user + password));
		// An empty array adds no 0x495 field at all.
		for (String id : ids) {
			msg.appendString(0x495, id);
		}
		return finish(msg);
	}

	public static void encryptWithRandomKey(byte[] data) {
		// nextInt(255) gives 0..254, so the first key is 1..255 and never 0.
		int key = 1 + random.nextInt(255);
		// The key byte itself is left out of the XOR loop, so the server can read it as sent.
		data[data.length - 1] = (byte) key;
		for (int i = 4; i < data.length - 1; i++) {
			data[i] ^= key;
			// Example: key 1 gives 20 for the next byte, then 20 * 13 + 7 = 267, & 0xFF = 11.
			key = (key * 13 + 7) & 0xFF;
		}
	}

	static String md5Hex(String text) {
		try {
			// MD5 and UTF-8 are required on every Java platform, so the catch below only turns
			// checked exceptions into an unchecked one.
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				// The & 0xF masks undo sign extension: byte 0xA7 gives 'a' then '7'. forDigit
				// gives lowercase.
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static ProtocolMessage start(int type) {
		ProtocolMessage msg = new ProtocolMessage(type);
		msg.writeHeader();
		return msg;
	}

	private static byte[] finish(ProtocolMessage msg) {
		// This one-byte placeholder must stay the last field, because encryptWithRandomKey writes
		// its key into the final byte.
		msg.appendString(KEY_TAG, "\0");
		return ProtocolMessage.trimToLength(msg.getBytes());
	}
}
