package video;

/**
 * Stand-in for the ad SDK's video options.
 */
public final class VideoOptions {
}
