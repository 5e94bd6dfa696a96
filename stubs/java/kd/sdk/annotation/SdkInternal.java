package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host SDK's marker of a internal member. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface SdkInternal {
}
