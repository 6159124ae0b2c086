package com.google.android.gms.ads;

/**
 * Stand-in for an ad SDK type that the native ad API names under this obfuscated name.
 */
public class f_2 {
}
