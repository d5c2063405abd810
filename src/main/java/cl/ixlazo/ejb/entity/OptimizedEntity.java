/*
 * A marker annotation with no members, readable through reflection at runtime.
 */
package cl.ixlazo.ejb.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface OptimizedEntity {
}
