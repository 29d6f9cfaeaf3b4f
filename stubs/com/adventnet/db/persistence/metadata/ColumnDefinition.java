// Stands in for the surrounding server's schema model: one column of a table definition.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition implements Cloneable
{
    private String columnName;
    private String dataType;
    private int maxLength = -1;
    private boolean nullable = true;
    private Object defaultValue;

    public ColumnDefinition(String columnName, String dataType, int maxLength, boolean nullable, Object defaultValue)
    {
        this.columnName = columnName;
        this.dataType = dataType;
        this.maxLength = maxLength;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public String getDataType()
    {
        return dataType;
    }

    public int getMaxLength()
    {
        return maxLength;
    }

    public boolean isNullable()
    {
        return nullable;
    }

    public Object getDefaultValue()
    {
        return defaultValue;
    }

    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }

    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    public void setNullable(boolean nullable)
    {
        this.nullable = nullable;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ColumnDefinition))
        {
            return false;
        }
        ColumnDefinition other = (ColumnDefinition) obj;
        return dataType.equalsIgnoreCase(other.dataType) && maxLength == other.maxLength && nullable == other.nullable;
    }

    @Override
    public int hashCode()
    {
        return dataType.toUpperCase().hashCode() * 31 + maxLength;
    }

    @Override
    public String toString()
    {
        return columnName + " " + dataType + (maxLength != -1 ? "(" + maxLength + ")" : "") + (nullable ? "" : " NOT NULL");
    }
}
