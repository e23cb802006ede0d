package kd.bos.dataentity.entity;

import java.util.HashMap;

/**
 * Stand-in for the platform's DynamicObject: a data row keyed by column name.
 */
public class DynamicObject extends HashMap<String, Object> {

    public void set(String name, Object value) {
        put(name, value);
    }
}
