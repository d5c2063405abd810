/*
 * Checks three CoreTools helpers: format renders a Date in a zone whose offset changes,
 * replaceParams and replaceParam substitute ${name} placeholders, and remove deletes an item from
 * a list by its identifier.
 */
package cl.ixlazo.ejb.dao.jpa;

import cl.ixlazo.core.vo.Identified;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CoreToolsTest {

    @Test
    public void formatTakesTheShiftInEffect() {
        // The shift changes from -3 h to -4 h at 2011-05-08 03:00 UTC.
        long change = 1304823600000L;
        // One second before the change is 02:59:59 UTC, and with -3 h that is 23:59:59 on the 7th.
        // At the change, 03:00 UTC with -4 h is 23:00 on the same day.
        assertEquals("2011-05-07 23:59:59", CoreTools.format(new Date(change - 1000), "yyyy-MM-dd HH:mm:ss"));
        assertEquals("07/05/2011 23:00", CoreTools.format(new Date(change), "dd/MM/yyyy HH:mm"));
        // A negative time, one second before the epoch, is also formatted.
        assertEquals("1969-12-31 23:59:59", CoreTools.format(new Date(-1000), "yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    public void replaceParams() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        params.put("b", "${a}");
        // Applied in map order: the ${a} that b brings in is not replaced.
        assertEquals("1 and ${a}, 1", CoreTools.replaceParams("${a} and ${b}, ${a}", params));
        // replaceParam touches only the placeholder it names, so ${a} is left when b is replaced.
        assertEquals("x ${a}", CoreTools.replaceParam("x ${a}", "b", "2"));
    }

    @Test
    public void removeTakesTheFirstMatchOrFails() {
        // one and other share id 1 but are different objects. The list left after the call shows
        // that only the first match is removed, and an id that is absent throws with
        // "id.not.found: " followed by the id.
        Identified<Long> one = () -> 1L;
        Identified<Long> other = () -> 1L;
        Identified<Long> two = () -> 2L;
        List<Identified<Long>> items = new ArrayList<>(Arrays.asList(one, two, other));
        CoreTools.remove(1L, items);
        assertEquals(Arrays.asList(two, other), items);
        RuntimeException e = assertThrows(RuntimeException.class, () -> CoreTools.remove(9L, items));
        assertEquals("id.not.found: 9", e.getMessage());
    }
}
