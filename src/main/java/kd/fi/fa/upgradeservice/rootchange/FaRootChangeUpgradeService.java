/*
 * After the upgrade SQL runs, moves preset rows over to the current root org whenever its id is
 * not 100000. Most tables are matched by fixed fid lists through updateWithFids, which sets one
 * org column per call. System change modes are matched by their old creating org instead. The
 * returned result is the interface default, unchanged.
 */
package kd.fi.fa.upgradeservice.rootchange;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class FaRootChangeUpgradeService implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The default result is taken before any data moves. Exceptions from upgradeSql are not
        // caught, so they propagate instead of being recorded in this result.
        UpgradeResult upgradeResult = IUpgradeService.super.afterExecuteSqlWithResult(ver, iteration, dbKey, sqlFileName);
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        if (rootOrgId != 100000L) {
            // move preset data from the default root org to the current one
            upgradeSql(100000L, rootOrgId);
        }
        return upgradeResult;
    }

    /**
     * oldRootId is used only for t_fa_changemode. Every other table is matched by fid, whatever
     * org the rows hold now.
     */
    public void upgradeSql(long oldRootId, long newRootId) {
        List<Object> wf_fids = new ArrayList<>(3);
        wf_fids.add(1833421286349481984L);
        wf_fids.add(1752820126488616960L);
        wf_fids.add(1808112622089127936L);
        updateWithFids("wf", "t_wf_model", newRootId, "forgunitid", wf_fids);
        List<Object> fcmChecker_fids = new ArrayList<>(2);
        fcmChecker_fids.add(1822367307184474112L);
        fcmChecker_fids.add(1450095103413615616L);
        updateWithFids("fi", "t_fcm_checkitem", newRootId, "forgid", fcmChecker_fids);
        // updateWithFids sets a single column per statement, so each table needing both the org
        // and creating-org columns gets two calls.
        updateWithFids("fi", "t_fcm_checkitem", newRootId, "fcreateorgid", fcmChecker_fids);
        // The use-org row is matched by fdataid rather than fid, and unlike updateWithFids it runs
        // with no table-existence check.
        DB.execute(DBRoute.of("fi"), "update t_fcm_checkitem_u set fuseorgid = ? where fdataid = ?", new Object[]{newRootId, 1450095103413615616L});
        List<Object> changemodeConf_fids = new ArrayList<>(4);
        changemodeConf_fids.add(981814534228689920L);
        changemodeConf_fids.add(981814857416590336L);
        changemodeConf_fids.add(981815688341648384L);
        changemodeConf_fids.add(981815896572183552L);
        updateWithFids("fi", "t_fa_changemode_conf", newRootId, "forgid", changemodeConf_fids);
        updateWithFids("fi", "t_fa_changemode_conf", newRootId, "fcreateorgid", changemodeConf_fids);
        // system change modes created under the old root org
        String sql = "update t_fa_changemode set fcreateorgid=?,forgid=? where fcreateorgid=? and fissystem=?";
        Object[] changeModeParams = new Object[4];
        changeModeParams[0] = newRootId;
        changeModeParams[1] = newRootId;
        changeModeParams[2] = oldRootId;
        // fissystem is compared with the string "1", which limits the update to system modes.
        changeModeParams[3] = "1";
        DB.execute(DBRoute.of("fa"), sql, changeModeParams);
        List<Object> assetcatIds = new ArrayList<>(6);
        assetcatIds.add(10001L);
        assetcatIds.add(10002L);
        assetcatIds.add(10003L);
        assetcatIds.add(10031L);
        assetcatIds.add(10032L);
        assetcatIds.add(10033L);
        updateWithFids("fa", "t_fa_assetcategory", newRootId, "forgid", assetcatIds);
        updateWithFids("fa", "t_fa_assetcategory", newRootId, "fcreateorgid", assetcatIds);
    }

    private void updateWithFids(String dbKey, String tbName, long newRootId, String updateField, List<Object> fids) {
        // Only table names without "fa_" are checked for existence. Names containing it, such as
        // t_fa_assetcategory, are updated directly.
        if(tbName.contains("fa_") == false && !DB.exitsTable(DBRoute.of(dbKey), tbName)){
            return;
        }
        SqlBuilder sb = new SqlBuilder();
        // Builds "update <table> set <column> =? where fid in (...)", with the new root id and the
        // fids bound as parameters. The three wf fids, for example, give an IN list of three.
        sb.append("update " + tbName + " set " + updateField + " =?", new Object[]{newRootId});
        sb.append("where", new Object[0]);
        sb.appendIn("fid", fids.toArray());
        DB.execute(DBRoute.of(dbKey), sb);
    }


}
