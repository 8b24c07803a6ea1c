/*
 * Declares a runtime-retained annotation for classes and interfaces that marks them as bus
 * services, carrying their type, realm, version, any compatible versions and a description.
 */
package com.dratetro.acs.bus.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Marks a busService implementation
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface BusService {

    /**
     * The realm used when realm() is not set.
     */
    String DEFAULT_REALM = "global";

    @Nonnull
    String type();

    @Nonnull
    String realm() default DEFAULT_REALM;

    /**
     * Has no default, so like type() every use of the annotation must set it.
     */
    int version();

    @Nullable
    int[] compatibleVersions() default {};

    String desc() default "";
}
