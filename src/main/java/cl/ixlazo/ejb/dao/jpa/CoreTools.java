package cl.ixlazo.ejb.dao.jpa;

import cl.ixlazo.core.vo.Identified;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

/** Provides utility methods used for project core */
public class CoreTools
{
	/**
	 * -3 h = -10,800,000 ms, the offset in effect before the first change.
	 */
	static long initialShift = -3*60*60*1000;
	/**
	 * Keys must be exactly "yyyy-MM-dd HH:mm:ss", because fixed-width text sorts in date order and
	 * is parsed by position.
	 */
	static SortedMap<String, Long> shifts = new TreeMap<String, Long>();
	static SortedMap<Long, Long> millis;
	
	static
	{
		shifts.put("2011-05-07 24:00:00", -4*60*60*1000L);
		shifts.put("2011-08-20 24:00:00", -3*60*60*1000L);
		shifts.put("2012-04-18 24:00:00", -4*60*60*1000L);
		shifts.put("2012-09-01 24:00:00", -3*60*60*1000L);
		
		millis = process(initialShift, shifts);
	}

	private CoreTools()
	{
		// no constructor in utility classes
	}

	/** Converts local shift change dates into UTC instants mapped to the shift in effect from then on. */
	static SortedMap<Long, Long> process(long initialShift, SortedMap<String, Long> shifts)
	{
		long shift = initialShift;
		
		SortedMap<Long, Long> millis = new TreeMap<Long, Long>();
		millis.put(0L, initialShift);
		
		TimeZone utc = TimeZone.getTimeZone("UTC");
		for (Entry<String, Long> entry : shifts.entrySet())
		{
			String date = entry.getKey();

			int year = Integer.parseInt(date.substring(0, 4));
			int month = Integer.parseInt(date.substring(5, 7));
			int day = Integer.parseInt(date.substring(8, 10));
			int hour = Integer.parseInt(date.substring(11, 13));
			int min = Integer.parseInt(date.substring(14, 16));
			int sec = Integer.parseInt(date.substring(17, 19));
			
			Calendar c = new GregorianCalendar();
			c.setTimeZone(utc);
			// Hour 24 means midnight at the end of that day and is rolled into the next day.
			c.set(year, month-1, day, hour == 24 ? 0 : hour, min, sec);
			c.set(Calendar.MILLISECOND, 0);
			if (hour == 24)
			{
				c.add(Calendar.HOUR, 24);
			}
			
			// Subtracting the previous shift turns local time into UTC; for example, 2011-05-07
			// 24:00 at -3 h becomes 2011-05-08 03:00 UTC.
			c.add(Calendar.MILLISECOND, (int)-shift);
			
			shift = entry.getValue();
			millis.put(c.getTimeInMillis(), shift);
		}
		
		return millis;
	}
	
	/** Utility method that removes an object from an iterable collection based on its identifier */
	public static <T extends Identified<ID>, ID extends Serializable> void remove(ID id, Collection<T> objects)
	{
		// Only the first match is removed; a null id matches an element whose id is null.
		for (Iterator<T> i = objects.iterator(); i.hasNext();)
		{
			T object = i.next();
			if (Objects.equals(object.getId(), id))
			{
				i.remove();
				return;
			}
		}
		throw new RuntimeException("id.not.found: " + id);
	}

	/** Formats a {@link Date} according to a specified expression. */
	public static String format(Date date, String format)
	{
		// Pattern letters are swapped for Formatter conversions; the replacement is
		// case-sensitive, so MM is the month and mm is the minute.
		format = format.replace("yyyy", "%1$tY");
		format = format.replace("MM", "%1$tm");
		format = format.replace("dd", "%1$td");
		format = format.replace("HH", "%1$tH");
		format = format.replace("mm", "%1$tM");
		format = format.replace("ss", "%1$tS");
		
		TimeZone utc = TimeZone.getTimeZone("UTC");
		Calendar c = new GregorianCalendar();
		c.setTimeZone(utc);
		long m = date.getTime();
		c.setTimeInMillis(m);
		
		long shift = 0;
		// Takes the shift of the last change at or before m; instants before 1970 get shift 0.
		for (Entry<Long, Long> entry : millis.entrySet())
		{
			if (entry.getKey() > m)
			{
				break;
			}
			shift = entry.getValue();
		}
		
		// The result is UTC plus the table shift, whatever the JVM default zone is.
		c.add(Calendar.MILLISECOND, (int)shift);
		return String.format(format, c);
	}

	/** Utility method that replaces a certain parameter in a text. */
	public static String replaceParam(String text, String param, String value)
	{
		String expr = "${" + param + "}";
		int index;
		// Replaces every occurrence; value must not contain the placeholder itself, or the loop
		// never ends.
		while ((index = text.indexOf(expr)) >= 0)
		{
			text = text.substring(0, index) + value + text.substring(index + expr.length());
		}
		return text;
	}

	/** Utility method that replaces a set of parameters in a text. */
	public static String replaceParams(String text, Map<String, String> params)
	{
		// Replacements are applied in map iteration order.
		for (Entry<String, String> entry: params.entrySet())
		{
			text = replaceParam(text, entry.getKey(), entry.getValue());
		}
		return text;
	}
}
