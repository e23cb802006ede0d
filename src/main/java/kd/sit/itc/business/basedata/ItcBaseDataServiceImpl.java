/*
 * Answers base data requests for one country by running a direct SQL query per requested prop on
 * the SIT route and returning the rows under that prop's name.
 */
package kd.sit.itc.business.basedata;

import static kd.sit.itc.business.taxfile.TaxFileQueryServiceHelper.queryRows;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.sit.itc.business.api.ItcBaseDataService;
import kd.sit.sitbp.common.constants.SITConstants;

/**
 * 个税基础资料业务服务实现: "taxperiodprg" gives the tax period programmes of the country,
 * "taxperiod" the periods of those programmes; other props are left out.
 */
public class ItcBaseDataServiceImpl implements ItcBaseDataService {

    @Override
    public Map<String, Object> findBaseData(long countryId, List<String> dataProps) {
        Map<String, Object> baseData = new LinkedHashMap<>(4);
        // A null prop list returns an empty map without touching the database.
        if (dataProps == null) {
            return baseData;
        }
        // The LinkedHashMap keeps "taxperiodprg" before "taxperiod" when both are asked for.
        if (dataProps.contains("taxperiodprg")) {
            baseData.put("taxperiodprg", queryRows("findBaseData", SITConstants.SIT_ROUTE,
                    "select * from t_sitbs_taxperiodprg where fcountryid = ?", countryId));
        }
        if (dataProps.contains("taxperiod")) {
            // Period rows are selected by FID through a subquery over the country's programme
            // rows.
            baseData.put("taxperiod", queryRows("findBaseData", SITConstants.SIT_ROUTE,
                    "select * from t_sitbs_taxperiod where fid in (select fid from t_sitbs_taxperiodprg where fcountryid = ?)", countryId));
        }
        return baseData;
    }
}
