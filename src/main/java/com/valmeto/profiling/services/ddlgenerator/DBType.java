package com.valmeto.profiling.services.ddlgenerator;

/**
 * Enum for the list of supported target databases.
 */
public enum DBType
{
    
    /**
     * Supported target databases; DDLConfig requires one of these and rejects null.
     */
    ORACLE,
    SQLSERVER,
    DB2;

}
