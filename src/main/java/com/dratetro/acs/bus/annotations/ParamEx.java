package com.dratetro.acs.bus.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is an extended param annotation for rest services
 * it provides the specialty, that rest clients can not link all values to the
 * remote side because of some security reasons
 */
@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ParamEx {

    /**
     * Not among AnnotationUtils' supported parameter annotations, so lookups through that list
     * never find it.
     */
    String value();
}
