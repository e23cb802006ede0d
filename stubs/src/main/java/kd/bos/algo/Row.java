package kd.bos.algo;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

/**
 * Stand-in for the platform's Row: one query row, columns by case-insensitive name.
 */
public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public Integer getInteger(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public Date getDate(String field) {
        Object value = get(field);
        return value == null || value instanceof Timestamp ? (Date) value : new Timestamp(((Date) value).getTime());
    }
}
