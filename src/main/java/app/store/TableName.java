package app.store;

class TableName {
    private String name;

    /**
     * Default constructor to a simple naming table.
     *
     * @param name name of the table
     */
    protected TableName(String name) {
        this.name = name;
    }

    /**
     * Get a name of the table.
     *
     * @return a name of the table.
     */
    public String getName() { return this.name; }

    /**
     * Returns the bare name so instances can be concatenated directly into SQL strings.
     */
    @Override
    public String toString() { return this.name; }
}
