/*
 * Declares one call taking a list of tax file ids and returning nothing.
 */
package kd.sit.itc.mservice.api;

import java.util.List;

/**
 * 个税档案证件微服务接口
 */
public interface ITaxFileCertService {

    void calTaxFileCertByTaxFileId(List<Long> taxFileIdList);
}
