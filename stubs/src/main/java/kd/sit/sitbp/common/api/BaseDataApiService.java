package kd.sit.sitbp.common.api;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the salary-tax base module's base data API, implemented by the module.
 */
public interface BaseDataApiService {

    Map<String, Object> findBaseData(long countryId, List<String> dataProps);
}
