package com.elvalio.itelmobiledialer.data;

/** The presence a contact published: its state (4 = unknown) and note. */
public final class Presence {
    public int id;
    public String number;
    /**
     * Starts as 4, so a contact with nothing published reads as unknown.
     */
    public int type = 4;
    public String content;
}
