/*
 * Each upgrade is called through afterExecuteSqlWithResult with four null arguments and judged by
 * the rows it leaves. setUp builds split bill 1 with status C and bill 2 with status D. Each bill
 * has one entry on fin card 901 and real card 801, with details on real cards 802 and 803. The
 * write-back and voucher flag tests also check a marker row in t_fa_billparam, a second run over
 * hand-edited rows, and a rollback. The template tests work on one import template, and the root
 * org tests on preset rows under two root org ids.
 */
package kd.fi.fa.upgradeservice;

import static kd.fi.fa.upgradeservice.TestDb.one;
import static kd.fi.fa.upgradeservice.TestDb.rows;
import static kd.fi.fa.upgradeservice.TestDb.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.upgradeservice.importtemplate.FaSplitBillImportTemplateUpgradeServiceImpl;
import kd.fi.fa.upgradeservice.rootchange.FaRootChangeUpgradeService;

/** The upgrades that work through SQL alone: split bill write-back and voucher flag, import template, root org move. */
class SplitBillAndTemplateUpgradeTest {

    @BeforeEach
    void setUp() throws Exception {
        TestDb.fresh();
        // Entry 11 holds accumulated depreciation 100, split as 30 and 70 over its two details.
        // Entry 21 on bill 2 has a single detail of 10.
        sql("INSERT INTO t_fa_assetsplitbill (fid, fbillstatus, fvoucherflag) VALUES (1, 'C', 'B')",
            "INSERT INTO t_fa_assetsplitbill (fid, fbillstatus, fvoucherflag) VALUES (2, 'D', 'B')",
            "INSERT INTO t_fa_assetsplitentry (fentryid, fid, ffincardid, frealcardid, faccumdepre) VALUES (11, 1, 901, 801, 100)",
            "INSERT INTO t_fa_assetsplitentry (fentryid, fid, ffincardid, frealcardid, faccumdepre) VALUES (21, 2, 901, 801, 100)",
            "INSERT INTO t_fa_assetsplitentry_d (fdetailid, fentryid, fseq, faccumdepre, frealcardid) VALUES (111, 11, 1, 30, 802)",
            "INSERT INTO t_fa_assetsplitentry_d (fdetailid, fentryid, fseq, faccumdepre, frealcardid) VALUES (112, 11, 2, 70, 803)",
            "INSERT INTO t_fa_assetsplitentry_d (fdetailid, fentryid, fseq, faccumdepre, frealcardid) VALUES (211, 21, 1, 10, 803)",
            "INSERT INTO t_fa_card_fin (fid, fdepreuseid, fassetcatid, forg, fcurrencyid, fdepredamount) VALUES (901, 51, 10001, 7, 61, 3)",
            "INSERT INTO t_fa_card_real (fid, fmodel, fsupplierid, fbarcode) VALUES (801, 'M1', 5, 'B801')",
            "INSERT INTO t_fa_card_real (fid, fbarcode) VALUES (802, 'B802')",
            "INSERT INTO t_fa_card_real (fid, fbarcode) VALUES (803, 'B803')");
    }

    private static UpgradeResult writeBack() {
        return new SplitBillDataWriteBackUpgradeService().afterExecuteSqlWithResult(null, null, null, null);
    }

    private static UpgradeResult voucherFlag() {
        return new SplitBillUpdateVoucherFlagUpgradeService().afterExecuteSqlWithResult(null, null, null, null);
    }

    private static final String DETAILS = "SELECT fdetailid, findex, fissourcecard, fmonthaccumdeprechg, fassetcatid, fmodel, fsupplierid, forgid,"
            + " fdepreuseid, fremark, fbarcode FROM t_fa_assetsplitentry_d ORDER BY fdetailid";

    @Test
    void splitBillHistoryIsWrittenBack() {
        UpgradeResult result = writeBack();

        assertTrue(result.isSuccess());
        // Both entries take fdepreuseid 51 from fin card 901 whatever their bill's status. In the
        // details, seq 1 gets 30 − 100 = −70 against entry 11's 100, and seq 2 keeps its own 70.
        // Category, model, supplier, org and depreuse come from cards 901 and 801.
        assertEquals(Arrays.asList("11|51", "21|51"), rows("SELECT fentryid, fdepreuseid FROM t_fa_assetsplitentry ORDER BY fentryid"));
        // seq 1 is the source card and takes the difference to the pre-split value; only status A/B/C bills
        // get the source fields, while every detail gets its real card's barcode
        assertEquals(Arrays.asList("111|1|1|-70.0000000000|10001|M1|5|7|51| |B802",
                "112|2|0|70.0000000000|10001|M1|5|7|51| |B803",
                "211|null|null|null|null|null|null|null|null|null|B803"), rows(DETAILS));
        // The write-back also leaves a t_fa_billparam row with fvalue 'true'.
        assertEquals("true", one("SELECT fvalue FROM t_fa_billparam WHERE fid = 1716861765398084573"));
    }

    @Test
    void voucherFlagIsSetOnStatusCBills() {
        assertTrue(voucherFlag().isSuccess());

        // Only bill 1, with status C, turns from B to A. Bill 2, with status D, keeps B.
        assertEquals(Arrays.asList("1|A", "2|B"), rows("SELECT fid, fvoucherflag FROM t_fa_assetsplitbill ORDER BY fid"));
        assertEquals("true", one("SELECT fvalue FROM t_fa_billparam WHERE fid = 1716861765398171111"));
    }

    @Test
    void aSecondRunChangesNothing() {
        writeBack();
        voucherFlag();
        // The rows are edited after the first runs so that any second write would show. Both
        // second runs only log their finish message and leave the X values and index 9 in place.
        sql("UPDATE t_fa_assetsplitentry_d SET fbarcode = 'X', findex = 9", "UPDATE t_fa_assetsplitbill SET fvoucherflag = 'X'");

        assertEquals("split bill data write finish", writeBack().getLog());
        assertEquals("split bill update voucher flag finish", voucherFlag().getLog());
        assertEquals(Arrays.asList("9|X", "9|X", "9|X"), rows("SELECT findex, fbarcode FROM t_fa_assetsplitentry_d"));
        assertEquals(Arrays.asList("X", "X"), rows("SELECT fvoucherflag FROM t_fa_assetsplitbill"));
    }

    @Test
    void aFailureRollsBackEveryUpdateAndWritesNoMarker() {
        // Without t_fa_billparam_type both upgrades fail, and their updates are undone. Depreuse,
        // index and barcode stay null, the flags stay B, and no marker row exists.
        sql("DROP TABLE t_fa_billparam_type");

        UpgradeResult writeBack = writeBack();
        UpgradeResult voucherFlag = voucherFlag();

        assertFalse(writeBack.isSuccess());
        assertFalse(voucherFlag.isSuccess());
        assertEquals(Arrays.asList("11|null", "21|null"), rows("SELECT fentryid, fdepreuseid FROM t_fa_assetsplitentry ORDER BY fentryid"));
        assertEquals(Arrays.asList("null|null", "null|null", "null|null"), rows("SELECT findex, fbarcode FROM t_fa_assetsplitentry_d"));
        assertEquals(Arrays.asList("B", "B"), rows("SELECT fvoucherflag FROM t_fa_assetsplitbill"));
        assertEquals(0, rows("SELECT fid FROM t_fa_billparam").size());
    }

    private static final String TEMPLATE = "SELECT ffieldkey FROM t_bas_importtemplateentry ORDER BY fseq";

    private static void template(boolean withAutoCarryAnchor) {
        String insert = "INSERT INTO t_bas_importtemplateentry (fid, fentryid, ffieldkey, fseq) VALUES (1711613931254056960, ";
        // Template 1711613931254056960 gets five columns at seq 1, 3, 4, 5 and 6. The autocarry
        // row is added at seq 2 only on request.
        sql(insert + "1, 'billno', 1)", insert + "2, 'org', 3)", insert + "1711609987618441298, 'assetcat', 4)",
            insert + "3, 'assetname', 5)", insert + "4, 'remark', 6)");
        if (withAutoCarryAnchor) {
            sql(insert + "1711609987618441237, 'autocarry', 2)");
        }
    }

    private static UpgradeResult importTemplate() {
        return new FaSplitBillImportTemplateUpgradeServiceImpl().afterExecuteSqlWithResult(null, null, null, null);
    }

    @Test
    void importTemplateGetsTheFourColumnsOnce() {
        template(true);

        assertTrue(importTemplate().isSuccess());
        importTemplate();

        // The upgrade puts ismanualcode after autocarry, and aft_cardbillno, aft_cardnumber and
        // aft_barcode after assetcat. It then renumbers all ten columns from 1, and the second
        // call adds none.
        assertEquals(Arrays.asList("billno", "autocarry", "ismanualcode", "org", "assetcat", "aft_cardbillno", "aft_cardnumber",
                "aft_barcode", "assetname", "remark"), rows(TEMPLATE));
        assertEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"), rows("SELECT fseq FROM t_bas_importtemplateentry ORDER BY fseq"));
    }

    @Test
    void importTemplateWithoutItsAnchorIsLeftAsItIs() {
        template(false);

        assertTrue(importTemplate().isSuccess());

        // Without the autocarry row the template keeps its five columns and their seq numbers.
        assertEquals(Arrays.asList("billno", "org", "assetcat", "assetname", "remark"), rows(TEMPLATE));
    }

    /**
     * Tags each row with its table and id, so one list shows every org and create-org. Tables with
     * no create-org column report 0.
     */
    private static final String MOVED = "SELECT 'conf', forgid, fcreateorgid FROM t_fa_changemode_conf UNION ALL SELECT 'mode' || fid, forgid, fcreateorgid"
            + " FROM t_fa_changemode UNION ALL SELECT 'cat' || fid, forgid, fcreateorgid FROM t_fa_assetcategory UNION ALL SELECT 'wf', forgunitid, 0 FROM t_wf_model"
            + " UNION ALL SELECT 'use' || fdataid, fuseorgid, 0 FROM t_fcm_checkitem_u";

    private static void presetRows(long rootOrgId) {
        // Org 300 is a child of the given root. Every preset row starts on org 100000.
        sql("INSERT INTO t_org_org (fid, fnumber) VALUES (" + rootOrgId + ", 'ROOT')",
            "INSERT INTO t_org_org (fid, fnumber, fparentid) VALUES (300, 'CHILD', " + rootOrgId + ")",
            "INSERT INTO t_fa_changemode_conf (fid, forgid, fcreateorgid) VALUES (981814534228689920, 100000, 100000)",
            "INSERT INTO t_fa_changemode (fid, forgid, fcreateorgid, fissystem) VALUES (1, 100000, 100000, '1')",
            "INSERT INTO t_fa_changemode (fid, forgid, fcreateorgid, fissystem) VALUES (2, 100000, 100000, '0')",
            "INSERT INTO t_fa_assetcategory (fid, forgid, fcreateorgid) VALUES (10001, 100000, 100000)",
            "INSERT INTO t_fa_assetcategory (fid, forgid, fcreateorgid) VALUES (20001, 100000, 100000)",
            "INSERT INTO t_fcm_checkitem_u (fdataid, fuseorgid) VALUES (1450095103413615616, 100000)",
            "INSERT INTO t_fcm_checkitem_u (fdataid, fuseorgid) VALUES (1822367307184474112, 100000)",
            // one of the other applications' tables is present, t_fcm_checkitem is not
            "CREATE TABLE t_wf_model (fid BIGINT, forgunitid BIGINT)",
            "INSERT INTO t_wf_model VALUES (1833421286349481984, 100000)");
    }

    @Test
    void presetRowsMoveToTheCurrentRootOrg() {
        presetRows(200);

        assertTrue(new FaRootChangeUpgradeService().afterExecuteSqlWithResult(null, null, null, null).isSuccess());

        // With root 200, the conf row, system mode 1, category 10001, the wf model row and check
        // item 1450095103413615616 move to 200. Mode 2, category 20001 and the other check item
        // stay on 100000, and the absent t_fcm_checkitem does not cause a failure.
        assertEquals(Arrays.asList("conf|200|200", "mode1|200|200", "mode2|100000|100000", "cat10001|200|200", "cat20001|100000|100000",
                "wf|200|0", "use1450095103413615616|200|0", "use1822367307184474112|100000|0"), rows(MOVED));
    }

    @Test
    void nothingMovesWhenTheRootOrgIsTheDefaultOne() {
        presetRows(100000);

        assertTrue(new FaRootChangeUpgradeService().afterExecuteSqlWithResult(null, null, null, null).isSuccess());

        // When the root is 100000 itself, every row keeps its org.
        assertEquals(Arrays.asList("conf|100000|100000", "mode1|100000|100000", "mode2|100000|100000", "cat10001|100000|100000",
                "cat20001|100000|100000", "wf|100000|0", "use1450095103413615616|100000|0", "use1822367307184474112|100000|0"), rows(MOVED));
    }
}
