package kd.bos.dataentity.utils;

/**
 * Stand-in for the platform's string helper.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
