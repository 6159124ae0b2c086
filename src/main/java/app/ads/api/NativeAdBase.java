/*
 * An empty abstract class with no members or behavior.
 */
package app.ads.api;

@Deprecated
public abstract class NativeAdBase {

}
