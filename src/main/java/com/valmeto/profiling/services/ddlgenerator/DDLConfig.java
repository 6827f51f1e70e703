package com.valmeto.profiling.services.ddlgenerator;

/*
 *  This class holds all the information required to generate DDL for a set of metadata objects.
 *  <p>
 *  This class is immutable and can be shared among multiple threads.
 */
public final class DDLConfig
{
    private final String createScriptPath;
    private final String dropScriptPath;
    private final DBType targetDB;

    /**
     * All three values are required; a null one throws NullPointerException before any field is
     * assigned.
     */
    public DDLConfig(String createScriptPath, String dropScriptPath, DBType targetDB)
    {
        // validating required parameters
        if (createScriptPath == null)
            throw new NullPointerException("Create Script path is null.");
        // Paths are only checked for null; empty or nonexistent paths are accepted here.
        if (dropScriptPath == null)
            throw new NullPointerException("Drop Script path is null.");
        if (targetDB == null)
            throw new NullPointerException("Target database is null.");

        // initializing required parameters
        this.createScriptPath = createScriptPath;
        this.dropScriptPath = dropScriptPath;
        this.targetDB = targetDB;
    }

    /**
     * @return file path of the create DDL script.
     */
    public String getCreateScriptPath()
    {
        return createScriptPath;
    }

    /**
     * @return file path of the drop DDL script.
     */
    public String getDropScriptPath()
    {
        return dropScriptPath;
    }

    /**
     * @return Target Database of the DDL script.
     */
    public DBType getTargetDB()
    {
        return targetDB;
    }

    /*
     * Returns the representation of the configuration as a String.
     */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        // Lines end with the platform separator, so the text differs between operating systems.
        String NEW_LINE = System.getProperty("line.separator");

        result.append("Create Script: " + createScriptPath + NEW_LINE);
        result.append("Drop Script: " + dropScriptPath + NEW_LINE);
        result.append("Target DB: " + targetDB + NEW_LINE);

        return result.toString();
    }
}
