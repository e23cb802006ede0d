package kd.sit.itc.common.update;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.sit.sitbp.common.enums.DataStatusEnum;

/**
 * Builds the parameters that turn plain sub card rows into versioned rows.
 */
public class SubCardUpdateServiceHelper {

    /**
     * Reads every row of dataSet. Each row gets one update array in the order
     * fboid, fiscurrentversion, fdatastatus, fsourcevid, fhisversion, fismodify, fchangedescription, fstatus, fid.
     * Each row not in status A also gets one history copy for insertParams: the values of columns, then
     * fid, fstatus, fmasterid, fboid, fiscurrentversion, fdatastatus, fsourcevid, fchangedescription, fhisversion,
     * fismodify. Status D is written as C.
     */
    public static void geneInsertParams(DataSet dataSet, List<Object[]> updateParams, List<Object[]> insertParams,
            String table, String columns) {
        // All rows are buffered first because the number of history copies has to be known before
        // their ids are generated in one batch.
        List<Row> rows = new ArrayList<>(100);
        int hisCount = 0;
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            rows.add(row);
            if (!"A".equals(row.getString("fstatus"))) {
                hisCount++;
            }
        }
        String[] columnNames = columns.split(",");
        // One id per non-draft row, and none are requested when every row is a draft. Example:
        // statuses A, C and D give hisCount 2.
        long[] ids = hisCount > 0 ? DB.genLongIds(table, hisCount) : new long[0];
        int index = 0;
        for (Row row : rows) {
            Long fid = row.getLong("fid");
            String status = row.getString("fstatus");
            boolean draft = "A".equals(status);
            // D becomes C only after draft is decided, so a D row still gets a history copy and
            // the effecting data status.
            if ("D".equals(status)) {
                status = "C";
            }
            String dataStatus = draft ? DataStatusEnum.DRAFT.getCode() : DataStatusEnum.EFFECTING.getCode();
            long sourceVid = 0L;
            if (!draft) {
                // index advances only for non-draft rows, which is the same rule the first pass
                // counted by, so it never passes hisCount.
                sourceVid = ids[index++];
                // Ten slots follow the copied columns, and they must match the ten values written
                // below.
                Object[] insertParam = new Object[columnNames.length + 10];
                int i = 0;
                for (String name : columnNames) {
                    insertParam[i++] = row.get(name.trim());
                }
                insertParam[i++] = sourceVid;
                insertParam[i++] = status;
                // The new id is both the copy's fid and its fmasterid. The current row's update
                // links to it through fsourcevid, while drafts keep 0.
                insertParam[i++] = sourceVid;
                insertParam[i++] = fid;
                insertParam[i++] = "0";
                insertParam[i++] = dataStatus;
                insertParam[i++] = 0L;
                insertParam[i++] = " ";
                insertParam[i++] = "V0001";
                insertParam[i] = "0";
                insertParams.add(insertParam);
            }
            updateParams.add(new Object[]{fid, "1", dataStatus, sourceVid, " ", "0", " ", status, fid});
        }
    }
}
