package kd.fi.fa.common.util;

/**
 * Builds property names for entity queries.
 */
public class Fa {

    /** Joins fields into a select list, e.g. ("id", "number") gives "id,number". */
    public static String comma(String... fields) {
        return String.join(",", fields);
    }

    /** Joins names into a property path, e.g. ("changetypeentry", "changeitem") gives "changetypeentry.changeitem". */
    public static String dot(String... names) {
        return String.join(".", names);
    }

    /** The id property of a reference, e.g. "supplier" gives "supplier_id". */
    public static String id(String reference) {
        // This is plain concatenation, so a null reference gives "null_id" rather than failing.
        return reference + "_id";
    }
}
