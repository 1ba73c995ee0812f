// Stand-in for the host platform's API: a service the host's upgrade step calls around its SQL script.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }
}
