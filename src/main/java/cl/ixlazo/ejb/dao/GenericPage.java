/*
 * Runtime-visible annotation holding a required array of GenericCondition entries under where.
 */
package cl.ixlazo.ejb.dao;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface GenericPage {
    GenericCondition[] where();
}
