/*
 * Runtime annotation for types that declares one error with its code, status, severity and message
 * template; description defaults to empty.
 */
package com.dratetro.acs.bus.annotations;

import com.dratetro.acs.bus.error.ErrorSeverity;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Error {

    String code();

    int status();

    ErrorSeverity severity();

    String messageTemplate();

    String description() default "";
}
