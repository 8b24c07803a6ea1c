/*
 * Runtime marker for fields and methods. It suits AnnotationUtils.findValueForMarkerAnnotation,
 * which reads such a field or calls such a no-argument method.
 */
package com.dratetro.acs.bus.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target({
    ElementType.FIELD,
    ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceRealm {
}
