/*
 * Upgrade step on the "fa" route that makes sure four real-card change items (assetname, unit,
 * assetamount, supplier) exist, maps them to lease items, gives them change types, and back-fills
 * the change-item rows of existing change bills. afterExecuteSqlWithResult drives the work inside
 * one new transaction. addAssetChangeItem finds or inserts the items and returns a number-to-id
 * map, which addChangeItemMapping and addChangeType then read, and processChangeBillChgItem runs
 * last. Most inserts use fixed ids and follow a delete of the same ids, so a rerun replaces those
 * rows instead of colliding with them. Each step writes a log line and success to the shared
 * UpgradeResult.
 */
package kd.fi.fa.upgradeservice;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * Runs after the upgrade SQL. Only afterExecuteSqlWithResult is overridden, and every other method
 * is a private helper called from it in a set order.
 */
public class FaAssetChangeBillItemUpgradeService implements IUpgradeService {

    /**
     * Route shared by every query and statement in this class, so all reads and writes go to the
     * same "fa" database.
     */
    private static DBRoute fa = DBRoute.of("fa");

    /**
     * The version, step and route arguments are not read, so every call does the same work. Order
     * matters: steps 2 and 3 need the ids returned by step 1, and step 4 reads the change types
     * and entries that step 3 may have just written.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String oldVersion, String curVersion, String steporder, String dbroute) {
        UpgradeResult result = new UpgradeResult();
        // All four steps run under this one handle, so a rollback marked on failure also covers
        // the writes of steps that finished before the failing one.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // 1. 新增资产变动项目 assetName/unit/assetAmount/supplier
                Map<String, Long> changeItemMap = addAssetChangeItem(result);

                // 2. 新增映射
                addChangeItemMapping(changeItemMap, result);

                // 3. 新增变更类型
                addChangeType(changeItemMap, result);

                // 4. 处理变更单变更项目
                processChangeBillChgItem(result);
            } catch (Exception ex) {
                // Any exception from a step lands here with its message copied to the error info
                // and log, and the later steps are not run.
                result.setSuccess(false);
                result.setErrorInfo(ex.getMessage());
                result.setLog(ex.getMessage());
                // 回滚事务
                handle.markRollback();
            }
        }
        // On success the result carries the success flag set by the steps and whatever log the
        // last step wrote.
        return result;
    }

    /**
     * Runs the three change-type checks in turn. Each one is independent and reads its own ids
     * from changeItemMap.
     */
    private void addChangeType(Map<String, Long> changeItemMap, UpgradeResult result) {
        // 资产名称
        assetNameChangeType(changeItemMap);
        // 供应商
        supplierChangeType(changeItemMap);
        // 计量单位 资产数量
        unitAndAssetAmountChangeType(changeItemMap);
        result.setLog("t_fa_changetype add success!");
        result.setSuccess(true);
    }

    /**
     * Reuses or creates the change type whose single entry is the asset-name item. The query
     * returns the id of every type that has that item in any entry, possibly once per matching
     * entry, which is why a Set is used. The full objects are then loaded to count entries. A type
     * with exactly one entry qualifies because that entry must be the asset-name item. For
     * example, a type with entries assetname and unit has two entries and is passed over.
     */
    private void assetNameChangeType(Map<String, Long> changeItemMap) {
        Long assetNameItemId = changeItemMap.get("assetname");
        String changeItem = Fa.dot("changetypeentry", "changeitem");
        DynamicObjectCollection changeTypeCollection = QueryServiceHelper.query("fa_change_type", "id", new QFilter[]{new QFilter(changeItem, "=", assetNameItemId)});
        Boolean needAdd = true;
        // Read only in the else branch, where the loop has already replaced it with the found
        // type's id.
        Object updateChangeTypeId = 0;
        if (!changeTypeCollection.isEmpty()) {
            Set<Long> ids = changeTypeCollection.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            Map<Object, DynamicObject> changeTypeLoadMap = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "fa_change_type");
            // Stops at the first qualifying type in the loaded map's iteration order, so when
            // there are several candidates only one is flagged.
            for (Map.Entry<Object, DynamicObject> changeTypeLoad : changeTypeLoadMap.entrySet()) {
                DynamicObject changeType = changeTypeLoad.getValue();
                DynamicObjectCollection changeTypeEntry = changeType.getDynamicObjectCollection("changetypeentry");
                if (changeTypeEntry.size() == 1) {
                    needAdd = false;
                    updateChangeTypeId = changeTypeLoad.getKey();
                    break;
                }
            }
        }
        // With no qualifying type, a header row, one entry row (seq 1) and zh_CN and zh_TW name
        // rows are written under fixed ids. Each insert follows a delete of the same id, so a row
        // left from an earlier run is replaced rather than duplicated.
        if (needAdd) {
            String deleteSql = "DELETE FROM t_fa_changetype WHERE FID = 1292598444866831360";
            String insertSql = ResManager.loadKDString("INSERT INTO t_fa_changetype(FID,FCREATETIME,FEFTSCOPE,FMODIFIERID,FENABLE,FMODIFYTIME,FMASTERID,FSTATUS,FCREATORID,FNUMBER,FISSYSTEM,FNAME) VALUES (1292598444866831360,{ts'2018-08-08  18:08:08'},',A,',1,'1',{ts'2018-08-08  18:08:08'},1292598444866831360,'C',1,'020','1','资产名称变更')", "FaAssetChangeBillItemUpgradeService_0", "fi-fa-upgradeservice");
            DB.execute(fa, deleteSql);
            DB.execute(fa, insertSql);

            String deleteEntrySql = "DELETE FROM t_fa_changetype_entry WHERE FENTRYID = 1292598444883608576";
            String insertEntrySql = "INSERT INTO t_fa_changetype_entry(FID,FCHANGEITEMID,FENTRYID,FSEQ) VALUES (1292598444866831360," + assetNameItemId + ",1292598444883608576,1)";
            DB.execute(fa, deleteEntrySql);
            DB.execute(fa, insertEntrySql);

            String deleteCNSql = "DELETE FROM t_fa_changetype_l WHERE FPKID = '20RPFR4Q464I'";
            String name1 = ResManager.loadKDString("资产名称变更", "FaAssetChangeBillItemUpgradeService_1", "fi-fa-upgradeservice");
            // The localized name is placed into the SQL as a quoted literal. The zh_TW row below
            // is built the same way.
            String insertCNSql = "INSERT INTO t_fa_changetype_l(FID,FPKID,FLOCALEID,FNAME) VALUES (1292598444866831360,'20RPFR4Q464I','zh_CN','" + name1 + "')";
            DB.execute(fa, deleteCNSql);
            DB.execute(fa, insertCNSql);

            String deleteTWSql = "DELETE FROM t_fa_changetype_l WHERE FPKID = '20RPFR4Q464J'";
            String name2 = ResManager.loadKDString("資產名稱變更", "FaAssetChangeBillItemUpgradeService_2", "fi-fa-upgradeservice");
            String insertTWSql = "INSERT INTO t_fa_changetype_l(FID,FPKID,FLOCALEID,FNAME) VALUES (1292598444866831360,'20RPFR4Q464J','zh_TW','" + name2 + "')";
            DB.execute(fa, deleteTWSql);
            DB.execute(fa, insertTWSql);
        } else {
            // An existing matching type is kept as it is and only flagged as system (fissystem
            // '1').
            String updateSql = "update t_fa_changetype set fissystem = '1' where fid =" + updateChangeTypeId;
            DB.execute(fa, updateSql);
        }
    }

    /**
     * Same find-or-create logic as assetNameChangeType, applied to the supplier item. The query
     * also selects the entry's change item, but only the ids are used.
     */
    private void supplierChangeType(Map<String, Long> changeItemMap) {
        Long supplierItemId = changeItemMap.get("supplier");
        String changeItem = Fa.dot("changetypeentry", "changeitem");
        DynamicObjectCollection changeTypeCollection = QueryServiceHelper.query("fa_change_type", Fa.comma("id", changeItem), new QFilter[]{new QFilter(changeItem, "=", supplierItemId)});
        Boolean needAdd = true;
        Object updateChangeTypeId = 0;
        if (!changeTypeCollection.isEmpty()) {
            Set<Long> ids = changeTypeCollection.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            Map<Object, DynamicObject> changeTypeLoadMap = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "fa_change_type");
            for (Map.Entry<Object, DynamicObject> changeTypeLoad : changeTypeLoadMap.entrySet()) {
                DynamicObject changeType = changeTypeLoad.getValue();
                DynamicObjectCollection changeTypeEntry = changeType.getDynamicObjectCollection("changetypeentry");
                if (changeTypeEntry.size() == 1) {
                    needAdd = false;
                    updateChangeTypeId = changeTypeLoad.getKey();
                    break;
                }
            }
        }
        // These fixed ids differ from the asset-name set, so the two change types never overwrite
        // each other's rows.
        if (needAdd) {
            String deleteSql = "DELETE FROM t_fa_changetype WHERE FID = 1292599011827637248";
            String insertSql = ResManager.loadKDString("INSERT INTO t_fa_changetype(FID,FCREATETIME,FEFTSCOPE,FMODIFIERID,FENABLE,FMODIFYTIME,FMASTERID,FSTATUS,FCREATORID,FNUMBER,FISSYSTEM,FNAME) VALUES (1292599011827637248,{ts'2018-08-08  18:08:08'},',A,',1,'1',{ts'2018-08-08  18:08:08'},1292599011827637248,'C',1,'021','1','供应商变更')", "FaAssetChangeBillItemUpgradeService_3", "fi-fa-upgradeservice");
            DB.execute(fa, deleteSql);
            DB.execute(fa, insertSql);

            String deleteEntrySql = "DELETE FROM t_fa_changetype_entry WHERE FENTRYID = 1292599011836025856";
            String insertEntrySql = "INSERT INTO t_fa_changetype_entry(FID,FCHANGEITEMID,FENTRYID,FSEQ) VALUES (1292599011827637248," + supplierItemId + ",1292599011836025856,1)";
            DB.execute(fa, deleteEntrySql);
            DB.execute(fa, insertEntrySql);

            String name1 = ResManager.loadKDString("供应商变更", "FaAssetChangeBillItemUpgradeService_4", "fi-fa-upgradeservice");
            String deleteCNSql = "DELETE FROM t_fa_changetype_l WHERE FPKID = '20RPJW9J1AYS'";
            String insertCNSql = "INSERT INTO t_fa_changetype_l(FID,FPKID,FLOCALEID,FNAME) VALUES (1292599011827637248,'20RPJW9J1AYS','zh_CN','" + name1 + "')";
            DB.execute(fa, deleteCNSql);
            DB.execute(fa, insertCNSql);

            String name2 = ResManager.loadKDString("供應商變更", "FaAssetChangeBillItemUpgradeService_5", "fi-fa-upgradeservice");
            String deleteTWSql = "DELETE FROM t_fa_changetype_l WHERE FPKID = '20RPJW9J1AYT'";
            String insertTWSql = "INSERT INTO t_fa_changetype_l(FID,FPKID,FLOCALEID,FNAME) VALUES (1292599011827637248,'20RPJW9J1AYT','zh_TW','" + name2 + "')";
            DB.execute(fa, deleteTWSql);
            DB.execute(fa, insertTWSql);
        } else {
            String updateSql = "update t_fa_changetype set fissystem = '1' where fid =" + updateChangeTypeId;
            DB.execute(fa, updateSql);
        }
    }

    /**
     * Handles a change type made of both the unit and asset-amount items. The "in" filter returns
     * types with either item, so a candidate must have exactly two entries whose change-item ids
     * include both. For example, a type with entries unit and supplier, or one with only unit, is
     * skipped.
     */
    private void unitAndAssetAmountChangeType(Map<String, Long> changeItemMap) {
        Long unitItemId = changeItemMap.get("unit");
        Long assetAmountItemId = changeItemMap.get("assetamount");
        String changeItem = Fa.dot("changetypeentry", "changeitem");
        DynamicObjectCollection changeTypeCollection = QueryServiceHelper.query("fa_change_type", "id", new QFilter[]{new QFilter(changeItem, "in", new Object[]{unitItemId, assetAmountItemId})});
        Boolean needAdd = true;
        Object updateChangeTypeId = 0;
        if (!changeTypeCollection.isEmpty()) {
            Set<Long> ids = changeTypeCollection.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            Map<Object, DynamicObject> changeTypeLoadMap = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "fa_change_type");
            for (Map.Entry<Object, DynamicObject> changeTypeLoad : changeTypeLoadMap.entrySet()) {
                DynamicObject changeType = changeTypeLoad.getValue();
                DynamicObjectCollection changeTypeEntry = changeType.getDynamicObjectCollection("changetypeentry");
                if (changeTypeEntry.size() == 2) {
                    // changeitem is read as a referenced object, and its id is compared with the
                    // map values.
                    Set<Long> changeItemIds = changeTypeEntry.stream().map(v -> v.getDynamicObject("changeitem").getLong("id")).collect(Collectors.toSet());
                    if (changeItemIds.contains(unitItemId) && changeItemIds.contains(assetAmountItemId)) {
                        needAdd = false;
                        updateChangeTypeId = changeTypeLoad.getKey();
                        break;
                    }
                }
            }
        }
        if (needAdd) {
            String deleteSql = "DELETE FROM t_fa_changetype WHERE FID = 1292620812477595648";
            String insertSql = ResManager.loadKDString("INSERT INTO t_fa_changetype(FID,FCREATETIME,FEFTSCOPE,FMODIFIERID,FENABLE,FMODIFYTIME,FMASTERID,FSTATUS,FCREATORID,FNUMBER,FISSYSTEM,FNAME) VALUES (1292620812477595648,{ts'2018-08-08  18:08:08'},',A,',1,'1',{ts'2018-08-08  18:08:08'},1292620812477595648,'C',1,'022','1','计量单位变更')", "FaAssetChangeBillItemUpgradeService_6", "fi-fa-upgradeservice");
            DB.execute(fa, deleteSql);
            DB.execute(fa, insertSql);

            // The new type gets two entries under fixed entry ids: asset amount at seq 1 and unit
            // at seq 2.
            String deleteEntrySql1 = "DELETE FROM t_fa_changetype_entry WHERE FENTRYID = 1292620813031243776";
            String insertEntrySql1 = "INSERT INTO t_fa_changetype_entry(FID,FCHANGEITEMID,FENTRYID,FSEQ) VALUES (1292620812477595648," + assetAmountItemId + ",1292620813031243776,1)";
            DB.execute(fa, deleteEntrySql1);
            DB.execute(fa, insertEntrySql1);

            String deleteEntrySql2 = "DELETE FROM t_fa_changetype_entry WHERE FENTRYID = 1292620813031243777";
            String insertEntrySql2 = "INSERT INTO t_fa_changetype_entry(FID,FCHANGEITEMID,FENTRYID,FSEQ) VALUES (1292620812477595648," + unitItemId + ",1292620813031243777,2)";
            DB.execute(fa, deleteEntrySql2);
            DB.execute(fa, insertEntrySql2);

            String deleteCNSql = "DELETE FROM t_fa_changetype_l WHERE FPKID = '20RTMR//LFSL'";
            String insertCNSql = "INSERT INTO t_fa_changetype_l(FID,FPKID,FLOCALEID,FNAME) VALUES (1292620812477595648,'20RTMR//LFSL','zh_CN','" + ResManager.loadKDString("计量单位变更", "FaAssetChangeBillItemUpgradeService_7", "fi-fa-upgradeservice") + "')";
            DB.execute(fa, deleteCNSql);
            DB.execute(fa, insertCNSql);

            String deleteTWSql = "DELETE FROM t_fa_changetype_l WHERE FPKID = '20RTMR//LFSM'";
            String insertTWSql = "INSERT INTO t_fa_changetype_l(FID,FPKID,FLOCALEID,FNAME) VALUES (1292620812477595648,'20RTMR//LFSM','zh_TW','" + ResManager.loadKDString("計量單位變更", "FaAssetChangeBillItemUpgradeService_8", "fi-fa-upgradeservice") + "')";
            DB.execute(fa, deleteTWSql);
            DB.execute(fa, insertTWSql);
        } else {
            String updateSql = "update t_fa_changetype set fissystem = '1' where fid =" + updateChangeTypeId;
            DB.execute(fa, updateSql);
        }
    }

    /**
     * Ties each card change item to a lease-side item id given as a constant, writing one
     * t_fa_change_mapping row per item.
     */
    private void addChangeItemMapping(Map<String, Long> changeItemMap, UpgradeResult result) {
        // 供应商
        Long supplierItemId = changeItemMap.get("supplier");
        // All four mapping ids are deleted in one statement before any insert, so reruns replace
        // these preset mappings. Other mapping rows are left alone.
        String delete = "DELETE FROM t_fa_change_mapping WHERE FID in (1274609991038346240, 1274610595227837440, 1274501902389925888, 1274611230505509888)";
        DB.execute(fa, delete);
        // FCARDITEMID comes from changeItemMap. It is the existing item's id when one was found,
        // which need not be the fixed id that addChangeItem would use.
        String supplierSql = "INSERT INTO t_fa_change_mapping(FID,FCREATETIME,FMODIFIERID,FENABLE,FLEASEITEMID,FMODIFYTIME,FPRESET,FMASTERID,FSTATUS,FCREATORID,FCARDITEMID) VALUES (1274609991038346240,{ts'2018-08-08  18:08:08'},1,'1',1272535191096833024,{ts'2018-08-08  18:08:08'},'1',1274609991038346240,'C',1," + supplierItemId + ")";
        DB.execute(fa, supplierSql);

        // 资产数量
        Long assetAmountId = changeItemMap.get("assetamount");
        String assetAmountSql = "INSERT INTO t_fa_change_mapping(FID,FCREATETIME,FMODIFIERID,FENABLE,FLEASEITEMID,FMODIFYTIME,FPRESET,FMASTERID,FSTATUS,FCREATORID,FCARDITEMID) VALUES (1274610595227837440,{ts'2018-08-08  18:08:08'},1,'1',1272535515031319552,{ts'2018-08-08  18:08:08'},'1',1274610595227837440,'C',1," + assetAmountId + ")";
        DB.execute(fa, assetAmountSql);

        // 资产名称
        Long assetNameId = changeItemMap.get("assetname");
        String assetNameSql = "INSERT INTO t_fa_change_mapping(FID,FCREATETIME,FMODIFIERID,FENABLE,FLEASEITEMID,FMODIFYTIME,FPRESET,FMASTERID,FSTATUS,FCREATORID,FCARDITEMID) VALUES (1274501902389925888,{ts'2018-08-08  18:08:08'},1,'1',1271703849987533824,{ts'2018-08-08  18:08:08'},'1',1274501902389925888,'C',1," + assetNameId + ")";
        DB.execute(fa, assetNameSql);

        // 计量单位
        Long unitId = changeItemMap.get("unit");
        String unitSql = "INSERT INTO t_fa_change_mapping(FID,FCREATETIME,FMODIFIERID,FENABLE,FLEASEITEMID,FMODIFYTIME,FPRESET,FMASTERID,FSTATUS,FCREATORID,FCARDITEMID) VALUES (1274611230505509888,{ts'2018-08-08  18:08:08'},1,'1',1272535733713885184,{ts'2018-08-08  18:08:08'},'1',1274611230505509888,'C',1," + unitId + ")";
        DB.execute(fa, unitSql);
        result.setLog("t_fa_change_mapping add success!");
        result.setSuccess(true);
    }

    /**
     * Back-fills change-item rows for change bills that have a change type but no change-item rows
     * yet, copying one row per entry of the bill's type.
     */
    private void processChangeBillChgItem(UpgradeResult result) {
        // 1. 查询变更类型已设置变更项目、但变更单尚无变更项目的数据
        StringBuilder sql = new StringBuilder("select a.fid, c.fchangeitemid");

        // The inner joins yield one row per bill and type entry. For example, a bill whose type is
        // the unit and asset-amount type gives two rows. Bills with fnewchangetype 0, or whose
        // type has no entries, produce nothing. A bill with any existing change-item row is
        // skipped entirely, so a rerun adds nothing for bills already filled.
        sql.append(" from t_fa_changebill A")
        .append(" inner join t_fa_changetype B on A.fnewchangetype = B.FID")
        .append(" inner join t_fa_changetype_entry c on c.fid = b.fid")
                .append(" where A.fnewchangetype > 0")
        .append(" and not exists (select 1 from t_fa_changebill_chgitem d where d.fid = a.fid)");

        // All rows are read into a list before any insert, so the not-exists check reflects the
        // table as it was before this method writes to it.
        List<Long[]> queryResult = DB.query(fa, sql.toString(), rs -> {
            List<Long[]> resultList = new ArrayList<>(10);
            while (rs.next()) {
                Long[] row = new Long[2];
                row[0] = rs.getLong("fid");
                row[1] = rs.getLong("fchangeitemid");
                resultList.add(row);
            }
            return resultList;
        });

        // 2. 处理
        int size = queryResult.size();
        if (size > 0) {
            String insertSql = "INSERT INTO t_fa_changebill_chgitem(FPKID,FID,fbasedataid) VALUES (?,?,?)";
            List<Object[]> params = new ArrayList<>(size);
            // One new primary key is reserved per row and taken in order as the rows are walked.
            long[] pks = DB.genLongIds("t_fa_changebill_chgitem", size);
            int index = 0;
            for (Long[] data : queryResult) {
                Object[] param = new Object[3];
                param[0] = pks[index++];
                param[1] = data[0];
                param[2] = data[1];
                params.add(param);
            }

            // All inserts go in one batch. The log reports the length of the returned array, that
            // is, one count per parameter row.
            int[] executeBatch = DB.executeBatch(fa, insertSql, params);
            result.setLog("fa_changebill_chgitem update success count" + executeBatch.length);
        } else {
            result.setLog("fa_changebill_chgitem do not need update");
        }
        // Success is set whether or not any row was inserted.
        result.setSuccess(true);
    }

    /**
     * Builds the number-to-id map for the four real-card items, limiting the query to topic
     * fa_card_real. Every number in numberSet ends up in the map. A found row's id is used and
     * that row is marked preset, while a missing item is inserted by addChangeItem.
     * processHistoryItem runs once the four items are settled.
     */
    private Map<String, Long> addAssetChangeItem(UpgradeResult result) {
        Set<String> numberSet = new HashSet<>(8);
        numberSet.add("assetname");
        numberSet.add("unit");
        numberSet.add("assetamount");
        numberSet.add("supplier");

        QFilter[] filter = new QFilter[]{
            new QFilter("topic", "=", "fa_card_real"),
            new QFilter("number", "in", new Object[]{"assetname", "unit", "assetamount", "supplier"})
        };
        DynamicObjectCollection changeItemCollection = QueryServiceHelper.query("fa_change_item", Fa.comma("id", "number"), filter);

        Map<String, Long> existingChangeItemMap = new HashMap<>(8);
        // If the query returns two rows with the same number, the one read later replaces the
        // earlier.
        for (DynamicObject changeItem : changeItemCollection) {
            existingChangeItemMap.put(changeItem.getString("number"), changeItem.getLong("id"));
        }

        Map<String, Long> changeItemMap = new HashMap<>(8);
        for (String number : numberSet) {
            Long id = existingChangeItemMap.get(number);
            if (id != null) {
                changeItemMap.put(number, id);
                // update
                updateChangeItem(id);
            } else {
                // addChangeItem puts the new id into changeItemMap itself.
                addChangeItem(number, changeItemMap);
            }
        }
        processHistoryItem();
        result.setLog("fa_change_item add or update success!");
        result.setSuccess(true);
        return changeItemMap;
    }

    /**
     * Inserts one change item under a fixed id, plus zh_CN and zh_TW name rows with the same fid.
     * The final else covers supplier, the only other value in numberSet. No delete precedes these
     * inserts. This is reached only when addAssetChangeItem found no item with that number.
     */
    private void addChangeItem(String number, Map<String, Long> changeItemMap) {
        if ("assetname".equals(number)) {
            String executeSql = ResManager.loadKDString("INSERT INTO t_fa_change_item(FID,FMASTERID,FSTATUS,FNUMBER,FISGENVOUCHER,FNAME,FTOPIC,FCREATETIME,FBACKFIELD,FMODIFIERID,FENABLE,FMODIFYTIME,FPRESET,FISCHANGE,FCREATORID) VALUES (1274498257128569856,1274498257128569856,'C','assetname','0','资产名称','fa_card_real',{ts'2018-08-08  18:08:08'},' ',1,'1',{ts'2018-08-08  18:08:08'},'1','0',1)", "FaAssetChangeBillItemUpgradeService_9", "fi-fa-upgradeservice");
            // The map entry is set before the insert runs. If the insert throws, the exception
            // reaches afterExecuteSqlWithResult, and the whole transaction is marked for rollback.
            changeItemMap.put(number, 1274498257128569856L);
            DB.execute(fa, executeSql);
            String name1 = ResManager.loadKDString("资产名称", "FaAssetChangeBillItemUpgradeService_10", "fi-fa-upgradeservice");
            String name2 = ResManager.loadKDString("資產名稱", "FaAssetChangeBillItemUpgradeService_11", "fi-fa-upgradeservice");
            DB.execute(fa, "INSERT INTO t_fa_change_item_L(FID,FPKID,FLOCALEID,FNAME) VALUES (1274498257128569856,'2+J+I+JWIMI9','zh_CN','" + name1 + "')");
            DB.execute(fa, "INSERT INTO t_fa_change_item_L(FID,FPKID,FLOCALEID,FNAME) VALUES (1274498257128569856,'2+J+I+JWIMI8','zh_TW','" + name2 + "')");
        } else if ("unit".equals(number)) {
            String executeSql = ResManager.loadKDString("INSERT INTO t_fa_change_item(FID,FMASTERID,FSTATUS,FNUMBER,FISGENVOUCHER,FNAME,FTOPIC,FCREATETIME,FBACKFIELD,FMODIFIERID,FENABLE,FMODIFYTIME,FPRESET,FISCHANGE,FCREATORID) VALUES (1221815374228588544,1221815374228588544,'C','unit','0','计量单位','fa_card_real',{ts'2018-08-08  18:08:08'},' ',1,'1',{ts'2018-08-08  18:08:08'},'1','0',1)", "FaAssetChangeBillItemUpgradeService_12", "fi-fa-upgradeservice");
            changeItemMap.put(number, 1221815374228588544L);
            DB.execute(fa, executeSql);
            String name1 = ResManager.loadKDString("计量单位", "FaAssetChangeBillItemUpgradeService_13", "fi-fa-upgradeservice");
            String name2 = ResManager.loadKDString("計量單位", "FaAssetChangeBillItemUpgradeService_14", "fi-fa-upgradeservice");
            DB.execute(fa, "INSERT INTO t_fa_change_item_L(FID,FPKID,FLOCALEID,FNAME) VALUES (1221815374228588544,'1U1KYQ4O8EJL','zh_CN','" + name1 + "')");
            DB.execute(fa, "INSERT INTO t_fa_change_item_L(FID,FPKID,FLOCALEID,FNAME) VALUES (1221815374228588544,'1U1KYQ4O8EJM','zh_TW','" + name2 + "')");
        } else if ("assetamount".equals(number)) {
            String executeSql = ResManager.loadKDString("INSERT INTO t_fa_change_item(FID,FMASTERID,FSTATUS,FNUMBER,FISGENVOUCHER,FNAME,FTOPIC,FCREATETIME,FBACKFIELD,FMODIFIERID,FENABLE,FMODIFYTIME,FPRESET,FISCHANGE,FCREATORID) VALUES (1272537949975730176,1272537949975730176,'C','assetamount','0','资产数量','fa_card_real',{ts'2018-08-08  18:08:08'},' ',1,'1',{ts'2018-08-08  18:08:08'},'1','0',1)", "FaAssetChangeBillItemUpgradeService_15", "fi-fa-upgradeservice");
            changeItemMap.put(number, 1272537949975730176L);
            DB.execute(fa, executeSql);
            String name1 = ResManager.loadKDString("资产数量", "FaAssetChangeBillItemUpgradeService_16", "fi-fa-upgradeservice");
            String name2 = ResManager.loadKDString("資產數量", "FaAssetChangeBillItemUpgradeService_17", "fi-fa-upgradeservice");
            DB.execute(fa, "INSERT INTO t_fa_change_item_L(FID,FPKID,FLOCALEID,FNAME) VALUES (1272537949975730176,'2+=L89=DVNL1','zh_CN','" + name1 + "')");
            DB.execute(fa, "INSERT INTO t_fa_change_item_L(FID,FPKID,FLOCALEID,FNAME) VALUES (1272537949975730176,'2+=L89=DVNL2','zh_TW','" + name2 + "')");
        } else {
            String executeSql = ResManager.loadKDString("INSERT INTO t_fa_change_item(FID,FMASTERID,FSTATUS,FNUMBER,FISGENVOUCHER,FNAME,FTOPIC,FCREATETIME,FBACKFIELD,FMODIFIERID,FENABLE,FMODIFYTIME,FPRESET,FISCHANGE,FCREATORID) VALUES (1272538092808497152,1272538092808497152,'C','supplier','0','供应商','fa_card_real',{ts'2018-08-08  18:08:08'},' ',1,'1',{ts'2018-08-08  18:08:08'},'1','0',1)", "FaAssetChangeBillItemUpgradeService_18", "fi-fa-upgradeservice");
            changeItemMap.put(number, 1272538092808497152L);
            DB.execute(fa, executeSql);
            String name1 = ResManager.loadKDString("供应商", "FaAssetChangeBillItemUpgradeService_19", "fi-fa-upgradeservice");
            String name2 = ResManager.loadKDString("供應商", "FaAssetChangeBillItemUpgradeService_20", "fi-fa-upgradeservice");
            DB.execute(fa, "INSERT INTO t_fa_change_item_L(FID,FPKID,FLOCALEID,FNAME) VALUES (1272538092808497152,'2+=L9=WHA8/8','zh_CN','" + name1 + "')");
            DB.execute(fa, "INSERT INTO t_fa_change_item_L(FID,FPKID,FLOCALEID,FNAME) VALUES (1272538092808497152,'2+=L9=WHA8/9','zh_TW','" + name2 + "')");
        }
    }

    // 将实物卡片和财务卡片上指定的历史变更项目 fpreset 更新为1，已是预置的保持不变
    private void processHistoryItem() {
        // First pass: six real-card items selected by number under topic fa_card_real.
        StringBuilder sql = new StringBuilder("select fid,fpreset,fnumber,ftopic from t_fa_change_item");
        sql.append(" where ftopic = 'fa_card_real'").append(" and fnumber in ('assetcat', 'headusedept', 'headuseperson', 'realaccountdate', 'storeplace', 'usestatus')");
        // Each row becomes an array of id, number and fpreset. fpreset is read with getBoolean, so
        // a stored '1' is taken as true under standard JDBC conversion.
        List<Object[]> realChangeItemCollection = DB.query(fa, sql.toString(), new ResultSetHandler<List<Object[]>>() {
            @Override
            public List<Object[]> handle(ResultSet rs) throws Exception {
                List<Object[]> result = new ArrayList<>(16);
                while (rs.next()) {
                    Object[] param = new Object[3];
                    param[0] = rs.getLong("fid");
                    param[1] = rs.getString("fnumber");
                    param[2] = rs.getBoolean("fpreset");
                    result.add(param);
                }
                return result;
            }
        });

        // Rows already preset are skipped, and the remaining ids are updated in one statement with
        // an IN list. No statement runs when none remain.
        if (realChangeItemCollection != null && realChangeItemCollection.size() > 0) {
            Map<String, Long> realCardUpdateMap = new HashMap<>(realChangeItemCollection.size());
            for (Object[] item : realChangeItemCollection) {
                boolean preset = (Boolean)item[2];
                if (preset) {
                    continue;
                }
                String number = (String)item[1];
                long id = (Long)item[0];
                realCardUpdateMap.put(number, id);
            }
            if (realCardUpdateMap.size() > 0) {
                List<Object> ids = new ArrayList<>(realCardUpdateMap.values());
                SqlBuilder updateSql = new SqlBuilder();
                updateSql.append("update t_fa_change_item set fpreset = '1' where ");
                updateSql.appendIn("fid", ids);
                DB.execute(fa, updateSql);
            }
        }

        // Second pass, repeating the same steps for four financial-card items under topic
        // fa_card_fin.
        sql = new StringBuilder("select fid,fpreset,fnumber,ftopic from t_fa_change_item");
        sql.append(" where ftopic = 'fa_card_fin'").append(" and fnumber in ('depremethod', 'originalval', 'preresidualval', 'preusingamount')");
        List<Object[]> finChangeItemCollection = DB.query(fa, sql.toString(), new ResultSetHandler<List<Object[]>>() {
            @Override
            public List<Object[]> handle(ResultSet rs) throws Exception {
                List<Object[]> result = new ArrayList<>(16);
                while (rs.next()) {
                    Object[] param = new Object[3];
                    param[0] = rs.getLong("fid");
                    param[1] = rs.getString("fnumber");
                    param[2] = rs.getBoolean("fpreset");
                    result.add(param);
                }
                return result;
            }
        });
        if (finChangeItemCollection != null && finChangeItemCollection.size() > 0) {
            Map<String, Long> finCardUpdateMap = new HashMap<>(finChangeItemCollection.size());
            for (Object[] item : finChangeItemCollection) {
                boolean preset = (Boolean)item[2];
                if (preset) {
                    continue;
                }
                String number = (String)item[1];
                long id = (Long)item[0];
                finCardUpdateMap.put(number, id);
            }
            if (finCardUpdateMap.size() > 0) {
                List<Object> ids = new ArrayList<>(finCardUpdateMap.values());
                SqlBuilder updateSql = new SqlBuilder();
                updateSql.append("update t_fa_change_item set fpreset = '1' where ");
                updateSql.appendIn("fid", ids);
                DB.execute(fa, updateSql);
            }
        }
    }

    /**
     * Marks an existing change item as preset. Called for each of the four numbers that
     * addAssetChangeItem finds already stored.
     */
    private void updateChangeItem(Long id) {
        String updateSql = "update t_fa_change_item set fpreset = '1' where fid = " + id;
        DB.execute(fa, updateSql);
    }
}
