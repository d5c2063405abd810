package cl.ixlazo.core.vo;

/**
 * An object stamped with the tick of the unit of work that last wrote it.
 */
public interface Ticked {
    void setTick(long tick);
}
