package kd.fi.fa.business;

/**
 * The bill rows whose real card master id an upgrade fills, each with the table that holds them.
 */
public enum FaUpgradeMasterIdBillTypeEnum {
    // real-card entries of change bills
    CHANGE_ENTRY("t_fa_changebill_real"),
    // clear apply bill entries
    CLEAR_ENTRY("t_fa_clearapplybill_entry"),
    // devalue bill entries
    DEVALUE_ENTRY("t_fa_devaluebill_entry"),
    // financial cards
    CARD_FIN("t_fa_card_fin"),
    // pre-split entries of split bills
    SPLIT_BF_ENTRY("t_fa_assetsplitentry");

    /**
     * Goes into the upgrade SQL as written, so it must name a table that has frealcardid and
     * frealcardmasterid columns.
     */
    private final String tableName;

    FaUpgradeMasterIdBillTypeEnum(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
