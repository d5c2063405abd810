/*
 * A runtime annotation holding one required mappedBy string, readable through reflection.
 */
package cl.ixlazo.ejb.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface OptimizedOneToMany {
    String mappedBy();
}
