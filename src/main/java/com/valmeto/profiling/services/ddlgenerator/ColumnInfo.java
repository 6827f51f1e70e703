package com.valmeto.profiling.services.ddlgenerator;

import com.valmeto.metadata.common.typesystem.DataType;

/*
 *  This class holds all the information required to generate DDL for a single column.
 *  <p>
 *  This class is immutable.
 */

public final class ColumnInfo
{
    private final String columnName;
    private final DataType columnDataType;
    private final long precision;
    private final int scale;
    private final String columnComment;
    private final boolean isNull;
    private final boolean isUnique;

    private static final String EMPTY_STRING = "";

    /*
     * This class enables the construction of a ColumnInfo object.
     */    
    public static class Builder
    {
        // required parameters
        private final String columnName;
        private final DataType columnDataType;
        private final long precision;
        private final int scale;

        // optional parameters
        private String columnComment = EMPTY_STRING;
        /**
         * Unless set, a column is built as not nullable and not unique.
         */
        private boolean isNull = false;
        private boolean isUnique = false;

        /**
         * Creates a Builder object using the required parameters.
         * <p>
         * 
         * @param columnName
         *            name of the column. not null, not empty. (spaces in name are allowed. user is responsible to
         *            supply a valid column name.)
         * @param columnDataType
         *            source DataType (of the column). not null, with a valid DataType name.
         * @param precision
         *            precision of the column data type.
         * @param scale
         *            scale of the column data type.
         */
        public Builder(String columnName, DataType columnDataType, long precision, int scale)
        {
            // validating required parameters
            if (columnName == null)
                throw new NullPointerException("Column Name is null.");
            // A blank name such as "   " is rejected, yet an accepted name is kept exactly as
            // given, without trimming.
            if (columnName.trim().isEmpty())
                throw new IllegalArgumentException("Column Name is empty.");

            if (columnDataType == null)
                throw new NullPointerException("Column DataType is null.");

            String dataTypeName = columnDataType.getName();
            // The type name must be usable because equals, hashCode and toString all read
            // getName() rather than comparing the DataType itself.
            if (dataTypeName == null || dataTypeName.trim().isEmpty())
                throw new IllegalArgumentException("Column DataType Name is either null or empty.");

            // initializing required parameters
            this.columnName = columnName;
            this.columnDataType = columnDataType;
            // Precision and scale are not range checked; zero or negative values pass through
            // unchanged.
            this.precision = precision;
            this.scale = scale;
        }

        /**
         * Optional parameter. comment for the column. null or blank becomes empty. default is empty.
         *
         * @param columnComment
         * @return Builder
         */
        public Builder comment(String columnComment)
        {
            // Turning null and blank into the empty string keeps columnComment non-null, so
            // equals, hashCode and toString need no null checks; null and "  " end up equal.
            this.columnComment = ((columnComment == null) || (columnComment.trim().isEmpty())) ? EMPTY_STRING : columnComment;
            return this;
        }

        /**
         * Optional parameter. is column nullable ? default is false.
         *
         * @param isNull
         * @return Builder
         */
        public Builder isNull(boolean isNull)
        {
            this.isNull = isNull;
            return this;
        }

        /**
         * Optional parameter. is column unique ? default is false.
         *
         * @param isUnique
         * @return Builder
         */
        public Builder isUnique(boolean isUnique)
        {
            this.isUnique = isUnique;
            return this;
        }

        public ColumnInfo build()
        {
            // Each call copies the builder's current values, so later setter calls on the same
            // builder do not change objects already built.
            return new ColumnInfo(this);
        }
    }

    private ColumnInfo(Builder builder)
    {
        // required parameters
        columnName = builder.columnName;
        columnDataType = builder.columnDataType;
        precision = builder.precision;
        scale = builder.scale;

        // optional parameters
        columnComment = builder.columnComment;
        isNull = builder.isNull;
        isUnique = builder.isUnique;

    }

    /**
     * @return name of column.
     */
    public String getColumnName()
    {
        return columnName;
    }

    /**
     * @return source DataType of column.
     */
    public DataType getDataType()
    {
        return columnDataType;
    }

    /**
     * @return precision of the column data type.
     */
    public long getPrecision()
    {
        return precision;
    }

    /**
     * @return scale of the column data type.
     */
    public int getScale()
    {
        return scale;
    }

    /**
     * @return comment for column.
     */
    public String getColumnComment()
    {
        return columnComment;
    }

    /**
     * @return true if column is found nullable, false otherwise.
     */
    public boolean isNull()
    {
        return isNull;
    }

    /**
     * @return true if column is found unique, false otherwise.
     */
    public boolean isUnique()
    {
        return isUnique;
    }

    /*
     * Returns true if the given object is equal to this ColumnInfo object.
     * <p>
     * Two column info objects are considered equal only if their respective column information are same. 
     * Data types are compared by name; column names are case sensitive.
     */    
    @Override
    public boolean equals(Object o)
    {
        if (o == this)
            return true;

        if (!(o instanceof ColumnInfo))
            return false;

        ColumnInfo colInfo = (ColumnInfo) o;

        // DataTypes are matched by name only, so two distinct DataType objects with the same name
        // compare equal; hashCode must hash the same fields.
        return columnName.equals(colInfo.columnName) && columnDataType.getName().equals(colInfo.columnDataType.getName()) &&
               precision == colInfo.precision && scale == colInfo.scale && columnComment.equals(colInfo.columnComment) &&
               isNull == colInfo.isNull && isUnique == colInfo.isUnique;
    }

    /*
     * Returns a hash code value for this object.
     */    
    @Override
    public int hashCode()
    {
        int result = 17 + columnName.hashCode();
        result = 31 * result + columnDataType.getName().hashCode();
        // Folds the 64-bit precision into an int: for precision 4294967297 (2^32 + 1) the high and
        // low halves are both 1, and their XOR cast to int gives 0.
        result = 31 * result + (int) (precision ^ precision >>> 32);
        result = 31 * result + scale;
        result = 31 * result + columnComment.hashCode();
        result = 31 * result + (isNull ? 1 : 0);
        result = 31 * result + (isUnique ? 1 : 0);
        return result;
    }

    /*
     * Returns the representation of the column as a String.
     */    
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        String NEW_LINE = System.getProperty("line.separator");

        result.append("Column Name: " + columnName + NEW_LINE);
        result.append("Data Type: " + columnDataType.getName() + NEW_LINE);
        result.append("Precision: " + precision + NEW_LINE);
        result.append("Scale: " + scale + NEW_LINE);
        // columnComment is never null here, so the empty value means the comment was absent or
        // blank.
        if (columnComment.equals(EMPTY_STRING))
            result.append("Column Comment is empty." + NEW_LINE);
        else
            result.append("Column Comment: " + columnComment + NEW_LINE);
        result.append("isNull: " + isNull + NEW_LINE);
        result.append("isUnique: " + isUnique + NEW_LINE);

        return result.toString();
    }

}
