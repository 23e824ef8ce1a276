package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.util.NotificationHelper;

/** Shows the notification of an arrived message on the main thread. */
final class MessageNotificationRunnable implements Runnable {
    final DialerService service;
    final String number;
    final String text;

    MessageNotificationRunnable(DialerService service, String number, String text) {
        this.service = service;
        this.number = number;
        this.text = text;
    }

    @Override
    public void run() {
        // Posted by onIncomingMessage, so the notification is built on the main thread whichever
        // thread received the message.
        NotificationHelper.getInstance(service).showMessageNotification(number, text);
    }
}
