// Stand-in for the host platform's API: one property of an entity, with its column and, for a reference, the entity it points to.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {
    private final String name;
    private final String column;
    private final String refEntity;
    private final boolean multi;

    /**
     * From a spec {@code name[>entity][*entity][=column]}: {@code >} a reference, {@code *} a
     * multi-select of that entity (not stored); the column defaults to f + name (+ id for a reference).
     */
    public DynamicProperty(String spec) {
        String[] nameAndColumn = spec.split("=");
        String[] parts = nameAndColumn[0].split("[>*]");
        this.name = parts[0];
        this.refEntity = parts.length > 1 ? parts[1] : null;
        this.multi = nameAndColumn[0].contains("*");
        this.column = nameAndColumn.length > 1 ? nameAndColumn[1] : multi ? null : "f" + name + (refEntity != null ? "id" : "");
    }

    public String getName() {
        return name;
    }

    public String getColumn() {
        return column;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public boolean isReference() {
        return refEntity != null && !multi;
    }
}
