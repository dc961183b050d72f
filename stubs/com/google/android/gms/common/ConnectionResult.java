// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult.
// The GoogleApiClient stand-in always connects, so no failed result is ever made.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getErrorCode() {
        return statusCode;
    }
}
