package cl.ixlazo.ejb.sample;

import cl.ixlazo.ejb.dao.hibernate.AbstractUserType;

/**
 * Stores a Color as its one-letter code.
 */
public class ColorType extends AbstractUserType<Color> {

    public ColorType() {
        super(Color.values(), Color.class);
    }

    @Override
    protected String getMapping(Color value) {
        return value.getMapping();
    }
}
