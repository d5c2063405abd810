/*
 * Runtime-visible annotation with a single required string member named item.
 */
package cl.ixlazo.ejb.dao;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface GenericTransform {
    String item();
}
