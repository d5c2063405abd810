package cl.ixlazo.ejb.dao.lock;

import cl.ixlazo.core.vo.Identified;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime retention lets the annotation be read by reflection while the program runs.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Lock {

    /**
     * Nombre del attributo del cual depende, debe tener a su vez una annotacion @Lock.
     */
    String depends() default "";

    /**
     * Nombre del atributo que se usa para obtener el id.
     */
    String id() default "";

    /**
     * precedencia en el bloqueo de la entidad.
     */
    int precedence() default -1;

    /**
     * Marca la entidad como que no va a tener bloqueo.
     */
    boolean none() default false;

    /**
     * Clase a utilizar como semaforo.
     */
    Class<? extends Identified<Long>> semaphore() default None.class;

    /**
     * Default semaphore. Its getId always returns null.
     */
    public class None implements Identified<Long>{

        @Override
        public Long getId() {
            return null;
        }

    }
}
