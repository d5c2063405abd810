package cl.ixlazo.core.page;

import java.util.List;

/**
 * One page of rows: first is the zero-based offset of the page, size the most rows it holds.
 */
public class PageVO<T> {
    private int first;
    private int size;
    private List<T> data;

    public PageVO(int first, int size) {
        this.first = first;
        this.size = size;
    }

    public int getFirst() {
        return first;
    }

    public int getSize() {
        return size;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }
}
