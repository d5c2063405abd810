/*
 * Sample enum whose constants each carry a one-letter mapping, which getMapping returns for
 * MappedEnum.
 */
package cl.ixlazo.ejb.sample;

import cl.ixlazo.ejb.type.MappedEnum;

public enum Color implements MappedEnum {
    RED("r"), GREEN("g");

    private final String mapping;

    Color(String mapping) {
        this.mapping = mapping;
    }

    @Override
    public String getMapping() {
        return mapping;
    }
}
