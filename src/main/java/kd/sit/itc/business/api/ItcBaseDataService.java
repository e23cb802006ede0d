/*
 * Declares the lookup of a country's tax base data by prop name.
 */
package kd.sit.itc.business.api;

import java.util.List;
import java.util.Map;

/**
 * 个税基础资料业务服务
 */
public interface ItcBaseDataService {

    Map<String, Object> findBaseData(long countryId, List<String> dataProps);
}
