package kd.sit.itc.business.datasync;

import java.util.HashMap;
import java.util.Map;

import kd.sit.itc.business.api.DataSync;

/**
 * 数据同步处理器注册表: the handler of a key, null for an unknown key.
 */
public class BaseDataSync {

    /**
     * Filled once at class load and only read after that.
     */
    private static final Map<String, DataSync> SERVICES = new HashMap<>(4);

    static {
        // This is the only key; any other key gets null.
        SERVICES.put("ITC_TAXFILE_DATASYNC", new ItcTaxFileDataSyncImpl());
    }

    public static DataSync getService(String key) {
        return SERVICES.get(key);
    }
}
