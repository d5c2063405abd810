package cl.ixlazo.ejb.dao.jpa.spring;

import cl.ixlazo.ejb.dao.GenericOp;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings for one query: paging, nullability, max, prefix, query text, autolock and the
 * parameter configs in the order they were added.
 */
public class QueryConfig {
	private boolean page;
	private boolean nullable;
	int max;
	private String prefix;
	String query;
	boolean autolock;

    public void setPage(boolean page) {
        this.page = page;
    }

    public boolean isPage() {
        return page;
    }

    public void setNullable(boolean nullable) {
		this.nullable = nullable;
    }

    public int getMax() {
		return max;
    }

    public void setMax(int max) {
		this.max = max;
    }

    public void setPrefix(String prefix) {
		this.prefix = prefix;
    }

    public String getPrefix() {
		return prefix;
    }

	public static class ParamConfig {
		String element;
        GenericOp op;
        boolean optional;
        private String property;
        private int param;

        public ParamConfig(String element, boolean optional, GenericOp op, String property, int param) {
			this.element = element;
            this.optional = optional;
            // A null op falls back to GenericOp.EQ, so getOp never returns null.
            this.op = op == null ? GenericOp.EQ : op;
            this.property = property;
            this.param = param;
        }

		public String getElement() {
			return element;
		}

        public boolean isOptional() {
            return optional;
        }

		public GenericOp getOp() {
			return op;
		}

        public String getProperty() {
            return property;
        }

        public int getParam() {
            return param;
        }
    }

	/**
	 * Keyed by the order the configs were added in, from 0; each config holds its own parameter
	 * position. Putting the same key again replaces the earlier entry.
	 */
	Map<Integer, ParamConfig> params = new HashMap<Integer, ParamConfig>();

	Map<Integer, ParamConfig> params() {
		return params;
	}

	public void setQuery(String query) {
        this.query = query;
    }

    public boolean isAutolock() {
        return autolock;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setAutolock(boolean autolock) {
		this.autolock = autolock;
    }

    /**
     * Stores the config at position 0 and replaces any earlier one there.
     */
    public void setParam0(ParamConfig param0) {
        params.put(0, param0);
    }

    public String getQuery() {
        return query;
    }
}
