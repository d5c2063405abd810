/*
 * Runtime-visible annotation whose four members, query, autolock, nullable and max, all have
 * defaults.
 */
package cl.ixlazo.ejb.dao;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface GenericQuery {
    String query() default "";
    boolean autolock() default false;
    boolean nullable() default true;
    int max() default 0;
}
