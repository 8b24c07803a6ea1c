package com.dratetro.acs.bus.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Also allowed on annotation types. Group several on one method with Examples.
 */
@Documented
@Target({
    ElementType.METHOD,
    ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Example {

    String name();

    /**
     * The path to the example file loaded from classpath
     * @return
     */
    String file();

}
