/*
 * Runtime-visible annotation for types and methods that declares the access policy for external
 * callers. When external is not set, it reads as FORBIDDEN.
 */
package com.dratetro.acs.bus.annotations;

import com.dratetro.acs.bus.service.security.AccessPolicy;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({
    ElementType.TYPE,
    ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AccessRights {

    /**
     * The access policy for external callers
     * @return
     */
    AccessPolicy external() default AccessPolicy.FORBIDDEN;
}
