package com.syrorio.rts.exprbuild;

/**
 * A variable an expression may use: its name and its Java type character (as
 * SQLInfo gives it for a column).
 */
public class NamedVariable
{
    private String m_name;
    private char m_javaType;

    /**
     * Instances are built only through fromData.
     */
    private NamedVariable(String name, char javaType)
    {
        m_name = name;
        m_javaType = javaType;
    }

    /**
     * Returns the variable for the given data. The id, the kind and the object
     * arguments are further data of the variable (callers pass 2 and nulls);
     * they are not kept.
     *
     * @param name the name, e.g. "alias.COLUMN"
     * @param javaType the Java type character
     * @param id the id, unique among the variables of an expression
     * @param kind the kind of variable (2 for a table column)
     */
    public static NamedVariable fromData(String name, char javaType, int id, Object data1, Object data2,
                                         int kind, Object data3, Object data4)
    {
        // Every call makes a new object; with no equals of its own, two variables of the same name
        // are not equal.
        return new NamedVariable(name, javaType);
    }

    public String getName()
    {
        return m_name;
    }

    public char getJavaType()
    {
        return m_javaType;
    }
}
