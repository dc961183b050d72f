// Stand-in for Google Play services' com.google.android.gms.common.api.Api: names an API added to a
// GoogleApiClient (only LocationServices.API is used).
package com.google.android.gms.common.api;

public final class Api {
}
