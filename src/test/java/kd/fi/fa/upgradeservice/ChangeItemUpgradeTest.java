/*
 * Runs FaAssetChangeBillItemUpgradeService.afterExecuteSqlWithResult and checks what it presets in
 * the change item, item name, t_fa_change_mapping, change type and bill item tables. setUp inserts
 * six items, all with fpreset '0'. changeType adds a non-system type with one entry per item, in
 * seq order. The tests cover the full result with a repeat run, which types get flagged as system,
 * and a rollback when one table is missing.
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

class ChangeItemUpgradeTest {
    private static final String ITEMS = "SELECT fid, fnumber, ftopic, fpreset FROM t_fa_change_item ORDER BY fid";
    private static final String TYPES = "SELECT t.fid, t.fissystem, e.fchangeitemid, e.fseq FROM t_fa_changetype t"
            + " LEFT JOIN t_fa_changetype_entry e ON e.fid = t.fid ORDER BY t.fid, e.fseq";

    @BeforeEach
    void setUp() throws Exception {
        TestDb.fresh();
        String item = "INSERT INTO t_fa_change_item (fid, fnumber, ftopic, fpreset) VALUES ";
        sql(item + "(501, 'assetname', 'fa_card_real', '0')", item + "(502, 'supplier', 'fa_card_real', '0')",
            item + "(503, 'unit', 'fa_card_fin', '0')", item + "(504, 'usestatus', 'fa_card_real', '0')",
            item + "(505, 'originalval', 'fa_card_fin', '0')", item + "(506, 'depremethod', 'fa_card_real', '0')");
    }

    private static UpgradeResult upgrade() {
        return new FaAssetChangeBillItemUpgradeService().afterExecuteSqlWithResult(null, null, null, null);
    }

    private static void changeType(long id, long... itemIds) {
        // Entry ids are the type id times 10 plus the index. For example, type 602 with items 508
        // and 507 gets entries 6020 and 6021, with seq 1 and 2.
        sql("INSERT INTO t_fa_changetype (fid, fissystem) VALUES (" + id + ", '0')");
        for (int i = 0; i < itemIds.length; i++) {
            sql("INSERT INTO t_fa_changetype_entry (fentryid, fid, fchangeitemid, fseq) VALUES (" + (id * 10 + i) + ", " + id + ", " + itemIds[i] + ", " + (i + 1) + ")");
        }
    }

    @Test
    void changeItemsMappingsTypesAndBillItemsArePreset() {
        changeType(601, 502);
        // Type 603 holds only the unit item on fa_card_real that the upgrade itself inserts.
        changeType(603, 1221815374228588544L);
        // Bill 701 points at type 601 and bill 702 at type 0. Only 701 gets a bill item row, which
        // is 502 from its type.
        sql("INSERT INTO t_fa_changebill (fid, fnewchangetype) VALUES (701, 601)", "INSERT INTO t_fa_changebill (fid, fnewchangetype) VALUES (702, 0)");

        assertTrue(upgrade().isSuccess());

        // found items are preset, the missing unit (only on another topic) and asset amount are inserted
        List<String> items = Arrays.asList("501|assetname|fa_card_real|1", "502|supplier|fa_card_real|1", "503|unit|fa_card_fin|0",
                "504|usestatus|fa_card_real|1", "505|originalval|fa_card_fin|1", "506|depremethod|fa_card_real|0",
                "1221815374228588544|unit|fa_card_real|1", "1272537949975730176|assetamount|fa_card_real|1");
        // Item 503 stays 0 because its unit is on fa_card_fin, and 506 stays 0 as well.
        assertEquals(items, rows(ITEMS));
        assertEquals(Arrays.asList("1221815374228588544|zh_CN|计量单位", "1221815374228588544|zh_TW|計量單位",
                "1272537949975730176|zh_CN|资产数量", "1272537949975730176|zh_TW|資產數量"), rows("SELECT fid, flocaleid, fname FROM t_fa_change_item_l ORDER BY fid, flocaleid"));
        List<String> mappings = Arrays.asList("1271703849987533824|501", "1272535191096833024|502", "1272535515031319552|1272537949975730176",
                "1272535733713885184|1221815374228588544");
        assertEquals(mappings, rows("SELECT fleaseitemid, fcarditemid FROM t_fa_change_mapping ORDER BY fleaseitemid"));
        // the supplier type is flagged; a type holding only the unit does not count, so the preset pair is written
        List<String> types = Arrays.asList("601|1|502|1", "603|0|1221815374228588544|1", "1292598444866831360|1|501|1",
                "1292620812477595648|1|1272537949975730176|1", "1292620812477595648|1|1221815374228588544|2");
        assertEquals(types, rows(TYPES));
        assertEquals(Arrays.asList("701|502"), rows("SELECT fid, fbasedataid FROM t_fa_changebill_chgitem"));

        // The repeat run leaves items, mappings and types as they were, and adds no second bill
        // item for 701.
        assertTrue(upgrade().isSuccess());

        assertEquals(items, rows(ITEMS));
        assertEquals(mappings, rows("SELECT fleaseitemid, fcarditemid FROM t_fa_change_mapping ORDER BY fleaseitemid"));
        assertEquals(types, rows(TYPES));
        assertEquals(1, rows("SELECT fid FROM t_fa_changebill_chgitem").size());
    }

    @Test
    void onlyASingleItemTypeOrTheExactUnitAndAmountPairCounts() {
        sql("INSERT INTO t_fa_change_item (fid, fnumber, ftopic, fpreset) VALUES (507, 'unit', 'fa_card_real', '1')",
            "INSERT INTO t_fa_change_item (fid, fnumber, ftopic, fpreset) VALUES (508, 'assetamount', 'fa_card_real', '1')");
        // Type 602 holds exactly assetamount then unit and is flagged, so the preset type for that
        // pair is not added. Type 604 has two other items, does not count, and stays 0.
        changeType(602, 508, 507);
        changeType(604, 501, 502);

        assertTrue(upgrade().isSuccess());

        // Because 604 does not count, the supplier type 1292599011827637248 is added here. In the
        // first test it was skipped, since type 601 held supplier alone.
        assertEquals(Arrays.asList("602|1|508|1", "602|1|507|2", "604|0|501|1", "604|0|502|2", "1292598444866831360|1|501|1",
                "1292599011827637248|1|502|1"), rows(TYPES));
        // Each added type gets a zh_CN name row and a zh_TW name row.
        assertEquals(Arrays.asList("1292598444866831360|zh_CN|资产名称变更", "1292598444866831360|zh_TW|資產名稱變更",
                "1292599011827637248|zh_CN|供应商变更", "1292599011827637248|zh_TW|供應商變更"), rows("SELECT fid, flocaleid, fname FROM t_fa_changetype_l ORDER BY fid, flocaleid"));
    }

    @Test
    void aFailureRollsAllOfItBack() {
        // Without t_fa_change_mapping the upgrade fails. Every fpreset stays 0 and no name rows
        // remain, so the whole run is undone.
        sql("DROP TABLE t_fa_change_mapping");

        UpgradeResult result = upgrade();

        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("501|assetname|fa_card_real|0", "502|supplier|fa_card_real|0", "503|unit|fa_card_fin|0",
                "504|usestatus|fa_card_real|0", "505|originalval|fa_card_fin|0", "506|depremethod|fa_card_real|0"), rows(ITEMS));
        assertEquals(0, rows("SELECT fid FROM t_fa_change_item_l").size());
    }
}
