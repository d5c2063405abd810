package cl.ixlazo.ejb.sample;

/**
 * Built by the select new query of a @GenericTransform method.
 */
public class Total {
    public final String name;
    public final Long sum;

    public Total(String name, Long sum) {
        this.name = name;
        this.sum = sum;
    }
}
