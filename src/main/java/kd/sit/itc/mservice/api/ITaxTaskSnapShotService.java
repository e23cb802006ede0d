/*
 * Declares one call returning the set of tax item ids held in snapshots.
 */
package kd.sit.itc.mservice.api;

import java.util.Set;

/**
 * 个税任务快照微服务接口
 */
public interface ITaxTaskSnapShotService {

    Set<Long> getAllTaxItemSnapShot();
}
