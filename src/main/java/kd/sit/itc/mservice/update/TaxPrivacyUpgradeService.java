/*
 * Deletes privacy settings in the sys database for t_itc_taxperson and t_itc_bankcard that name
 * fields the privacy center no longer reports as encrypted. For each table it reads the current
 * encrypted fields and builds a not-in condition with one placeholder per field. It then runs
 * deletes against the desensitization scheme, encryption scheme and data tag field tables. All
 * deletes share one new transaction; any error rolls it back and is rethrown as KDBizException.
 * upgradeData is public and static, so it can also be called outside the upgrade hook.
 */
package kd.sit.itc.mservice.update;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 敏感数据升级服务,删除历史无效配置
 */
public class TaxPrivacyUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(TaxPrivacyUpgradeService.class);

    public UpgradeResult afterExecuteSqlWithResult(String clientVersion, String upgradeScriptName,
                                                   String busRuleClassName, String sqlScriptFileName) {
        upgradeData();
        return new UpgradeResult();
    }

    public static void upgradeData(){
        // 获取当前加密字段
        Map<String,Set<String>> encryptMap = Maps.newHashMapWithExpectedSize(2);
        String[] entitys = {"t_itc_taxperson","t_itc_bankcard"};
        for (String entity : entitys) {
            // Each table gets a fresh set, so duplicate field names from the privacy center
            // collapse into one entry.
            Set<String> fields = encryptMap.computeIfAbsent(entity,k->new HashSet<>());
            fields.addAll(PrivacyCenterUtils.getEncryptFields(entity));
        }
        // 表名 -> 加密字段列表
        List<Object[]> encryptList = Lists.newArrayListWithExpectedSize(encryptMap.size());
        for (Map.Entry<String, Set<String>> encrypt : encryptMap.entrySet()) {
            String entity = encrypt.getKey();
            Set<String> fields = encrypt.getValue();
            // The table name is the first bound value, matching the ? that follows the table name
            // column in each delete.
            List<Object> params = Lists.newArrayList(entity);
            StringBuilder fieldsStr = new StringBuilder();
            for(String field : fields){
                // One placeholder per field, each field bound as its own value; %s is the field
                // name column of the table the delete runs on.
                fieldsStr.append(fieldsStr.length() == 0 ? " and %s not in (?" : ",?");
                params.add(field.trim());
            }
            // When a table has no encrypted fields, no field condition is added and all its
            // settings are deleted.
            encryptList.add(new Object[]{StringUtils.isEmpty(fieldsStr)?"":fieldsStr.append(')').toString(), params.toArray()});
        }
        TXHandle txHandle = TX.requiresNew();
        try{
            for (Object[] encrypt : encryptList) {
                String fieldsStr = (String) encrypt[0];
                Object[] params = (Object[]) encrypt[1];
                // String.format puts each target table's field name column in place of %s. The
                // same params array then fits all three deletes, because every condition has the
                // same placeholders.
                DB.execute(DBRoute.of("sys"), "delete from t_privacy_scheme_desen where fdense_table_name = ?" + String.format(fieldsStr, "fdense_field_name"), params);
                DB.execute(DBRoute.of("sys"), "delete from t_privacy_scheme_encrypt where fencrypt_table_name = ?" + String.format(fieldsStr, "fencrypt_field_name"), params);
                DB.execute(DBRoute.of("sys"), "delete from t_privacy_data_tag_fields where ftable_name = ?" + String.format(fieldsStr, "ffield_name"), params);
            }
            logger.info("TaxPrivacyUpgradeService end");
        }catch (Exception e){
            logger.error("TaxPrivacyUpgradeService error,",e);
            txHandle.markRollback();
            // Wraps the cause so callers get a business exception after the rollback has been
            // marked.
            throw new KDBizException(e, new ErrorCode("", "Exception was occured when upgrading tax file of 2022-11-28"));
        }finally {
            txHandle.close();
        }
    }
}
