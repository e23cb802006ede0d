package kd.bos.algo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the platform's DataSet: the rows of a query, read into memory at once.
 */
public class DataSet implements AutoCloseable {

    private final List<String> fieldNames;

    private final List<Row> rows;

    private int position;

    public DataSet(List<String> fieldNames, List<Row> rows) {
        this.fieldNames = fieldNames;
        this.rows = rows;
    }

    /**
     * The query's column names, lower-case.
     */
    public List<String> getFieldNames() {
        return fieldNames;
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    public Row next() {
        return rows.get(position++);
    }

    /**
     * An independent DataSet over the same rows.
     */
    public DataSet copy() {
        return new DataSet(fieldNames, rows);
    }

    /**
     * The number of rows whose field is not null, or of its distinct values.
     */
    public int count(String field, boolean distinct) {
        Set<Object> values = new HashSet<>();
        int count = 0;
        for (Row row : rows) {
            Object value = row.get(field);
            if (value != null && (!distinct || values.add(value))) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void close() {
        position = rows.size();
    }
}
