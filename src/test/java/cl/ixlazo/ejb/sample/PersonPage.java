package cl.ixlazo.ejb.sample;

import cl.ixlazo.core.page.PageVO;

/**
 * The page asked for, with the name prefix of its @GenericPage condition.
 */
public class PersonPage extends PageVO<Person> {
    private final String name;

    public PersonPage(int first, int size, String name) {
        super(first, size);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
