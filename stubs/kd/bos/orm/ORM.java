// Stand-in for the host platform's API: the entity engine behind the service helpers, over kd.bos.db.DB and the entity metadata.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ORM {
    private static final DBRoute ROUTE = DBRoute.of("orm");

    /** A query being built: joins for property paths, then conditions with their parameters. */
    private static class Query {
        final DynamicObjectType root;
        final StringBuilder from;
        final Map<String, String> joins = new HashMap<>();
        final List<Object> params = new ArrayList<>();

        Query(DynamicObjectType root) {
            this.root = root;
            this.from = new StringBuilder(" FROM " + root.getTable() + " t0");
        }

        /** The column expression of a property path such as {@code depresystem.periodtype} or {@code changetypeentry.changeitem}. */
        String column(String path) {
            String alias = "t0";
            DynamicObjectType type = root;
            String[] parts = path.trim().toLowerCase().split("\\.");
            for (int i = 0; i < parts.length - 1; i++) {
                String prefix = String.join(".", Arrays.copyOf(parts, i + 1));
                DynamicObjectType next = type.getEntries().get(parts[i]);
                String on;
                boolean joinedBefore = joins.containsKey(prefix);
                String joined = joins.computeIfAbsent(prefix, k -> "t" + (joins.size() + 1));
                if (next != null) {
                    on = joined + "." + next.getFk() + " = " + alias + "." + type.getPk();
                } else {
                    DynamicProperty ref = property(type, parts[i]);
                    next = MetadataServiceHelper.getDataEntityType(ref.getRefEntity());
                    on = joined + "." + next.getPk() + " = " + alias + "." + ref.getColumn();
                }
                if (!joinedBefore) {
                    from.append(" LEFT JOIN ").append(next.getTable()).append(' ').append(joined).append(" ON ").append(on);
                }
                alias = joined;
                type = next;
            }
            String last = parts[parts.length - 1];
            return alias + "." + ("id".equals(last) ? type.getPk() : property(type, last).getColumn());
        }

        String where(QFilter[] filters) {
            StringBuilder where = new StringBuilder();
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                where.append(where.length() == 0 ? " WHERE " : " AND ");
                String col = column(f.getProperty());
                if ("in".equalsIgnoreCase(f.getCP())) {
                    Object v = f.getValue();
                    Collection<?> values = v == null ? Collections.emptyList() : v instanceof Collection ? (Collection<?>) v
                            : v instanceof Object[] ? Arrays.asList((Object[]) v) : Collections.singletonList(v);
                    where.append(values.isEmpty() ? "1 = 0" : col + " IN (" + placeholders(values.size()) + ")");
                    params.addAll(values);
                } else {
                    where.append(col).append(' ').append(f.getCP()).append(" ?");
                    params.add(f.getValue());
                }
            }
            return where.toString();
        }
    }

    /** "?,?,..." for n parameters. */
    private static String placeholders(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    private static DynamicProperty property(DynamicObjectType type, String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null || p.getColumn() == null) {
            throw new IllegalArgumentException("no stored property '" + name + "' on " + type.getName());
        }
        return p;
    }

    /** Rows holding the selected properties ({@code path} or {@code path alias}, comma separated). */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        Query q = new Query(MetadataServiceHelper.getDataEntityType(entity));
        List<String> names = new ArrayList<>();
        StringBuilder select = new StringBuilder();
        for (String field : selectFields.split(",")) {
            String[] pathAndAlias = field.trim().split("\\s+");
            names.add(pathAndAlias[pathAndAlias.length - 1].toLowerCase());
            select.append(select.length() == 0 ? "SELECT " : ", ").append(q.column(pathAndAlias[0])).append(" c").append(names.size());
        }
        String where = q.where(filters);
        DataSet rows = DB.queryDataSet("orm", ROUTE, select + q.from.toString() + where + " ORDER BY t0." + q.root.getPk(), q.params.toArray());
        DynamicObjectCollection result = new DynamicObjectCollection(null);
        for (Row row : rows) {
            DynamicObject obj = result.addNew();
            for (int i = 0; i < names.size(); i++) {
                obj.set(names.get(i), row.get("c" + (i + 1)));
            }
        }
        return result;
    }

    /** Ids of the entity's objects that pass the filters, without repeats. */
    public static List<Object> queryIds(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : query(entity, "id", filters)) {
            if (!ids.contains(row.getPkValue())) {
                ids.add(row.getPkValue());
            }
        }
        return ids;
    }

    public static DynamicObject loadOne(String entity, Object id) {
        List<DynamicObject> loaded = load(MetadataServiceHelper.getDataEntityType(entity), Collections.singletonList(id));
        return loaded.isEmpty() ? null : loaded.get(0);
    }

    /** Whole objects with their entries, in the order of the ids given; ids not found are left out. */
    public static List<DynamicObject> load(DynamicObjectType type, List<?> ids) {
        Map<String, DynamicObject> byId = read(type, type.getPk(), ids, new HashMap<>());
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject obj = byId.get(String.valueOf(id));
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }

    /** Reads the rows of a type whose key column is one of the values, with their entries, keyed by their own id. */
    private static Map<String, DynamicObject> read(DynamicObjectType type, String keyColumn, List<?> keys, Map<DynamicObject, Object> parents) {
        Map<String, DynamicObject> byId = new LinkedHashMap<>();
        if (keys.isEmpty()) {
            return byId;
        }
        String sql = "SELECT * FROM " + type.getTable() + " WHERE " + keyColumn + " IN (" + placeholders(keys.size()) + ")"
                + (type.getFk() == null ? "" : " ORDER BY fseq, " + type.getPk());
        for (Row row : DB.queryDataSet("orm", ROUTE, sql, keys.toArray())) {
            DynamicObject obj = new DynamicObject(type);
            obj.set("id", row.get(type.getPk()));
            parents.put(obj, row.get(keyColumn));
            for (DynamicProperty p : type.getProperties().values()) {
                if (p.getColumn() != null) {
                    Object v = row.get(p.getColumn());
                    obj.set(p.getName(), p.isReference() && v instanceof Number && ((Number) v).longValue() == 0 ? null : v);
                }
            }
            byId.put(String.valueOf(obj.getPkValue()), obj);
        }
        for (DynamicObjectType entry : type.getEntries().values()) {
            List<Object> parentIds = new ArrayList<>();
            byId.values().forEach(o -> parentIds.add(o.getPkValue()));
            Map<DynamicObject, Object> rowParents = new HashMap<>();
            for (DynamicObject row : read(entry, entry.getFk(), parentIds, rowParents).values()) {
                byId.get(String.valueOf(rowParents.get(row))).getDynamicObjectCollection(entry.getName()).add(row);
            }
        }
        return byId;
    }

    /** Inserts or updates the objects with their entries in one transaction; new objects and rows get new ids. */
    public static void save(DynamicObject[] objects) {
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject obj : objects) {
                    save(obj.getDynamicObjectType(), obj, null, 1);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static void save(DynamicObjectType type, DynamicObject obj, Object parentId, int seq) {
        Map<String, Object> columns = new LinkedHashMap<>();
        for (DynamicProperty p : type.getProperties().values()) {
            if (p.getColumn() != null) {
                columns.put(p.getColumn(), p.isReference() ? obj.get(p.getName() + "_id") : obj.getRaw(p.getName()));
            }
        }
        if (type.getFk() != null) {
            if (columns.get("fseq") == null || "0".equals(columns.get("fseq").toString())) {
                obj.set("seq", seq);
                columns.put("fseq", seq);
            }
            columns.put(type.getFk(), parentId);
        }
        Object id = obj.getPkValue();
        boolean exists = id != null && DB.query(ROUTE, "SELECT 1 FROM " + type.getTable() + " WHERE " + type.getPk() + " = ?", new Object[]{id}, rs -> rs.next());
        if (exists) {
            List<String> sets = new ArrayList<>();
            columns.keySet().forEach(c -> sets.add(c + " = ?"));
            List<Object> params = new ArrayList<>(columns.values());
            params.add(id);
            DB.execute(ROUTE, "UPDATE " + type.getTable() + " SET " + String.join(", ", sets) + " WHERE " + type.getPk() + " = ?", params.toArray());
        } else {
            if (id == null || "0".equals(id.toString())) {
                id = DB.genLongIds(type.getTable(), 1)[0];
                obj.set("id", id);
            }
            columns.values().removeIf(v -> v == null);
            columns.put(type.getPk(), id);
            DB.execute(ROUTE, "INSERT INTO " + type.getTable() + " (" + String.join(", ", columns.keySet()) + ") VALUES ("
                    + placeholders(columns.size()) + ")", columns.values().toArray());
        }
        for (DynamicObjectType entry : type.getEntries().values()) {
            List<Object> kept = new ArrayList<>();
            int rowSeq = 1;
            for (DynamicObject row : obj.getDynamicObjectCollection(entry.getName())) {
                save(entry, row, id, rowSeq++);
                kept.add(row.getPkValue());
            }
            deleteRows(entry, id, kept);
        }
    }

    /** Deletes the entry rows of a parent that are not kept, with their own entry rows. */
    private static void deleteRows(DynamicObjectType entry, Object parentId, List<Object> kept) {
        List<Object> params = new ArrayList<>(kept);
        params.add(0, parentId);
        String notKept = kept.isEmpty() ? "" : " AND " + entry.getPk() + " NOT IN (" + placeholders(kept.size()) + ")";
        List<Object> gone = new ArrayList<>();
        for (Row row : DB.queryDataSet("orm", ROUTE, "SELECT " + entry.getPk() + " FROM " + entry.getTable() + " WHERE " + entry.getFk() + " = ?" + notKept, params.toArray())) {
            gone.add(row.get(entry.getPk()));
        }
        for (Object goneId : gone) {
            for (DynamicObjectType sub : entry.getEntries().values()) {
                deleteRows(sub, goneId, Collections.emptyList());
            }
            DB.execute(ROUTE, "DELETE FROM " + entry.getTable() + " WHERE " + entry.getPk() + " = ?", new Object[]{goneId});
        }
    }
}
