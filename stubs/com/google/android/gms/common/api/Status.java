package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Status: the status code of one API call (0 is success).
 */
public class Status implements Result {
    public static final int SUCCESS = 0;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }

    /** Short name of isSuccess(). */
    public boolean c() {
        return isSuccess();
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{" + statusCode + "}";
    }
}
