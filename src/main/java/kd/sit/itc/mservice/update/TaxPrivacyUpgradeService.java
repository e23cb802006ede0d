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

    /**
     * Removes privacy desensitization, encryption and tag settings on t_itc_taxperson and
     * t_itc_bankcard for fields that are no longer reported as encrypted.
     */
    public static void upgradeData(){
        // 获取当前加密字段
        Map<String,Set<String>> encryptMap = Maps.newHashMapWithExpectedSize(2);
        String[] entitys = {"t_itc_taxperson","t_itc_bankcard"};
        for (String entity : entitys) {
            Set<String> fields = encryptMap.computeIfAbsent(entity,k->new HashSet<>());
            fields.addAll(PrivacyCenterUtils.getEncryptFields(entity));
        }
        // 表名 -> 加密字段列表
        List<Object[]> encryptList = Lists.newArrayListWithExpectedSize(encryptMap.size());
        for (Map.Entry<String, Set<String>> encrypt : encryptMap.entrySet()) {
            String entity = encrypt.getKey();
            Set<String> fields = encrypt.getValue();
            StringBuilder fieldsStr = new StringBuilder();
            for(String field : fields){
                // The fields are joined as 'a','b'. This whole string is bound as one parameter,
                // so the not in (?) clause compares against that single string value, not against
                // a list of fields.
                fieldsStr.append('\'').append(field.trim()).append('\'').append(',');
            }
            // When a table has no encrypted fields, an empty string is bound.
            encryptList.add(new Object[]{entity,StringUtils.isEmpty(fieldsStr)?"":fieldsStr.substring(0,fieldsStr.length()-1)});
        }
        // The three deletes run in a new transaction. On any failure they are rolled back and the
        // error is rethrown as KDBizException.
        TXHandle txHandle = TX.requiresNew();
        try{
            DB.executeBatch(DBRoute.of("sys"), "delete from t_privacy_scheme_desen where fdense_table_name = ? and fdense_field_name not in (?)",encryptList);
            DB.executeBatch(DBRoute.of("sys"), "delete from t_privacy_scheme_encrypt where fencrypt_table_name = ? and fencrypt_field_name not in (?)",encryptList);
            DB.executeBatch(DBRoute.of("sys"), "delete from t_privacy_data_tag_fields where ftable_name = ? and ffield_name not in (?)",encryptList);
            logger.info("TaxPrivacyUpgradeService end");
        }catch (Exception e){
            logger.error("TaxPrivacyUpgradeService error,",e);
            txHandle.markRollback();
            throw new KDBizException(e, new ErrorCode("", "Exception was occured when upgrading tax file of 2022-11-28"), new Object[0]);
        }finally {
            txHandle.close();
        }
    }
}
