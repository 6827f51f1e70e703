package com.valmeto.profiling.services.ddlgenerator;

/**
 * Information of table.
 *
 */
public final class TableInfo
{	
	private final String tableName;
	
	private final String tableComment;
	
	private static final String EMPTY_STRING = "";
	
	/**
	 * Constructs a {@code TableInfo} with the table name and table comment 
	 * as an empty string.
	 * 
	 * @param tableName Name of the table.
	 */
	public TableInfo (final String tableName)
	{
		// An empty comment means no comment was given.
		this(tableName, EMPTY_STRING);
	}

	/**
	 * Constructs a {@code TableInfo} with the table name and the table comment given. 
	 * 
	 * @param tableName	   Name of the table.
	 * @param tableComment Comment for the table.
	 */
	public TableInfo (final String tableName, final String tableComment)
	{
		if (tableName == null)
		{
			throw new NullPointerException("Table Name is null.");
		}
		
		// Whitespace-only names are rejected, but an accepted name is stored untrimmed.
		if (tableName.trim().isEmpty())
		{
			throw new IllegalArgumentException("Table Name is empty.");
		}
		
		this.tableName = tableName;
		
		// A null or blank comment is stored as "". getTableComment therefore never returns null,
		// and equals, hashCode and toString can use the comment without null checks.
		if (tableComment == null || tableComment.trim().isEmpty())
		{
			this.tableComment = EMPTY_STRING;
		}
		else
		{
			this.tableComment = tableComment;
		}
	}
	
	/**
	 * Table name.
	 * 
	 * @return table name.
	 */
	public String getTableName ()
	{
		return tableName;
	}
	
	/**
	 * Comment on the table.
	 * 
	 * @return comment on the table.
	 */
	public String getTableComment ()
	{
		return tableComment;
	}
	
	@Override
	public boolean equals (Object o)
	{
		if (o == this)
		{
			return true;
		}
		
		if (!(o instanceof TableInfo)) 
		{
			return false;
		}
		
		TableInfo tblInfo = (TableInfo) o;
		
		// Both fields are non-null after construction, so no null checks are needed here.
		return (   tableName.equals(tblInfo.tableName) 
				&& tableComment.equals(tblInfo.tableComment));
	}
	
	@Override
	public int hashCode ()
	{
		// Combines the same two fields that equals compares, keeping hashCode consistent with
		// equals.
		int result = 17 + tableName.hashCode();
		result = 31 * result + tableComment.hashCode();
		return result;
	}
	
	@Override
	public String toString ()
	{
		StringBuilder result = new StringBuilder();
		String NEW_LINE = System.getProperty("line.separator");
	
		result.append("Table Name: " + tableName + NEW_LINE);
		result.append(NEW_LINE);
		if (tableComment.equals(EMPTY_STRING))
		{
			result.append("Table Comment is empty." + NEW_LINE);
		}
		else
		{
			result.append("Table Comment: " + tableComment + NEW_LINE);
		}
		
		return result.toString();
	}
}
