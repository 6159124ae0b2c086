package app.ads.api;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import video.VideoOptions;

/**
 * A class used to configure native ad options, such as whether to return Urls for image assets. Uses
 * a builder pattern for construction.
 */
@Deprecated
public final class NativeAdOptions {

    /**
     * Every field is final and is copied from the builder, so changing a builder after build()
     * never alters options already built.
     */
    private final boolean returnUrlsForImageAssets;
    private final int imageOrientation;
    private final int mediaAspectRatio;
    private final boolean requestMultipleImages;
    private final int adChoicesPlacement;
    private final VideoOptions videoOptions;
    private final boolean startMuted;

    /**
     * In the code shown, instances come only from Builder.build(), which passes null as the second
     * argument.
     */
    NativeAdOptions(Builder builder, AdMarker adMarker) {
        this.returnUrlsForImageAssets = builder.returnUrlsForImageAssets;
        this.imageOrientation = builder.imageOrientation;
        this.mediaAspectRatio = builder.mediaAspectRatio;
        this.requestMultipleImages = builder.requestMultipleImages;
        this.adChoicesPlacement = builder.adChoicesPlacement;
        this.videoOptions = builder.videoOptions;
        this.startMuted = builder.startMuted;
    }

    /** Returns the ad choices placement. */
    public int getAdChoicesPlacement() {
        return adChoicesPlacement;
    }

    /**
     * Returns the requested image orientation.
     */
    @Deprecated
    public int getImageOrientation() {
        return imageOrientation;
    }

    /**
     * Requested aspect ratio for an image asset.
     */
    public int getMediaAspectRatio() {
        return mediaAspectRatio;
    }

    /**
     * Returns the configured {@link VideoOptions} for ads to be built with.
     */
    @RecentlyNullable
    public VideoOptions getVideoOptions() {
        // Null when setVideoOptions was never called on the builder.
        return videoOptions;
    }

    /**
     * Returns <code>true</code> if the ad should include multiple images per image asset, <code>false
     * </code> otherwise. Default value is <code>false</code>.
     */
    public boolean getRequestMultipleImages() {
        return requestMultipleImages;
    }

    /**
     * Returns <code>true</code> if the adapter is configured to return image URIs rather than
     * downloading images automatically, <code>false</code> otherwise. Default value is <code>false
     * </code>.
     */
    public boolean getReturnUrlsForImageAssets() {
        return returnUrlsForImageAssets;
    }

    /**
     * Returns whether videos should start muted. Default value is <code>false</code>.
     */
    public final boolean getStartMuted() {
        return startMuted;
    }

    /**
     * A builder class for creating {@link NativeAdOptions}.
     */
    public static final class Builder {

        /**
         * These defaults are what build() copies when a setter is never called. No setter
         * validates its int, so any value passes through unchanged.
         */
        private boolean returnUrlsForImageAssets = false;
        private int imageOrientation = -1;
        private int mediaAspectRatio = 0;
        private boolean requestMultipleImages = false;
        private int adChoicesPlacement = 1;
        /**
         * Stays null unless setVideoOptions is called; the setter stores its argument as given.
         */
        private VideoOptions videoOptions;
        private boolean startMuted = false;

        /**
         * Creates a {@link NativeAdOptions} from this builder.
         *
         * @return NativeAdOptions configured with this builder.
         */
        @RecentlyNonNull
        public NativeAdOptions build() {
            // Each call yields a new, independent snapshot, so one builder can produce several
            // option sets.
            return new NativeAdOptions(this, null);
        }

        /**
         * Sets the ad choices placement. By default, 1 is used.
         */
        @RecentlyNonNull
        public Builder setAdChoicesPlacement(int adChoicesPlacement) {
            this.adChoicesPlacement = adChoicesPlacement;
            return this;
        }

        /**
         * Sets the desired image orientation. By default, -1 is used.
         */
        @Deprecated
        @RecentlyNonNull
        public Builder setImageOrientation(int imageOrientation) {
            this.imageOrientation = imageOrientation;
            return this;
        }

        /**
         * Specify a requested aspect ratio for an image asset included in native ads requested using these
         * native ad options. By default, 0 is used.
         */
        @RecentlyNonNull
        public Builder setMediaAspectRatio(int mediaAspectRatio) {
            this.mediaAspectRatio = mediaAspectRatio;
            return this;
        }

        /**
         * Sets whether videos should start muted.
         */
        @RecentlyNonNull
        public Builder setStartMuted(boolean startMuted) {
            this.startMuted = startMuted;
            return this;
        }

        /**
         * Call this with a <code>true</code> value to request multiple images for any image assets
         * included in native ads requested using these native ad options. Default value is <code>false
         * </code>.
         */
        @RecentlyNonNull
        public Builder setRequestMultipleImages(boolean requestMultipleImages) {
            this.requestMultipleImages = requestMultipleImages;
            return this;
        }

        /**
         * Call this with a <code>true</code> value to return URLs for image assets. Default value is
         * <code>false</code>.
         */
        @RecentlyNonNull
        public Builder setReturnUrlsForImageAssets(boolean shouldReturnUrls) {
            this.returnUrlsForImageAssets = shouldReturnUrls;
            return this;
        }

        /** Specifies a {@link VideoOptions} instance to use with ads */
        @RecentlyNonNull
        public Builder setVideoOptions(@RecentlyNonNull VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }
    }
}
