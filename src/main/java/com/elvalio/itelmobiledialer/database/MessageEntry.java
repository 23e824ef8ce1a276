package com.elvalio.itelmobiledialer.database;

/** An operator message pushed to the app, kept in the notifications table. */
public final class MessageEntry {
    public String body;
    public String title;
    /**
     * Stored in the date column, which orders the notification list newest first.
     */
    public long time;
    public int status;
    // 1 when the message carries a link
    public int type;
}
