package cl.ixlazo.core.vo;

/**
 * An object that exposes its identifier.
 */
public interface Identified<ID> {
    ID getId();
}
