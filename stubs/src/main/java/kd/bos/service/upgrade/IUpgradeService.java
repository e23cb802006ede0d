package kd.bos.service.upgrade;

/**
 * Stand-in for the platform's upgrade step interface: the platform calls the before-method, runs
 * the step's SQL script, then calls the after-method.
 */
public interface IUpgradeService {

    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }
}
