package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.signalling.builder.KeyBuilder;

import java.util.Random;

/**
 * Scrambles and unscrambles packet bytes in place inside the caller's buffer.
 */
public final class PacketScrambler {
	
	static Random random = new Random();

    /**
    * Adds the key to every payload byte, XORs it with the header and moves the payload behind the header.
    * @param  bytes buffer holding the payload
    * @param  start the starting index of the payload
    * @param  packetLength length of the payload
    * @param  keysArray key added to the payload bytes
    * @param  headerArray header bytes written in front of the payload
    * @param  headerLength number of header bytes used
    * @return index after the encoded data, or -1 on invalid arguments
    */
	static int encodeWithHeader(byte[] bytes, int start, int packetLength, byte[] keysArray, byte[] headerArray, int headerLength) {
		if (bytes==null || keysArray==null || headerArray==null) {
			 return -1;
		}
		else if(headerLength> headerArray.length) {
			return -1;
		}
		else if(start < 0 || packetLength <= 0 || headerLength <=0){
			return -1;
		} 
		else if(start + packetLength + headerLength > bytes.length){
			return -1;
		}
		else {
			
			int sequenceCounter = 0;
			int encodingCounter = 1;
			
			// Runs backwards because the payload moves headerLength bytes forward within the same
			// array. Running forwards would overwrite source bytes before they are read whenever
			// packetLength exceeds headerLength.
			for (int index = packetLength-encodingCounter; index >= sequenceCounter; --index) {
				// The key byte is added with byte wraparound and the result is XOR-ed with header
				// byte index % headerLength. For example, payload 0x7F plus key 0x02 gives 0x81
				// before the XOR.
				bytes[((start + index) + headerLength)] = ((byte) (((byte) (bytes[start + index] + keysArray[index % keysArray.length]) & 0xff) ^ headerArray[index % headerLength]));
			}
			
			while (sequenceCounter < headerLength) {
				bytes[start + sequenceCounter] = headerArray[sequenceCounter];
				sequenceCounter += 1;
			}
			
			return start + headerLength + packetLength;
		}
    }
    
    static int encodePacket(byte[] datagram, int start, int packetPayloadLength, byte[] keysArray){
       	// nextInt(250) yields 0..249, so the header is 5..254 bytes long.
       	int headerLength = (random.nextInt(250)+5);
       	int datagramLength = encodeWithHeader(datagram, start, packetPayloadLength, keysArray, KeyBuilder.generateKey(headerLength), headerLength);
       	
       	// encodeWithHeader returns an end index, not a length. The buffer needs four more bytes
       	// past it.
       	if (datagramLength <= 0 || datagramLength + 4 > datagram.length) { // the four kept bytes go behind the data
       	     return -1;
       	}
       	else {
       		// two distinct positions inside the header that carry the header length
       		int sixBitOne = (random.nextInt(headerLength-2)+2) & 0xff;
       		int sixBitTwo = sixBitOne;
       		int sixbitcounter = 0;
       		// Up to 100 tries for a distinct second position. With headerLength 5 only 3 values
       		// are possible.
       		while (sixBitTwo == sixBitOne && sixbitcounter < 100) {
       			sixBitTwo = (random.nextInt(headerLength-2)+2) & 0xff;
       			sixbitcounter++;
       		}
       		
       		// At this point the buffer already holds the header-encoded data.
       		if(sixBitTwo == sixBitOne){
       			return -1;
       		}
       		
       		// keep the bytes that get overwritten behind the encoded data
       		datagram[datagramLength + 0] = datagram[start + 0];
       		datagram[datagramLength + 1] = datagram[start + 1];
       		datagram[datagramLength + 2] = datagram[start + sixBitOne];
       		datagram[datagramLength + 3] = datagram[start + sixBitTwo];
       		
       		//Set value in header
       		datagram[start + 0] = (byte) sixBitOne;
       		datagram[start + 1] = (byte) sixBitTwo;
       		// High byte at sixBitOne, low byte at sixBitTwo. headerLength 37 gives 0x00 and 0x25,
       		// and the high byte is always 0 because the maximum is 254.
       		datagram[start + sixBitOne] = (byte) ((headerLength >> 8) & 0xff);
       		datagram[start + sixBitTwo] = (byte) (headerLength & 0xff);
       		datagram[start + 0] = (byte) (datagram[start + 2] ^ datagram[start + 0]);
       		datagram[start + 1] = (byte) (datagram[start + 3] ^ datagram[start + 1]);
       		
     		// End index including the four tail bytes.
     		return datagramLength+4;
       	}
	}
	/**
	 * Reverses encodePacket. headerRemoved is the start index and datagramLength the end index.
	 * Returns the end of the recovered payload, or -1.
	 */
	static int decodePacket(byte[] datagram, int headerRemoved, int datagramLength, byte[] headerArray) {
		if(datagram==null ||  headerArray==null){
			return -1;
		}
		else if (headerRemoved<0 || datagramLength<=0 || headerRemoved>=datagramLength) {
			return -1;
		}
		else if(datagramLength > datagram.length){
			return -1;
		} 
		else{
			
			int sixbitOne = 0;
			int sixbitTwo = 0;
			int remainHeaderLength = 0;
			
			//Extract two values from six bits 
   		
	   		try{
	   			
		   		// Recovers the two positions by XOR with bytes 2 and 3 as they stood when encoding
		   		// finished. This must happen before any restore.
		   		datagram[headerRemoved + 0] = (byte) ((datagram[headerRemoved + 2] & 0xFF) ^ (datagram[headerRemoved + 0] & 0xFF)); // sixbit value in header
		   		datagram[headerRemoved + 1] = (byte) ((datagram[headerRemoved + 3] & 0xFF) ^ (datagram[headerRemoved + 1] & 0xFF)); // sixbit value in header
	   			
	   			sixbitOne = ((datagram[headerRemoved + 0] & 0xFF))+ headerRemoved;
	   			sixbitTwo = ((datagram[headerRemoved + 1] & 0xFF)) + headerRemoved;
	   			
	   			// Rebuilds the header length from the high and low bytes written by encodePacket.
	   			remainHeaderLength = ((datagram[(sixbitOne)] & 0xFF) << 8) | ((datagram[(sixbitTwo)]) & 0xFF);
	   			
	   			// Restores only after the positions and the length are read, since restoring may
	   			// change bytes 2 and 3.
	   			datagram[headerRemoved + 0] = datagram[datagramLength - 4]; 
	       		datagram[headerRemoved + 1] = datagram[datagramLength - 3]; 
	       		datagram[(sixbitOne)] = datagram[datagramLength - 2]; 
	       		datagram[(sixbitTwo)] = datagram[datagramLength - 1]; 
	       		
	   			datagramLength -= 4;
	   		}
	   		catch(Exception e){
	   			// A position or length outside the buffer raises an exception here, and it is
	   			// reported as -1.
	   			return -1;
	   		}
	   	   	
	   		//call decode Header
	   		return decodeHeader(datagram, headerRemoved, datagramLength - headerRemoved, headerArray, remainHeaderLength);
		}
	}
	
	/**
	 * Reverses encodeWithHeader. headerArray here is the key added during encoding; the header is
	 * read from the buffer itself.
	 */
	static int decodeHeader(byte[] datagram, int headerStarted, int totalPlayload, byte[] headerArray, int headerLength){
		if(datagram==null ||  headerArray==null ){
			return -1;
		}
		else if (headerStarted<0 || totalPlayload<=0 || headerLength<=0) {
			 return -1;
		}
		else if(headerLength>=totalPlayload){
			return -1;
		}
		else if(headerStarted+totalPlayload > datagram.length){
			return -1;
		}
		else{
			
			int sequenceCounter = 0;
			byte[] headerArr = null;
			try{
				
				// The header is copied out first because the loop writes the payload over the
				// header region.
				headerArr = new byte[headerLength];
				System.arraycopy(datagram, headerStarted, headerArr, 0, headerLength);
			
			while (sequenceCounter < totalPlayload-headerLength) {
				
				// Inverse of encodeWithHeader: XOR with the header byte, then subtract the key
				// byte, both with byte wraparound.
				datagram[headerStarted + sequenceCounter] = (byte) (((byte) (datagram[(headerStarted + sequenceCounter + headerLength)] ^ headerArr[sequenceCounter%headerLength])) - headerArray[sequenceCounter % headerArray.length]);
				
				sequenceCounter++;
			}
			}
			catch(Exception e){
				return -1;
			}
				
			// End index of the restored payload, which now starts at headerStarted.
			return headerStarted+totalPlayload-headerLength;
		}
	}

}
