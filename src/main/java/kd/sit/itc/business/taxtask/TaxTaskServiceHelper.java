/*
 * Gathers every tax item id found in the tax item snapshot table on the SIT route into a set that
 * keeps first-seen order.
 */
package kd.sit.itc.business.taxtask;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.sit.sitbp.common.constants.SITConstants;

/**
 * 个税任务服务
 */
public class TaxTaskServiceHelper {

    /**
     * The tax items that tax tasks hold a snapshot of.
     */
    public static Set<Long> getAllTaxItemSnapShot() {
        Set<Long> taxItemIds = new LinkedHashSet<>();
        // try-with-resources closes the DataSet even when reading throws; an empty table yields an
        // empty set.
        try (DataSet dataSet = DB.queryDataSet("getAllTaxItemSnapShot", SITConstants.SIT_ROUTE,
                "select distinct ftaxitemid from t_itc_taxitemsnapshot", null)) {
            while (dataSet.hasNext()) {
                taxItemIds.add(dataSet.next().getLong("ftaxitemid"));
            }
        }
        return taxItemIds;
    }
}
