package com.elvalio.itelmobiledialer.util;

public final class Smiley {
    public final String name;
    public final String code;
    public final int resId;
    public final int id;

    public Smiley(String name, String code, int resId, int id) {
        this.name = name;
        this.code = code;
        this.resId = resId;
        this.id = id;
    }
}
