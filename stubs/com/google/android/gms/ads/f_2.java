package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK type that the native ad API's getAdChoicesInfo returns.
 */
public class f_2 {
}
