package cl.ixlazo.core.date;

import java.util.Date;

/**
 * An instant meant to be read and stored in UTC.
 */
public class UTCDate extends Date {

    public UTCDate(long time) {
        super(time);
    }
}
