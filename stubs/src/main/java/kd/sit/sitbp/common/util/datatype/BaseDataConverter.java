package kd.sit.sitbp.common.util.datatype;

import java.math.BigDecimal;

/**
 * Stand-in for the salary-tax base module's value converter.
 */
public class BaseDataConverter {

    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type) {
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        String text = value.toString().trim();
        if (type == Long.class) {
            return (T) Long.valueOf(new BigDecimal(text).longValue());
        }
        if (type == Integer.class) {
            return (T) Integer.valueOf(new BigDecimal(text).intValue());
        }
        if (type == String.class) {
            return (T) text;
        }
        throw new IllegalArgumentException("Cannot convert " + value + " to " + type.getName());
    }
}
