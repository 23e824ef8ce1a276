/*
 * Turns command broadcasts into actions on the dialer service and its SIP provider. Each intent is
 * matched by the first extras key it carries, in a fixed order, and only that one command runs.
 * Some commands post prepared runnables to the service handler, some run on the service executor,
 * and others call the service, provider, RTP session or sender directly on the receiving thread.
 * Several commands check the static registered flag on SIPProvider before they send anything.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RandomUtils;
import com.elvalio.mobiledialer.voiz.ice_cool_new.R;

/**
 * Holds the owning service so that the register and unregister runnables can reach its provider
 * through this receiver.
 */
final class CommandReceiver extends BroadcastReceiver {
    final DialerService service;

    CommandReceiver(DialerService dialerService) {
        this.service = dialerService;
    }

    /**
     * Checks the keys in order and returns after the first match, so an intent that carries both
     * "startcall" and "sendsms" only starts a call. Unknown keys, and intents without extras, do
     * nothing.
     */
    public final void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String string;
            String[] stringArray;
            // Matches the request type without regard to case, so "SignUp" and "signup" both post
            // the signup runnable. A null or unrecognised type is dropped.
            if (extras.containsKey("requesttype")) {
                string = extras.getString("requesttype");
                if (string != null) {
                    if (string.equalsIgnoreCase("signup")) {
                        // The request is posted to the service handler rather than sent here, so
                        // it runs on that handler's thread.
                        this.service.handler.post(this.service.signupRunnable);
                        return;
                    } else if (string.equalsIgnoreCase("voicecall")) {
                        this.service.handler.post(this.service.voiceCallRunnable);
                        return;
                    } else if (string.equalsIgnoreCase("pinverification")) {
                        this.service.handler.post(this.service.pinVerificationRunnable);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            } else if (extras.containsKey("shownumber")) {
                string = extras.getString("shownumber");
                this.service.showNumber(string);
                return;
            } else if (extras.containsKey("startcall")) {
                string = extras.getString("startcall");
                // The second argument picks the call kind: 0 here for voice, 1 in the video branch
                // below, and the provider's incoming call type when a call is accepted.
                this.service.startCall(string, 0);
                return;
            } else if (extras.containsKey("startvideocall")) {
                string = extras.getString("startvideocall");
                this.service.startCall(string, 1);
                return;
            } else if (extras.containsKey("callivr")) {
                // Calls a configured extension only when it is non-empty; an empty extension makes
                // the command do nothing. The same check applies to voicemail and support.
                if (this.service.config.IVR_EXTENSION.length != 0) {
                    string = this.service.config.IVR_EXTENSION.toString();
                    this.service.startCall(string, 0);
                    return;
                }
                return;
            } else if (extras.containsKey("callvoicemail")) {
                if (this.service.config.VOICE_MAIL_EXTENSION.length != 0) {
                    string = this.service.config.VOICE_MAIL_EXTENSION.toString();
                    this.service.startCall(string, 0);
                    return;
                }
                return;
            } else if (extras.containsKey("callsupport")) {
                if (this.service.config.SUPPORT_EXTENSION.length != 0) {
                    string = this.service.config.SUPPORT_EXTENSION.toString();
                    this.service.startCall(string, 0);
                    return;
                }
                return;
            } else if (extras.containsKey("acceptcall")) {
                // Accepting passes an empty number, so startCall answers with the call type the
                // provider recorded for the incoming call rather than dialing.
                this.service.startCall("", this.service.sipProvider.incomingCallType);
                return;
            } else if (extras.containsKey("rejectcall")) {
                this.service.rejectCall();
                return;
            } else if (extras.containsKey("sendsms")) {
                // Recipients come from the "to1" array and the text from "compose", both read
                // before the registration check.
                stringArray = extras.getStringArray("to1");
                string = extras.getString("compose");
                // Sends only when a provider exists, SIPProvider reports registered, and at least
                // one recipient is given. Each recipient is normalised against the service's own
                // number, and one SMS is sent per entry.
                if (this.service.sipProvider != null && SIPProvider.registered && stringArray != null) {
                    for (int i = 0; i < stringArray.length; i++) {
                        this.service.sipProvider.sendSms(RandomUtils.normalizeNumber(stringArray[i], this.service.getOwnNumber()), string);
                    }
                    return;
                }
                return;
            } else if (extras.containsKey("startsms")) {
                string = extras.getString("startsms");
                this.service.startSms(string);
                return;
            } else if (extras.containsKey("creategroup")) {
                stringArray = extras.getStringArray("creategroup");
                // Uses the first two array elements as the two arguments to createGroup.
                this.service.sipProvider.createGroup(stringArray[0], stringArray[1]);
                return;
            } else if (extras.containsKey("startims")) {
                this.service.startIms();
                return;
            } else if (extras.containsKey("outgoingmessage")) {
                stringArray = extras.getStringArray("outgoingmessage");
                // Sends only when the first element is present and non-empty; the second element
                // is passed as the message. The false flag marks a one-to-one message, and the
                // group branch below passes true.
                if (!(stringArray == null || stringArray[0] == null || stringArray[0].length() == 0)) {
                    this.service.sipProvider.sendMessage(stringArray[0], stringArray[1], false);
                    return;
                }
                return;
            } else if (extras.containsKey("outgoinggroupmessage")) {
                stringArray = extras.getStringArray("outgoinggroupmessage");
                if (!(stringArray == null || stringArray[0] == null || stringArray[0].length() == 0)) {
                    this.service.sipProvider.sendMessage(stringArray[0], stringArray[1], true);
                    return;
                }
                return;
            } else if (extras.containsKey("changegroupname")) {
                stringArray = extras.getStringArray("changegroupname");
                // The group-edit commands below use the same guard on the first element, then pass
                // elements 0 and 1 to the provider.
                if (!(stringArray == null || stringArray[0] == null || stringArray[0].length() == 0)) {
                    this.service.sipProvider.changeGroupName(stringArray[0], stringArray[1]);
                    return;
                }
                return;
            } else if (extras.containsKey("addgroupmember")) {
                stringArray = extras.getStringArray("addgroupmember");
                if (!(stringArray == null || stringArray[0] == null || stringArray[0].length() == 0)) {
                    this.service.sipProvider.addGroupMember(stringArray[0], stringArray[1]);
                    return;
                }
                return;
            } else if (extras.containsKey("removegroupmember")) {
                stringArray = extras.getStringArray("removegroupmember");
                if (!(stringArray == null || stringArray[0] == null || stringArray[0].length() == 0)) {
                    this.service.sipProvider.removeGroupMember(stringArray[0], stringArray[1]);
                    return;
                }
                return;
            } else if (extras.containsKey("leavegroup")) {
                string = extras.getString("leavegroup");
                // Leaving a group is the member-removal call with the service's own number as the
                // member.
                this.service.sipProvider.removeGroupMember(string, this.service.getOwnNumber());
                return;
            } else if (extras.containsKey("changestatus")) {
                // The status change is posted to the handler only while registered; otherwise it
                // is dropped without being queued.
                if (this.service.sipProvider != null && SIPProvider.registered) {
                    this.service.handler.post(this.service.changeStatusRunnable);
                    return;
                }
                return;
            } else if (extras.containsKey("get_rate_duration")) {
                string = extras.getString("get_rate_duration");
                // A null value for this key is ignored.
                if (string != null) {
                    this.service.getRateDuration(string);
                    return;
                }
                return;
            } else if (extras.containsKey("from_call")) {
                string = extras.getString("from_call");
                // Sub-commands are compared case-sensitively with equals, unlike the
                // case-insensitive request types above. Unmatched values do nothing.
                if ("accept".equals(string)) {
                    this.service.startCall("", this.service.sipProvider.incomingCallType);
                    return;
                } else if ("reject".equals(string)) {
                    this.service.rejectCall();
                    return;
                } else if ("start_bluetooth".equals(string)) {
                    // Audio routing goes to the RTP session, while mute and DTMF go to the RTP
                    // sender.
                    this.service.sipProvider.rtpSession.startBluetooth();
                    return;
                } else if ("stop_bluetooth".equals(string)) {
                    this.service.sipProvider.rtpSession.stopBluetooth();
                    return;
                } else if ("start_speaker".equals(string)) {
                    this.service.sipProvider.rtpSession.startSpeaker();
                    return;
                } else if ("stop_speaker".equals(string)) {
                    this.service.sipProvider.rtpSession.stopSpeaker();
                    return;
                } else if ("start_mute".equals(string)) {
                    this.service.sipProvider.rtpSender.startMute();
                    return;
                } else if ("stop_mute".equals(string)) {
                    this.service.sipProvider.rtpSender.stopMute();
                    return;
                } else if ("start_sound".equals(string)) {
                    return;
                } else if ("stop_sound".equals(string)) {
                    return;
                } else {
                    return;
                }
            } else if (extras.containsKey("send_dtmf")) {
                string = extras.getString("send_dtmf");
                // Sends only the first character of the string as the DTMF digit, so "12" sends
                // '1'.
                this.service.sipProvider.rtpSender.sendDtmf(string.charAt(0));
                Log.d("DTMF", "digit Service: " + string.charAt(0));
                return;
            } else if (extras.containsKey("restart_sip_provider")) {
                this.service.restartSipProvider();
                return;
            } else if (extras.containsKey("start_registration")) {
                this.service.startRegistration();
                return;
            } else if (extras.containsKey("pauseRegistrationAndSendStunRequest")) {
                this.service.pauseRegistrationAndSendStunRequest();
                return;
            } else if (extras.containsKey("send_register")) {
                // Register and unregister run on the service executor rather than on the
                // receiver's thread; they differ only in the value passed to sendRegister.
                this.service.executor.execute(new SendRegisterRunnable(this));
                return;
            } else if (extras.containsKey("send_unregister")) {
                this.service.executor.execute(new SendUnregisterRunnable(this));
                return;
            } else if (extras.containsKey("GET_REGISTRATION_STATUS")) {
                // The balance line is filled only while registered and is empty otherwise. The
                // same flag then picks the registered or registering status text.
                this.service.setBalanceText(SIPProvider.registered ? this.service.getString(R.string.balance_colon) + SIPProvider.balance + " " + SIPProvider.currency : "");
                this.service.setRegistered(SIPProvider.registered);
                if (SIPProvider.registered) {
                    string = this.service.getString(R.string.registered);
                } else {
                    string = this.service.getString(R.string.registering);
                }
                this.service.setStatusText(string);
                // The status notification is refreshed only if it is already shown, so this
                // command never creates one.
                if (this.service.statusNotificationShown) {
                    this.service.updateStatusNotification();
                    return;
                }
                return;
            } else if (extras.containsKey("CHECK_PIN_VALIDITY")) {
                // The PIN and password come from the "PIN" and "pass" keys, not from the command
                // key itself.
                string = extras.getString("PIN");
                String password = extras.getString("pass");
                this.service.checkPinValidity(string, password);
                return;
            } else {
                return;
            }
        }
    }
}
