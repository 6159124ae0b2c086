/*
 * Empty marker type; NativeAdOptions' constructor takes one, and its builder passes null.
 */
package app.ads.api;

final class AdMarker {

}
