package com.elvalio.itelmobiledialer.topup;

final class TopUpUtility {
	private TopUpUtility() {
	}

	/**
	 * Delegates to ProtocolMessage.readUnsignedShort with the same array and position.
	 */
	public static int readUnsignedShort(byte[] data, int pos) {
		return ProtocolMessage.readUnsignedShort(data, pos);
	}
}
