/*
 * After the upgrade SQL runs, adds four field rows to one import template in
 * t_bas_importtemplateentry, unless that template already has an 'ismanualcode' row. The first
 * anchor entry's sequence is looked up, later rows are shifted by one, and 'ismanualcode' is
 * inserted right after the anchor. A second anchor is then read, later rows are shifted by three,
 * and three fields are inserted under a different parent entry. Any exception turns the result
 * into a failure that carries the stack trace.
 */
package kd.fi.fa.upgradeservice.importtemplate;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.ExceptionUtils;

public class FaSplitBillImportTemplateUpgradeServiceImpl implements IUpgradeService {
    private static final Log log = LogFactory.getLog(FaSplitBillImportTemplateUpgradeServiceImpl.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            // ResultSet::next yields true as soon as one row matches. The guard checks only the
            // 'ismanualcode' row, so once that row exists, later runs change nothing.
            Boolean isExists = DB.query(DBRoute.base, "select fid from t_bas_importtemplateentry where fid = 1711613931254056960 and ffieldkey = 'ismanualcode'", ResultSet::next);
            if (isExists) {
                log.info("SPLIT_BILL_IMPORT_TEMPLATE_UP_DATA_EXISTS");
                return result;
            }
            // Falls back to 0 when the anchor entry has no row, and the next check treats 0 as not
            // found.
            int autoCarryIndex = DB.query(DBRoute.base, "select fseq from t_bas_importtemplateentry where fentryid = 1711609987618441237", resultSet -> {
                if (resultSet.next()) {
                    return resultSet.getInt("fseq");
                }
                return 0;
            });
            // Returns the default result with no rows touched. A stored fseq of 0 would also stop
            // the run here.
            if (autoCarryIndex == 0) {
                return result;
            }
            // This template's rows after the anchor move down one place first, so the insert at
            // anchor + 1 does not collide with an existing sequence. Example: anchor 5 makes 6 into
            // 7, then the new row takes 6.
            DB.execute(DBRoute.base, "update t_bas_importtemplateentry set fseq = fseq + 1 where fid = 1711613931254056960 and fseq > " + autoCarryIndex);
            // One fresh entry id is generated for the single 'ismanualcode' row.
            long[] entryId = DBServiceHelper.genLongIds("t_bas_importtemplateentry", 1);
            String insertSql = "INSERT INTO t_bas_importtemplateentry (FID,FISIMPORT,FISFIELD,FIMPORTPROP,FPARENTENTRYID,FENTRYID,FFIELDKEY,FSEQ,FMUSTINPUT,FDESCRIPTION,FEXPORTPROP) VALUES(1711613931254056960,'1','1',' ',1711609987618441217,?,'ismanualcode',?,'0',' ',' ')";
            DB.execute(DBRoute.base, insertSql, new Object[]{entryId[0], autoCarryIndex + 1});
            // This read comes after the first shift, so it sees any move it caused. Example:
            // anchor one at 5 and this entry at 20 means it now reads 21. The query matches on
            // fentryid alone.
            int assetCatIndex = DB.query(DBRoute.base, "select fseq from t_bas_importtemplateentry where fentryid = 1711609987618441298", resultSet -> {
                if (resultSet.next()) {
                    return resultSet.getInt("fseq");
                }
                return 0;
            });
            // At this point the 'ismanualcode' row has already been written, so this return leaves
            // the template with only that row added.
            if (assetCatIndex == 0) {
                return result;
            }
            // Opens three slots after the anchor in this template; with anchor 20, rows 21 and above
            // move by 3 and the new fields take 21, 22 and 23.
            DB.execute(DBRoute.base, "update t_bas_importtemplateentry set fseq = fseq + 3 where fid = 1711613931254056960 and fseq > " + assetCatIndex);
            // One id is generated per new row, in the same order as the params list below.
            long[] entryIds = DBServiceHelper.genLongIds("t_bas_importtemplateentry", 3);
            insertSql = "INSERT INTO t_bas_importtemplateentry (FID,FISIMPORT,FISFIELD,FIMPORTPROP,FPARENTENTRYID,FENTRYID,FFIELDKEY,FSEQ,FMUSTINPUT,FDESCRIPTION,FEXPORTPROP) VALUES(1711613931254056960,'1','1',' ',1711609987618441263,?,?,?,'0',' ',' ')";
            List<Object[]> params = new ArrayList<>(4);
            params.add(new Object[]{entryIds[0], "aft_cardbillno", assetCatIndex + 1});
            params.add(new Object[]{entryIds[1], "aft_cardnumber", assetCatIndex + 2});
            params.add(new Object[]{entryIds[2], "aft_barcode", assetCatIndex + 3});
            // The three rows share one statement and differ only in entry id, field key and fseq,
            // which run anchor + 1 to anchor + 3.
            DB.executeBatch(DBRoute.base, insertSql, params);
            log.info("SPLIT_BILL_IMPORT_TEMPLATE_UP_SUCCESS");
        } catch (Exception e) {
            // The result is marked failed only here; on every other path it is returned as it was
            // built.
            result.setSuccess(false);
            log.info("SPLIT_BILL_IMPORT_TEMPLATE_UP_ERROR");
            result.setErrorInfo("SPLIT_BILL_IMPORT_TEMPLATE_UP_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }
}
