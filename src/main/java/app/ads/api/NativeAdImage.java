package app.ads.api;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.RecentlyNonNull;

/**
 * Image asset of a native ad. Every implementation must return a non-null drawable and Uri.
 */
@Deprecated
public abstract class NativeAdImage {
    /** Returns the drawable for the image asset. */
    @RecentlyNonNull
    public abstract Drawable getDrawable();

    /** Returns the {@link Uri} for the image asset. */
    @RecentlyNonNull
    public abstract Uri getUri();

    /** Returns the scale for the image asset. */
    public abstract double getScale();

    /** Returns the width of the image, -1 by default. */
    public int getWidth() {
        // -1 means the size is not known. Subclasses that know it override this.
        return -1;
    }

    /** Returns the height of the image, -1 by default. */
    public int getHeight() {
        return -1;
    }
}
