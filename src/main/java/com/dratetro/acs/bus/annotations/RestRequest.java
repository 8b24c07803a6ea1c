package com.dratetro.acs.bus.annotations;

import com.dratetro.acs.bus.service.info.RequestMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an operation as mapped to a path and request method.
 * Default method is GET
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RestRequest {

    /**
     * Relative path to expose the method on
     * @return
     */
    String path();

    /**
     * GET unless set. Unlike most of these annotations it has no Documented mark, so it stays out
     * of generated docs.
     */
    RequestMethod method() default RequestMethod.GET;

    /**
     * Declared query parameters to be mapped to the parameters of the method
     * @return
     */
    String[] queryParams() default {};

    String bodyParam() default "*";

    String resultParam() default "*";
}
