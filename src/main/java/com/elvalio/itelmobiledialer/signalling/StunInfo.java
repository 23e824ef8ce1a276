/*
 * Holds the dialer's connection and feature configuration: server addresses and ports, header,
 * footer and key bytes, transport choices, audio and packet tuning values, feature switches, and
 * lists of access numbers, countries, languages, advertisement texts and signup numbers. The
 * constructor creates the lists and two 500-byte buffers once and then calls reset. reset replaces
 * most byte buffers with new ones, clears the lists in place and restores numbers and flags to
 * their defaults. Other code reads fields directly; the retransmission thread, for example, checks
 * useTCPforSignaling through SIPProvider.getConfig(). The validity helpers treat an empty address,
 * a zero port or a zero address int as unset.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.Serializable;
import java.util.ArrayList;

public class StunInfo implements Serializable{
	
	/**
	 * A fixed serial version lets saved instances still be read after changes that Java
	 * serialization considers compatible.
	 */
	private static final long serialVersionUID = 1L;
	public ByteArray AUTOSIGNUP_IP;
	public int AUTOSIGNUP_PORT;
	public ByteArray SWITCH_IP;
	public int SWITCH_PORT;
	public int signupInt;
	/**
	 * Zero counts as unset; see isSwitchIpIntInvalid.
	 */
	public int switchIPInt;
	public ByteArray IVR_EXTENSION;
	public ByteArray VOICE_MAIL_EXTENSION;
	public ByteArray SUPPORT_EXTENSION;
	public ByteArray operatorName;
	/**
	 * HEADER, FOOTER and RTP_HEADER are null after reset, and the length getters below map null to
	 * 0, so callers can use the lengths without a null check.
	 */
	public ByteArray HEADER;
	public ByteArray FOOTER;
	public ByteArray RTP_HEADER;
	public ByteArray keys;
	public ByteArray imeiNumber;
	public ByteArray profilePictureBaseUrl;
	public ByteArray autoUpdateUrl;
	public ByteArray dialerVersion;
	public ByteArray defaultAccessNumber;
	public ByteArray defaultLanguage;
	public boolean useTCPforRTP;
	public boolean useTCPforSignaling;
	public boolean useTLSforRTP;
	public boolean useTLSforSignaling;
	public int jitterBufferLength;
	/**
	 * The field is volatile, so a write on one thread is seen by other threads that read it
	 * without a lock.
	 */
	public volatile boolean randomOutgoingPacket = false;
	public int duplicateOutgoingPacket;
	public int OUTGOING_FRAME_PER_PACKET;
	public int moneyTransferPort;
	public ByteArray moneyTransferIP;
	public int audioSetting;
	public boolean allowIncomingCall;
	public boolean allowIMEISend;
	public int DID_AUTHENTICATION_TYPE;
	public int DID_DTMF_DELAY;
	public boolean DID_HAS_HASH_AFTER_DIALED;
	public boolean DID_HAS_HASH_AFTER_PIN;
	public boolean DID_HAS_HASH_AFTER_PASS;	
	public boolean DID_HAS_HASH_AFTER_LANGUAGE;
	public ArrayList<String> operatorWebsite;
	public ArrayList<String> accessNumbers;
	public ArrayList<String> country;
	public ArrayList<String> languageId;
	public ArrayList<String> language;
	
	/**
	 * reset does not touch these address ints, so they keep their values across a reset while the
	 * matching ports are set to 0.
	 */
	public int rateServerIP; 
	public int mobileTopUpServerIP;
	public int outboundServerIP;
	public int balanceServerIP;
	public int smsServerIP;
	
	public int rateServerPort; 
	public int mobileTopUpServerPort;
	public int outboundServerPort;
	public int balanceServerPort;
	public int smsServerPort;
	
	public int ADVERTISEMENT_DELAY;
	public int terVoiceGain;
	public int orgVoiceGain;
	
	public boolean useXorEncoding;
	public int advancedEncodingLevel;
	public int byteSaver;
	public int useOneByteSequence;
	public int useXorRTP;
	public int sendDummyBigFrame;
	
	public int enableSocialBypass;
	public int socialPacketSendingLimit;
	public int socialMediaSocketCount;
	/**
	 * VOIP starts true and the rest false; reset restores this for every switch except RATE and
	 * SUPPORT, which keep whatever value they had.
	 */
	public boolean VOIP = true;
	public boolean SMS = false;
	public boolean TOPUP = false;
	public boolean IM = false;
	public boolean CALLTHROUGH = false;
	public boolean AUTO_PROVISION = false;
	public boolean CALLBACK = false;
	public boolean LOCATION = false;
	public boolean ADVERTISEMENT = false;
	public boolean VAS = false;
	public boolean FAX = false;
	public boolean VIDEO = false;
	public boolean FILE_TRANSFER = false;
	public boolean IVR = false;
	public boolean RATE = false;
	public boolean SUPPORT = false;
	
	public boolean enableCustomization;
	public String imageDownloadURL;
	public long imageChecksum;
	
	public ArrayList<String> advertisementTexts;
	
	public boolean mandatoryAutoUpdate;
	public ByteArray mandatoryUpdateReason;
	public ByteArray billingUrl;
	public boolean isVoucherPassRequired;
	public boolean isVoucherEnabled;
	public ArrayList<String> signupNumbers;
	
	/**
	 * The lists and the two 500-byte buffers must exist before reset runs, because reset clears
	 * them in place rather than creating them.
	 */
	public StunInfo(){
		super();
		advertisementTexts = new ArrayList<String>();
		signupNumbers = new ArrayList<String>();
		mandatoryUpdateReason = new ByteArray(500);
		billingUrl = new ByteArray(500);
		operatorWebsite = new ArrayList<String>();
		accessNumbers = new ArrayList<String>();
		country = new ArrayList<String>();
		languageId = new ArrayList<String>();
		language = new ArrayList<String>();
		reset();
	}
	
	public int getHeaderLength(){
		return (HEADER == null) ? 0 : HEADER.length;
	}
	public int getRtpHeaderLength(){
		return (RTP_HEADER == null) ? 0 : RTP_HEADER.length;
	}
	public int getFooterLength(){
		return (FOOTER == null) ? 0 : FOOTER.length;
	}
	
	public boolean isSwitchIpInvalid(){
		// Only the content length is checked, so an empty buffer counts as invalid and any
		// non-empty content counts as valid.
		return SWITCH_IP.length == 0;
	}
	public boolean isAutoSignupIpInvalid(){		
		return AUTOSIGNUP_IP.length == 0;
	}
	public boolean isSwitchPortInvalid(){
		return SWITCH_PORT == 0;
	}
	public boolean invalidSwitchIpAndPort(){
		// Either part missing makes the pair invalid: for example, an address set with SWITCH_PORT
		// 0 still returns true.
		return isSwitchIpInvalid() || isSwitchPortInvalid();
	}

	public boolean isSwitchIpIntInvalid(){
		return switchIPInt == 0;
	}

	public boolean isSwitchIpIntAndPortInvalid(){
		// The same rule applied to the numeric address form.
		return (isSwitchIpIntInvalid() || isSwitchPortInvalid());
	}
	
	public void reset(){
		// An exception anywhere in this block is printed, and every default after the failing line
		// is skipped, leaving the object partly reset.
		try{
			// New buffers are assigned here, so code still holding the old buffer objects keeps
			// their old contents rather than seeing them emptied.
			AUTOSIGNUP_IP	= new ByteArray(50);
			SWITCH_IP = new ByteArray	(50);
			moneyTransferIP = new ByteArray(50);
			IVR_EXTENSION = new ByteArray (16);
			VOICE_MAIL_EXTENSION = new ByteArray (16);
			SUPPORT_EXTENSION = new ByteArray (16);
			operatorName = new ByteArray (50);
			HEADER = null;
			FOOTER = null;
			RTP_HEADER = null;
			imeiNumber = new ByteArray(20);
			autoUpdateUrl = new ByteArray(200);
			dialerVersion = new ByteArray(20);
			profilePictureBaseUrl	= new ByteArray(100);
			defaultAccessNumber = new ByteArray(50);
			defaultLanguage = new ByteArray(20);
			// default scrambling key bytes (placeholder)
			keys = new ByteArray(7);
			// reset sets all seven key bytes and the length together, so keys always holds exactly
			// seven bytes afterward.
			keys.arr[0] = 0;
			keys.arr[1] = 0;
			keys.arr[2] = 0;
			keys.arr[3] = 0;
			keys.arr[4] = 0;
			keys.arr[5] = 0;
			keys.arr[6] = 0;
			keys.length = 7;
			
			 useTCPforRTP = false;
			 useTCPforSignaling = false;
			 useTLSforRTP = false;
			 useTLSforSignaling = false;
			 
			 jitterBufferLength = 5;
			 randomOutgoingPacket = false;
			 duplicateOutgoingPacket = 0;
			 OUTGOING_FRAME_PER_PACKET = 4;
			 
			 SWITCH_PORT = 0;
			 moneyTransferPort = 0;
			 
			 // These reset calls act on the buffers created just above.
			 SWITCH_IP.reset();
			 moneyTransferIP.reset();
			 audioSetting = 0;
			 allowIncomingCall = true;
			 allowIMEISend = false;
			 IVR_EXTENSION.reset();
			 VOICE_MAIL_EXTENSION.reset();

			 // Ports return to 0, which isSwitchPortInvalid treats as unset for SWITCH_PORT; the
			 // matching address ints are left as they are.
			 rateServerPort = 0;
			 mobileTopUpServerPort = 0;
			 outboundServerPort = 0;
			 balanceServerPort = 0;
			 smsServerPort = 0;
			 
			 useXorEncoding = false;
			 byteSaver = 0;
			 useOneByteSequence = 0;
			 useXorRTP = 0;
			 sendDummyBigFrame = 0;
			 moneyTransferPort = 0;
			 
			 VOIP = true;
			 SMS = false;
			 TOPUP = false;
			 IM = false;
			 CALLTHROUGH = false;
			 AUTO_PROVISION = false;
			 CALLBACK = false;
			 LOCATION = false;
			 ADVERTISEMENT = false;
			 VAS = false;
			 FAX = false;
			 VIDEO = false;
			 FILE_TRANSFER = false;
			 IVR = false;
			 
			 // Both voice gains start at 2 after every reset.
			 terVoiceGain = 2;
			 orgVoiceGain = 2;
			 
			 enableSocialBypass = 0;
			 socialPacketSendingLimit = 1;
			 socialMediaSocketCount = 25;
			 
			 // Customization starts off, with no image URL and a checksum of 0.
			 enableCustomization = false;
			 imageDownloadURL = null;
			 imageChecksum = 0L;
			 
			 // The lists are cleared in place, so any code holding a reference to one sees it
			 // empty after reset.
			 operatorWebsite.clear();
				accessNumbers.clear();
				country.clear();
				languageId.clear();
				language.clear();
			 advertisementTexts.clear();
			 signupNumbers.clear();
			 
			 // mandatoryUpdateReason is not reset here, so its content survives a reset, while
			 // billingUrl is emptied.
			 mandatoryAutoUpdate = false;
			 advancedEncodingLevel = 0;
			 billingUrl.reset();
			 isVoucherEnabled = false;
			 isVoucherPassRequired = false;

			
		}catch(Exception e){
			// The failure is only printed; the object stays in use with whatever values were set
			// before the exception.
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		// Builds a multi-line dump of part of the configuration; ByteArray fields print through
		// their own toString, and null headers or footers print as "null" through string
		// concatenation.
		String message = "\nbyteSaver: ";
		message += byteSaver;
		message += "\r\noperatorName: ";
		message += operatorName;
		message += "\r\nSWITCH_IP: ";
		message += SWITCH_IP;
		message += "\r\nSWITCH_PORT: ";
		message += SWITCH_PORT;
		message += "\r\nuseXorEncoding: ";
		message += useXorEncoding;
		message += "\r\nadvancedEncodingLevel: ";
		message += advancedEncodingLevel;
		message += "\r\nAUTOSIGNUP_IP: ";
		message += AUTOSIGNUP_IP;
		message += "\r\nAUTOSIGNUP_PORT: ";
		message +=AUTOSIGNUP_PORT;
		message += "\r\nmoneyTransferIP: ";
		message += moneyTransferIP;
		message += "\r\nIVR_EXTENSION: ";
		message += IVR_EXTENSION;
		message += "\r\nVOICE_MAIL_EXTENSION: ";
		message += VOICE_MAIL_EXTENSION;
		message += "\r\nSUPPORT_EXTENSION: ";
		message += SUPPORT_EXTENSION;
		message += "\r\nHEADER: ";
		message += HEADER;
		message += "\r\nHEADER_LEN: ";
		message += getHeaderLength();
		message += "\r\nFOOTER: ";
		message += FOOTER;
		message +=	"\r\nRTP_HEADER: ";
		message += RTP_HEADER;
		message += "\r\nRTP_HEADER_LEN: ";
		message += getRtpHeaderLength();
		message += "\r\nkeys: ";
		message += keys;
		message += "\r\nimeiNumber: ";
		message += imeiNumber;
		message += "\r\nautoUpdateUrl: ";
		message += autoUpdateUrl;
		message += "\r\ndialerVersion: ";
		message += dialerVersion;
		message += "\r\nprofilePictureBaseUrl: ";
		message += profilePictureBaseUrl;
		message += "\r\ndefaultAccessNumber: ";
		message += defaultAccessNumber;
		message += "\r\ndefaultLanguage: ";
		message += defaultLanguage;
		message += "\r\nuseTCPforRTP: ";
		message += useTCPforRTP;
		message += "\r\nuseTCPforSignaling: ";
		message += useTCPforSignaling;
		message += "\r\njitterBufferLength: ";
		message += jitterBufferLength;
		message += "\r\nrandomOutgoingPacket: ";
		message += randomOutgoingPacket;
		message += "\r\nduplicateOutgoingPacket: ";
		message += duplicateOutgoingPacket;
		message += "\r\nOUTGOING_FRAME_PER_PACKET: ";
		message += OUTGOING_FRAME_PER_PACKET;
		message += "\r\nmoneyTransferPort: ";
		message += moneyTransferPort;
		message += "\r\nenableSocialBypass: ";
		message += enableSocialBypass;
		message +=  "\r\nsocialPacketSendingLimit: ";
		message += socialPacketSendingLimit;
		message += "\r\nsocialMediaSocketCount: ";
		message += socialMediaSocketCount;
		message +=  "\r\nmandatoryAutoUpdate: ";
		message +=	mandatoryAutoUpdate;
		message +=  "\r\nmandatoryUpdateReason: ";
		message +=	mandatoryUpdateReason;
		message +=  "\r\nbillingUrl: ";
		message +=	billingUrl;
		message +=  "\r\nisVoucherPassRequired: ";
		message +=	isVoucherPassRequired;
		message +=  "\r\nisVoucherEnabled: ";
		message +=	isVoucherEnabled;
		message +=	"\r\n";
		return message;
	}

}
