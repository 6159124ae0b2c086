package androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the annotation that ships only inside the Android SDK's android.jar.
 */
@Retention(RetentionPolicy.CLASS)
public @interface RecentlyNonNull {
}
