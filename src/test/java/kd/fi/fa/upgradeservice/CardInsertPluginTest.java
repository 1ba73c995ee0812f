/*
 * Drives the fa_card_insert form through FormView the way the client does: it fills entry rows,
 * saves, clicks insertreal, waits on ThreadPools, then deletes. setUp builds two orgs, where org 2
 * is a child of org 1, plus one category, one period, one depreciation system and three books.
 * Books 41 and 42 belong to org 1 and book 43 to org 2. The tests check the generated rows by
 * counting and selecting from the card tables. They also check the quantities a row derives, the
 * prefix each new bill takes, and which books the picker offers per row.
 */
package kd.fi.fa.upgradeservice;

import static kd.fi.fa.upgradeservice.TestDb.one;
import static kd.fi.fa.upgradeservice.TestDb.rows;
import static kd.fi.fa.upgradeservice.TestDb.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.FormView;
import kd.bos.threads.ThreadPools;

/** The card-generation form, worked as the host works it. */
class CardInsertPluginTest {
    /**
     * counts() reads these tables in this order, so each expected list of counts lines up with
     * them position by position.
     */
    private static final String[] TABLES = {"t_fa_card_real", "t_fa_card_real_l", "t_fa_card_fin", "t_fa_asset_finentry", "t_fa_card_fin_lk",
        "t_fa_card_fin_tc", "t_fa_card_dynamic", "t_botp_billtracker"};

    @BeforeEach
    void setUp() throws Exception {
        TestDb.fresh();
        // Book 41 is org 1's main book and 42 its second one. Entry 311 gives category 10001 an
        // expected use of 10 and a net residual rate of 5, which the fin card check matches as 120
        // periods and a 0.05 residual.
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (1, 'ORG1', 'Org one')",
            "INSERT INTO t_org_org (fid, fnumber, fname, fparentid) VALUES (2, 'ORG2', 'Org two', 1)",
            "INSERT INTO t_fa_assetcategory (fid, fnumber) VALUES (10001, 'CAT1')",
            "INSERT INTO t_fa_storeplace (fid, fnumber) VALUES (71, 'SP')",
            "INSERT INTO t_bd_currency (fid, fnumber, famtprecision) VALUES (61, 'CNY', 2)",
            "INSERT INTO t_fa_depreuse (fid, fnumber) VALUES (51, 'DU')",
            "INSERT INTO t_bd_period (fid, fnumber, fperiodnumber, fbegindate, fenddate, fperiodtypeid) VALUES (11, 'P2024-04', 4, TIMESTAMP '2024-04-01 00:00:00', TIMESTAMP '2024-04-30 00:00:00', 7)",
            "INSERT INTO t_fa_depresystem (fid, fnumber, fperiodtypeid) VALUES (31, 'DS', 7)",
            "INSERT INTO t_fa_depresystem_entry (fentryid, fid, fseq, fassetcatid, fdepretime, fexpectuse, fdepremethodid, fnetresidualvalrate) VALUES (311, 31, 1, 10001, 'NEW', 10, 81, 5)",
            "INSERT INTO t_fa_assetbook (fid, fnumber, forgid, fismainbook, fdepreuseid, fbasecurrencyid, fstartperiodid, fdepresystemid) VALUES (41, 'B1', 1, '1', 51, 61, 11, 31)",
            "INSERT INTO t_fa_assetbook (fid, fnumber, forgid, fismainbook, fdepreuseid, fbasecurrencyid, fstartperiodid, fdepresystemid) VALUES (42, 'B2', 1, '0', 51, 61, 11, 31)",
            "INSERT INTO t_fa_assetbook (fid, fnumber, forgid, fismainbook, fdepreuseid, fbasecurrencyid, fstartperiodid, fdepresystemid) VALUES (43, 'B3', 2, '1', 51, 61, 11, 31)");
    }

    private static FormView newBill() {
        // The view prints into a PrintStream over a null output stream, so nothing it prints is
        // kept.
        FormView view = new FormView("fa_card_insert", new PrintStream(OutputStream.nullOutputStream()), new FaRealCardInsertPlugin());
        view.createNewData();
        return view;
    }

    /** A row of the given asset unit: 2 months, 6 cards in all, half of them dynamic. */
    private static FormView billWithRow(long assetUnit) {
        // The row has 6 cards over 2 months, which gives 3 cards a month, on asset unit 1 or 2 as
        // the caller picks.
        FormView view = newBill();
        view.getModel().createNewEntryRow("realcardentity");
        for (Object[] fieldAndValue : new Object[][]{{"monthqty", 2}, {"totalqty", 6}, {"dynamicproportion", 50}, {"assetunit", assetUnit},
            {"asscat", 10001}, {"assetcat", 10001}}) {
            view.getModel().setValue((String) fieldAndValue[0], fieldAndValue[1], 0);
        }
        return view;
    }

    private static List<String> counts() {
        List<String> counts = new ArrayList<>();
        // Each count comes back as a string, in TABLES order.
        for (String table : TABLES) {
            counts.add(one("SELECT COUNT(*) FROM " + table));
        }
        return counts;
    }

    @Test
    void cardsAreGeneratedForEachMonthAndBookThenTheLastBatchTrackersAndAllCardsAreCleared() throws Exception {
        // Saving first gives the bill a primary key, so it can be reloaded after generation.
        FormView view = billWithRow(1);
        view.click("bar_save");
        Object billId = view.getModel().getDataEntity().getPkValue();

        view.click("insertreal");
        // insertreal hands its work to thread pools, so every read below waits until that work has
        // finished.
        ThreadPools.awaitAll();

        assertEquals("2", one("SELECT fgencardstatus FROM t_fa_card_insert"));
        assertEquals("100", one("SELECT frealcurprogress FROM t_fa_card_insert_real"));
        // There are 6 real cards and 6 t_fa_card_real_l rows. The fin tables hold 12 rows each
        // because every card gets a fin card in both book 41 and book 42.
        assertEquals(Arrays.asList("6", "6", "12", "12", "12", "12", "4", "12"), counts());
        // month 1 backdates from the main book's start period end, one card id per counter, one fin card per book
        assertEquals(Arrays.asList("100000000000000|ORG11-0-0|2024-03-30 00:00:00.0", "100000000000005|ORG11-0-5|2024-02-29 00:00:00.0"),
                rows("SELECT fid, fnumber, frealaccountdate FROM t_fa_card_real WHERE fid IN (100000000000000, 100000000000005)"));
        // The WHERE clause keeps only fin cards whose values fit the policy. For example, an
        // original value of 1200 gives a residual of 60, and with 2 periods the accumulated
        // depreciation is (1200 − 60) / 120 × 2 = 19, leaving a net worth of 1181. Any card off
        // that rule drops out, and its group falls below 3.
        assertEquals(Arrays.asList("41|1|3", "41|2|3", "42|1|3", "42|2|3"), rows("SELECT fassetbookid, CAST(fdepredamount AS INT), COUNT(*) FROM t_fa_card_fin"
                + " WHERE fpreresidualval = foriginalval * 0.05 AND faccumdepre = (foriginalval - fpreresidualval) / 120 * fdepredamount"
                + " AND fnetworth = foriginalval - faccumdepre AND fpreusingamount = 120 GROUP BY fassetbookid, fdepredamount ORDER BY 1, 2"));

        // Reloads the saved bill, points curcardid at 6 on row 0, and fires the deletedata
        // after-operation directly.
        view.load(billId);
        view.getModel().setValue("curcardid", 6, 0);
        view.afterDoOperation("deletedata");

        // After deletedata, tracker rows are left only for source bills with the first three card
        // ids.
        assertEquals(Arrays.asList("100000000000000", "100000000000001", "100000000000002"),
                rows("SELECT DISTINCT fsbillid FROM t_botp_billtracker ORDER BY 1"));

        view.click("deletecard");

        // deletecard empties every table in TABLES. The bill's status and generation count, and
        // each row's progress counters, all go back to 0.
        assertEquals(Arrays.asList("0", "0", "0", "0", "0", "0", "0", "0"), counts());
        assertEquals(Arrays.asList("0|0"), rows("SELECT fgencardstatus, ftotalgencardtime FROM t_fa_card_insert"));
        assertEquals(Arrays.asList("0|0|0|0|0"), rows("SELECT frealcurprogress, fcurcardid, fcurassetindex, fcurmonthindex, fgencardtime FROM t_fa_card_insert_real"));
    }

    @Test
    void aNewBillTakesTheNextPrefix() {
        FormView first = newBill();
        // The first new bill takes prefix 1, and saving it is what moves the next new bill to 2.
        assertEquals(1, first.getModel().getValue("prefix"));
        first.click("bar_save");

        assertEquals(2, newBill().getModel().getValue("prefix"));
    }

    @Test
    void quantitiesFollowTotalMonthsAndProportion() {
        FormView view = newBill();
        view.getModel().createNewEntryRow("realcardentity");
        view.getModel().setValue("monthqty", 3, 0);
        view.getModel().setValue("totalqty", 100, 0);
        view.getModel().setValue("dynamicproportion", 30, 0);
        view.getModel().createNewEntryRow("realcardentity");
        view.getModel().setValue("monthqty", 1, 1);
        // a total typed before the months leaves the quantity at 0 until the months follow
        view.getModel().createNewEntryRow("realcardentity");
        view.getModel().setValue("totalqty", 8, 2);
        int qtyBeforeMonths = view.getModel().getEntryEntity("realcardentity").get(2).getInt("qty");
        view.getModel().setValue("monthqty", 4, 2);

        // In row 0, 100 cards over 3 months give qty 33 (rounded down), and 30 percent of 33 gives
        // dyqty 9 (9.9 rounded down). Row 1 has months but no total, so it stays at 0. Row 2 goes
        // from 0 to 8 / 4 = 2 once its months are set.
        assertEquals(Arrays.asList(33, 9, 0, 0, 0, 2), Arrays.asList(view.getModel().getEntryEntity("realcardentity").get(0).getInt("qty"),
                view.getModel().getEntryEntity("realcardentity").get(0).getInt("dyqty"), view.getModel().getEntryEntity("realcardentity").get(1).getInt("qty"),
                view.getModel().getEntryEntity("realcardentity").get(1).getInt("dyqty"), qtyBeforeMonths,
                view.getModel().getEntryEntity("realcardentity").get(2).getInt("qty")));

        // saving counts a total of 0 as 1
        view.click("bar_submit");

        // fseq follows the entry order from 1. Rows 2 and 3 keep the dyqty of 0 that their missing
        // proportion gives.
        assertEquals(Arrays.asList("1|33|9", "2|1|0", "3|2|0"), rows("SELECT fseq, fqty, fdyqty FROM t_fa_card_insert_real ORDER BY fseq"));
    }

    @Test
    void theAssetBookPickerOffersOnlyTheRowsAssetUnitsBooks() {
        FormView view = billWithRow(1);
        view.getModel().createNewEntryRow("realcardentity");
        // The second row sits on unit 2, which is org 2 with book 43, while row 0 stays on unit 1.
        view.getModel().setValue("assetunit", 2, 1);

        List<Object> offered = new ArrayList<>();
        for (DynamicObject book : view.showPicker("assetbook", 0)) {
            offered.add(book.getPkValue());
        }
        offered.add(view.showPicker("assetbook", 1)[0].getPkValue());

        // Row 0 must be offered only 41 and 42, and row 1 must offer 43 first. A picker that mixed
        // in another unit's books would change the list.
        assertEquals(Arrays.asList(41L, 42L, 43L), offered);
    }
}
