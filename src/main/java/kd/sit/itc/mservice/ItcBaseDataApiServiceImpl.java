/*
 * Local implementation of the base-data API that forwards each lookup, by country id and property
 * names, to the ItcBaseDataService obtained from BizServiceFactory.
 */
package kd.sit.itc.mservice;

import java.util.List;
import java.util.Map;

import kd.sit.itc.business.api.ItcBaseDataService;
import kd.sit.sitbp.common.api.BaseDataApiService;
import kd.sit.sitbp.common.util.BizServiceFactory;

/**
 * @Description 基础管理云接口的本地实现
 */
public class ItcBaseDataApiServiceImpl implements BaseDataApiService {

    private final ItcBaseDataService itcBaseDataService;

    /**
     * The service is resolved once per instance and kept in a final field.
     */
    public ItcBaseDataApiServiceImpl() {
        this.itcBaseDataService = BizServiceFactory.lookup(ItcBaseDataService.class);
    }


    @Override
    public Map<String, Object> findBaseData(long countryId, List<String> dataProps) {
        return itcBaseDataService.findBaseData(countryId, dataProps);
    }

}
