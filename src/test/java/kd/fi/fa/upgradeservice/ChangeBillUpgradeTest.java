/*
 * Runs FaChangeBillUpgradeServices.beforeExecuteSqlWithResult over change bills in the old layout,
 * where each entry keeps a card's before and after values as JSON. It then checks what lands in
 * the new layout: a new change type and voucher flag on each bill, one t_fa_changebill_field row
 * per changed value, and real card rows with their fin cards. setUp builds one org, book,
 * depreciation system and currency, two monthly periods, two real cards with three fin cards, five
 * change types and five bills. The tests cover the mapping and a repeat run, entries on a real
 * card that does not exist, and the failure report.
 */
package kd.fi.fa.upgradeservice;

import static kd.fi.fa.upgradeservice.TestDb.rows;
import static kd.fi.fa.upgradeservice.TestDb.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;

class ChangeBillUpgradeTest {
    /**
     * rows() gives each row as a pipe-joined string, in the order the ORDER BY sets, with null for
     * an empty column.
     */
    private static final String BILLS = "SELECT fid, fnewchangetype, fvoucherflag FROM t_fa_changebill ORDER BY fid";
    private static final String FIELDS = "SELECT fid, fseq, frealcardid, ffincardid, fdepreuseid, fcurrencyid, ffield, fbeforevalue, faftervalue, freason"
            + " FROM t_fa_changebill_field ORDER BY fid, fseq";
    /**
     * The LEFT JOIN keeps a real card row even when it has no fin rows, and the fin rows sort by
     * their own fseq under it.
     */
    private static final String CARDS = "SELECT r.fid, r.fseq, r.frealcardid, f.fseq finseq, f.ffincardid, f.fdepreuseid, f.fcurrencyid FROM t_fa_changebill_real r"
            + " LEFT JOIN t_fa_changebill_fin f ON f.fentryid = r.fentryid ORDER BY r.fid, r.fseq, f.fseq";

    @BeforeEach
    void setUp() throws Exception {
        TestDb.fresh();
        // Real card 801 has two fin cards, 901 and 902, with different begin and end periods. The
        // expected card rows show which of them each kind of bill picks.
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (1, 'ORG', 'Org')",
            "INSERT INTO t_fa_depresystem (fid, fnumber, fperiodtypeid) VALUES (31, 'DS', 7)",
            "INSERT INTO t_fa_assetbook (fid, fnumber, forgid, fismainbook, fdepresystemid) VALUES (41, 'B1', 1, '1', 31)",
            "INSERT INTO t_bd_period (fid, fnumber, fbegindate, fenddate, fperiodtypeid) VALUES (11, 'P2024-01', TIMESTAMP '2024-01-01 00:00:00', TIMESTAMP '2024-01-31 23:59:59', 7)",
            "INSERT INTO t_bd_period (fid, fnumber, fbegindate, fenddate, fperiodtypeid) VALUES (12, 'P2024-02', TIMESTAMP '2024-02-01 00:00:00', TIMESTAMP '2024-02-29 23:59:59', 7)",
            "INSERT INTO t_fa_depreuse (fid, fnumber) VALUES (51, 'DU')",
            "INSERT INTO t_bd_currency (fid, fnumber, famtprecision) VALUES (61, 'CNY', 2)",
            "INSERT INTO t_fa_card_real (fid, fnumber, fmasterid) VALUES (801, 'R1', 801)",
            "INSERT INTO t_fa_card_real (fid, fnumber, fmasterid) VALUES (802, 'R2', 802)",
            "INSERT INTO t_fa_card_fin (fid, fnumber, frealcardid, fbizperiodid, fendperiodid, fdepreuseid, fcurrencyid) VALUES (901, 'F1', 801, 10, 99999, 51, 61)",
            "INSERT INTO t_fa_card_fin (fid, fnumber, frealcardid, fbizperiodid, fendperiodid, fdepreuseid, fcurrencyid) VALUES (902, 'F1old', 801, 5, 11, 51, 61)",
            "INSERT INTO t_fa_card_fin (fid, fnumber, frealcardid, fbizperiodid, fendperiodid, fdepreuseid, fcurrencyid) VALUES (903, 'F2', 802, 10, 99999, 51, 61)",
            "INSERT INTO t_fa_changetype (fid, fnumber) VALUES (733953285719123968, 'dept')",
            "INSERT INTO t_fa_changetype (fid, fnumber) VALUES (733956917239801856, 'assetcat')",
            "INSERT INTO t_fa_changetype (fid, fnumber) VALUES (733957210648143872, 'usestatus')",
            "INSERT INTO t_fa_changetype (fid, fnumber) VALUES (733956066525898752, 'originval')",
            "INSERT INTO t_fa_changetype (fid, fnumber) VALUES (733956688599902208, 'period')",
            "INSERT INTO t_fa_changebill (fid, fchangetype, fchangedate, forgid) VALUES (1001, '使用部门变更', TIMESTAMP '2024-01-15 00:00:00', 1)",
            "INSERT INTO t_fa_changebillentry (fentryid, fid, fseq, frealcardid, ffincardid, freason, fbfrchg, faftchg) VALUES (10011, 1001, 1, 801, 901, 'move', '{\"useDepartment\":[{\"useDepartmentId\":100,\"usePersonId\":200}],\"storePlace\":300}', '{\"useDepartment\":[{\"useDepartmentId\":101,\"usePersonId\":201}],\"storePlace\":301}')",
            "INSERT INTO t_fa_changebill (fid, fchangetype, fchangedate, forgid) VALUES (1002, '资产类别变更', TIMESTAMP '2024-01-15 00:00:00', 1)",
            "INSERT INTO t_fa_changebillentry (fentryid, fid, fseq, frealcardid, freason, fbfrchg, faftchg) VALUES (10021, 1002, 1, 802, 'cat', '{\"assetcat\":10001}', '{\"assetcat\":10002}')",
            "INSERT INTO t_fa_changebill (fid, fchangetype, fchangedate, forgid) VALUES (1003, 'CHG_USESTATUS', TIMESTAMP '2024-02-15 00:00:00', 1)",
            "INSERT INTO t_fa_changebillentry (fentryid, fid, fseq, frealcardid, freason, fbfrchg, faftchg) VALUES (10031, 1003, 1, 801, 'st', '{\"useStatus\":1}', '{\"useStatus\":2}')",
            "INSERT INTO t_fa_changebill (fid, fchangetype, fchangedate, forgid) VALUES (1004, '原值变更', TIMESTAMP '2024-01-15 00:00:00', 1)",
            "INSERT INTO t_fa_changebillentry (fentryid, fid, fseq, frealcardid, ffincardid, fdepreuseid, fcurrencyid, freason, fbfrchg, faftchg) VALUES (10041, 1004, 1, 801, 901, 51, 61, 'v1', '{\"originalVal\":1000,\"preResidualVal\":50}', '{\"originalVal\":1200,\"preResidualVal\":60}')",
            "INSERT INTO t_fa_changebillentry (fentryid, fid, fseq, frealcardid, ffincardid, fdepreuseid, fcurrencyid, freason, fbfrchg, faftchg) VALUES (10042, 1004, 2, 801, 902, 51, 61, 'v2', '{\"originalVal\":10,\"preResidualVal\":1}', '{\"originalVal\":12,\"preResidualVal\":2}')",
            "INSERT INTO t_fa_changebill (fid, fchangetype, fchangedate, forgid) VALUES (1005, '使用期间变更', TIMESTAMP '2024-01-15 00:00:00', 1)",
            "INSERT INTO t_fa_changebillentry (fentryid, fid, fseq, frealcardid, ffincardid, fdepreuseid, freason, fbfrchg, faftchg) VALUES (10051, 1005, 1, 802, 903, 51, 'p1', '{\"preUsingAmount\":60}', '{\"preUsingAmount\":72}')",
            "INSERT INTO t_fa_changebillentry (fentryid, fid, fseq, frealcardid, ffincardid, fdepreuseid, freason, fbfrchg, faftchg) VALUES (10052, 1005, 2, 802, 903, 51, 'p2', '{\"preUsingAmount\":61}', '{\"preUsingAmount\":73}')");
    }

    private static UpgradeResult upgrade() {
        // Each call builds a new service, so the repeat run in the first test shares no instance
        // state with the first run.
        return new FaChangeBillUpgradeServices().beforeExecuteSqlWithResult(null, null, null, null);
    }

    @Test
    void oldBillsOfEachKindMoveIntoTheNewModelOnce() {
        assertTrue(upgrade().isSuccess());

        List<String> bills = Arrays.asList("1001|733953285719123968|A", "1002|733956917239801856|C", "1003|733957210648143872|A",
                "1004|733956066525898752|C", "1005|733956688599902208|A");
        // Each bill's fnewchangetype is the id of the t_fa_changetype row for its kind. For
        // example, bill 1002, whose entry changes assetcat, gets the type numbered assetcat.
        assertEquals(bills, rows(BILLS));
        // The department array splits into a headusedept row and a headuseperson row, so bill
        // 1001's single entry yields three rows numbered 1 to 3. Each of those rows repeats the
        // entry's reason.
        List<String> fields = Arrays.asList("1001|1|801|901|null|null|fa_card_real.headusedept|100|101|move",
                "1001|2|801|901|null|null|fa_card_real.headuseperson|200|201|move",
                "1001|3|801|901|null|null|fa_card_real.storeplace|300|301|move",
                "1002|1|802|null|null|null|fa_card_real.assetcat|10001|10002|cat",
                "1003|1|801|null|null|null|fa_card_real.usestatus|1|2|st",
                "1004|1|801|901|51|61|fa_card_fin.originalval|1000|1200|v1",
                "1004|2|801|901|51|61|fa_card_fin.preresidualval|50|60|v1",
                "1004|3|801|902|51|61|fa_card_fin.originalval|10|12|v2",
                "1004|4|801|902|51|61|fa_card_fin.preresidualval|1|2|v2",
                "1005|1|802|903|51|61|fa_card_fin.preusingamount|60|72|p1");
        // Bill 1004's two entries on fin cards 901 and 902 give four rows. Bill 1005's two entries
        // on the same real card and fin card give only one row, taken from p1, and that row shows
        // currency 61.
        assertEquals(fields, rows(FIELDS));
        // department, asset category and use status: the fin cards valid in the main book's period of the change date;
        // original value and use period: the old rows, grouped by real card
        List<String> cards = Arrays.asList("1001|1|801|1|901|51|61", "1002|1|802|1|903|51|61", "1003|1|801|1|901|51|61",
                "1004|1|801|1|901|51|61", "1004|1|801|2|902|51|61", "1005|1|802|1|903|51|null", "1005|1|802|2|903|51|null");
        // Bill 1005's entries set no currency, and its fin rows keep currency null.
        assertEquals(cards, rows(CARDS));

        // The second run is expected to add and change nothing in any of the three tables.
        assertTrue(upgrade().isSuccess());

        assertEquals(bills, rows(BILLS));
        assertEquals(fields, rows(FIELDS));
        assertEquals(cards, rows(CARDS));
    }

    @Test
    void entriesWithoutARealCardAddNoRows() {
        String entry = "INSERT INTO t_fa_changebillentry (fentryid, fid, fseq, frealcardid, freason, fbfrchg, faftchg) VALUES ";
        // Real card 899 is not in t_fa_card_real. Each extra entry sits on the department,
        // category or use status bill.
        sql(entry + "(10012, 1001, 2, 899, 'gone', '{\"useDepartment\":[{\"useDepartmentId\":102}]}', '{\"useDepartment\":[{\"useDepartmentId\":103}]}')",
            entry + "(10022, 1002, 2, 899, 'gone', '{\"assetcat\":10001}', '{\"assetcat\":10003}')",
            entry + "(10032, 1003, 2, 899, 'gone', '{\"useStatus\":1}', '{\"useStatus\":3}')");

        assertTrue(upgrade().isSuccess());

        // The counts equal those of the first test, so the entries on card 899 add neither field
        // rows nor real card rows.
        assertEquals(Arrays.asList("1001|3", "1002|1", "1003|1", "1004|4", "1005|1"), rows("SELECT fid, COUNT(*) FROM t_fa_changebill_field GROUP BY fid ORDER BY fid"));
        assertEquals(Arrays.asList("1001|1", "1002|1", "1003|1", "1004|1", "1005|1"), rows("SELECT fid, COUNT(*) FROM t_fa_changebill_real GROUP BY fid ORDER BY fid"));
    }

    @Test
    void anExceptionEndsInFailureWithTheStackTrace() {
        // With entry 10021's before JSON set to NULL, the category bill fails with a
        // NullPointerException.
        sql("UPDATE t_fa_changebillentry SET fbfrchg = NULL WHERE fentryid = 10021");

        UpgradeResult result = upgrade();

        assertFalse(result.isSuccess());
        // The error info is the prefix UPGRADE_CHANGEBILL_ERROR followed directly by the stack
        // trace text. Passing it as the assertion message prints it in full if the check fails.
        assertTrue(result.getErrorInfo().startsWith("UPGRADE_CHANGEBILL_ERRORjava.lang.NullPointerException"), result.getErrorInfo());
        assertTrue(result.getErrorInfo().contains("\tat kd.fi.fa.upgradeservice.FaChangeBillUpgradeServices"), result.getErrorInfo());
    }
}
