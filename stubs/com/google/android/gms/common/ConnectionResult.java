// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult.
// The GoogleApiClient stand-in always connects, so no failed result is ever made.
package com.google.android.gms.common;

/**
 * Has no members, unlike the real class, which carries an error code and resolution.
 */
public final class ConnectionResult {
}
