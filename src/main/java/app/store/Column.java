package app.store;

/**
 * A column of a table: its bare name, its SQL type (with constraints) and the table that holds it.
 */
public class Column {
    private final TableName table;
    private final String name;
    private final String type;

    public Column(TableName table, String name, String type) {
        this.table = table;
        this.name = name;
        this.type = type;
    }

    /**
     * @return the bare name of the column
     */
    public String getName() { return this.name; }

    /**
     * @return the SQL type of the column, e.g. "INTEGER NOT NULL"
     */
    public String getType() { return this.type; }

    /**
     * @return the name of the column prefixed with the name of its table, for joins
     */
    public String getQualifiedName() { return this.table.getName() + "." + this.name; }

    @Override
    public String toString() { return this.name; }
}
