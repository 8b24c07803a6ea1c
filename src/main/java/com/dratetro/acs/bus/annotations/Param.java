package com.dratetro.acs.bus.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a parameter as a named parameter
 * Parameters marked with this annotation are expected to contain the value as attribute of
 * the transfer object parameter
 */
@Documented
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Param {

    /**
     * Names the attribute read from the transfer object. AnnotationUtils always lists Param first
     * among supported parameter annotations.
     */
    String value();
}
