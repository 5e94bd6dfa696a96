package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host SDK's module declaration. */
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkModule {

    String name();

    String desc() default "";

    String[] includePackages() default {};
}
