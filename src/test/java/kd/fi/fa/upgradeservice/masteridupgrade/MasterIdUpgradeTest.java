/*
 * Checks the master-id upgrade services against a fresh H2 database: each test seeds real cards
 * with known master ids, runs one service directly with null arguments, then reads the affected
 * columns back through TestDb and checks the UpgradeResult for success or for its failure text.
 */
package kd.fi.fa.upgradeservice.masteridupgrade;

import static kd.fi.fa.upgradeservice.TestDb.rows;
import static kd.fi.fa.upgradeservice.TestDb.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.fa.upgradeservice.TestDb;

class MasterIdUpgradeTest {

    @BeforeEach
    void setUp() throws Exception {
        TestDb.fresh();
        // Card 801 maps to master 8001 and card 802 to 8002; the expected values in the tests come
        // from this mapping.
        sql("INSERT INTO t_fa_card_real (fid, fmasterid) VALUES (801, 8001)", "INSERT INTO t_fa_card_real (fid, fmasterid) VALUES (802, 8002)");
    }

    @Test
    void emptyMasterIdsAreFilledInTheBillTypesOwnTable() {
        // Entry 1 holds 0, which counts as empty and is expected to become 8001; entry 2 already
        // holds 7777 and must be kept.
        sql("INSERT INTO t_fa_assetsplitentry (fentryid, frealcardid, frealcardmasterid) VALUES (1, 801, 0)",
            "INSERT INTO t_fa_assetsplitentry (fentryid, frealcardid, frealcardmasterid) VALUES (2, 802, 7777)",
            "INSERT INTO t_fa_card_fin (fid, frealcardid) VALUES (3, 802)");

        UpgradeResult result = new FaSplitBillUpdateMasterIdUpgradeService().beforeExecuteSqlWithResult(null, null, null, null);

        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList("8001", "7777"), rows("SELECT frealcardmasterid FROM t_fa_assetsplitentry ORDER BY fentryid"));
        // TestDb.rows turns a SQL NULL into the text "null", so this shows the split bill service
        // left the fin card table untouched.
        assertEquals(Arrays.asList("null"), rows("SELECT frealcardmasterid FROM t_fa_card_fin"));
        assertTrue(new FaFinCardUpdateMasterIdUpgradeService().beforeExecuteSqlWithResult(null, null, null, null).isSuccess());
        assertEquals(Arrays.asList("8002"), rows("SELECT frealcardmasterid FROM t_fa_card_fin"));
    }

    @Test
    void aMissingTableEndsInFailureWithTheStackTrace() {
        // Dropping the table makes the service's SQL fail, and the DB stub wraps that failure in a
        // KDException.
        sql("DROP TABLE t_fa_devaluebill_entry");

        UpgradeResult result = new FaDevalueBillUpdateMasterIdUpgradeService().beforeExecuteSqlWithResult(null, null, null, null);

        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().startsWith("UPGRADE_ERROR:kd.bos.exception.KDException"), result.getErrorInfo());
        assertTrue(result.getErrorInfo().contains("\tat "), result.getErrorInfo());
    }
}
