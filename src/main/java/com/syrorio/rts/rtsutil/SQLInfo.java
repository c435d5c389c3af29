/*
 * Maps JDBC type codes from java.sql.Types to shared Integer constants, upper-case type names and
 * one-character type letters, and maps names back to codes. Every mapping is a stateless static
 * switch or if-chain, so the methods can be called in any order. Codes with no case fall back to
 * OTHER, "OTHER" or 'X'. An extra code, 1234567, which is not a java.sql.Types value, is handled
 * alongside the standard codes under the name UUID. Predicates sort codes into numeric, date-time
 * and string groups, and a second set of members names three version-tracking columns and matches
 * column names against them without regard to case.
 */
package com.syrorio.rts.rtsutil;

import java.sql.Types;

public class SQLInfo
{
    /**
     * Each Integer constant holds the same value as the java.sql.Types constant of the same name
     * (CHAR is 1, DATE is 91, OTHER is 1111), so getSQLType can return these objects for matching
     * codes; UUID's 1234567 has no java.sql.Types counterpart.
     */
    public static final Integer CHAR = new Integer(1);
    public static final Integer VARCHAR = new Integer(12);
    public static final Integer LONGVARCHAR = new Integer(-1);
    public static final Integer NUMERIC = new Integer(2);
    public static final Integer DECIMAL = new Integer(3);
    public static final Integer BIT = new Integer(-7);
    public static final Integer TINYINT = new Integer(-6);
    public static final Integer SMALLINT = new Integer(5);
    public static final Integer INTEGER = new Integer(4);
    public static final Integer BIGINT = new Integer(-5);
    public static final Integer REAL = new Integer(7);
    public static final Integer FLOAT = new Integer(6);
    public static final Integer DOUBLE = new Integer(8);
    public static final Integer BINARY = new Integer(-2);
    public static final Integer VARBINARY = new Integer(-3);
    public static final Integer LONGVARBINARY = new Integer(-4);
    public static final Integer DATE = new Integer(91);
    public static final Integer TIME = new Integer(92);
    public static final Integer TIMESTAMP = new Integer(93);
    public static final Integer UUID = new Integer(1234567);
    public static final Integer BLOB = new Integer(2004);
    public static final Integer CLOB = new Integer(2005);
    public static final Integer OTHER = new Integer(1111);
    /**
     * Type names returned by getSQLTypeString and matched without regard to case by
     * getJavaSQLTypeFromSQLString; each string equals its constant's name.
     */
    public static final String g_CHAR = "CHAR";
    public static final String g_VARCHAR = "VARCHAR";
    public static final String g_LONGVARCHAR = "LONGVARCHAR";
    public static final String g_NUMERIC = "NUMERIC";
    public static final String g_DECIMAL = "DECIMAL";
    public static final String g_BIT = "BIT";
    public static final String g_TINYINT = "TINYINT";
    public static final String g_SMALLINT = "SMALLINT";
    public static final String g_INTEGER = "INTEGER";
    public static final String g_BIGINT = "BIGINT";
    public static final String g_REAL = "REAL";
    public static final String g_FLOAT = "FLOAT";
    public static final String g_DOUBLE = "DOUBLE";
    public static final String g_BINARY = "BINARY";
    public static final String g_VARBINARY = "VARBINARY";
    public static final String g_LONGVARBINARY = "LONGVARBINARY";
    public static final String g_DATE = "DATE";
    public static final String g_TIME = "TIME";
    public static final String g_TIMESTAMP = "TIMESTAMP";
    public static final String g_UUID = "UUID";
    public static final String g_BLOB = "BLOB";
    public static final String g_CLOB = "CLOB";
    public static final String g_OTHER = "OTHER";
    /**
     * Names of the three version-tracking columns; VERSIONCOLUMNS is their count.
     */
    public static final String g_VERSIONUSER = "AgUser";
    public static final String g_VERSIONDATE = "AgDateModified";
    public static final String g_VERSIONVERSION = "AgVersion";
    public static final int VERSIONCOLUMNS = 3;
    /**
     * Versioning mode codes; none of the methods below reads them.
     */
    public static final int NO_VERSIONING = 0;
    public static final int AUTO_VERSIONING = 1;
    public static final int PUBLISH_VERSIONING = 2;

    /**
     * Holds no state, since every member is static.
     */
    public SQLInfo()
    {
    }

    /**
     * Returns the shared constant whose value equals i, for example Types.DECIMAL (3) gives
     * DECIMAL. Because the same objects come back on every call, results can be compared by
     * identity with the fields above. Any code without a case, including Types.NULL, gives OTHER.
     */
    public static final Integer getSQLType(int i)
    {
        switch(i)
        {
        case Types.BIT: 
            return BIT;

        case Types.TINYINT: 
            return TINYINT;

        case Types.BIGINT: 
            return BIGINT;

        case Types.LONGVARBINARY: 
            return LONGVARBINARY;

        case Types.VARBINARY: 
            return VARBINARY;

        case Types.BINARY: 
            return BINARY;

        case Types.LONGVARCHAR: 
            return LONGVARCHAR;

        case Types.CHAR: 
            return CHAR;

        case Types.NUMERIC: 
            return NUMERIC;

        case Types.DECIMAL: 
            return DECIMAL;

        case Types.INTEGER: 
            return INTEGER;

        case Types.SMALLINT: 
            return SMALLINT;

        case Types.FLOAT: 
            return FLOAT;

        case Types.REAL: 
            return REAL;

        case Types.DOUBLE: 
            return DOUBLE;

        case Types.VARCHAR: 
            return VARCHAR;

        case Types.DATE: 
            return DATE;

        case Types.TIME: 
            return TIME;

        case Types.TIMESTAMP: 
            return TIMESTAMP;

        case Types.BLOB: 
            return BLOB;

        case Types.CLOB: 
            return CLOB;

        // The UUID code is tested as a literal because java.sql.Types has no constant for it.
        case 1234567: 
            return UUID;
        }
        return OTHER;
    }

    /**
     * Gives the upper-case name for a code, for example Types.BIGINT (-5) gives "BIGINT". Codes
     * without a case give "OTHER", so the name does not show which unknown code came in.
     */
    public static final String getSQLTypeString(int i)
    {
        switch(i)
        {
        case Types.BIT: 
            return g_BIT;

        case Types.TINYINT: 
            return g_TINYINT;

        case Types.BIGINT: 
            return g_BIGINT;

        case Types.LONGVARBINARY: 
            return g_LONGVARBINARY;

        case Types.VARBINARY: 
            return g_VARBINARY;

        case Types.BINARY: 
            return g_BINARY;

        case Types.LONGVARCHAR: 
            return g_LONGVARCHAR;

        case Types.CHAR: 
            return g_CHAR;

        case Types.NUMERIC: 
            return g_NUMERIC;

        case Types.DECIMAL: 
            return g_DECIMAL;

        case Types.INTEGER: 
            return g_INTEGER;

        case Types.SMALLINT: 
            return g_SMALLINT;

        case Types.FLOAT: 
            return g_FLOAT;

        case Types.REAL: 
            return g_REAL;

        case Types.DOUBLE: 
            return g_DOUBLE;

        case Types.VARCHAR: 
            return g_VARCHAR;

        case Types.DATE: 
            return g_DATE;

        case Types.TIME: 
            return g_TIME;

        case Types.TIMESTAMP: 
            return g_TIMESTAMP;

        case Types.BLOB: 
            return g_BLOB;

        case Types.CLOB: 
            return g_CLOB;

        case 1234567: 
            return g_UUID;
        }
        return g_OTHER;
    }

    /**
     * Unboxes and delegates; a null argument throws NullPointerException from intValue.
     */
    public static final String getSQLTypeString(Integer integer)
    {
        return getSQLTypeString(integer.intValue());
    }

    /**
     * Gives a one-letter code for each type, and several SQL types share a letter: the three
     * binary types give 'y', the three character types give 'S', NUMERIC and DECIMAL give 'N', and
     * FLOAT and DOUBLE both give 'd' while REAL gets its own 'f'. Codes without a case give 'X'.
     */
    public static final char getJavaTypeForSQLType(int i)
    {
        switch(i)
        {
        case Types.BIT: 
            return 'b';

        case Types.TINYINT: 
            return 'B';

        case Types.BIGINT: 
            return 'l';

        case Types.LONGVARBINARY: 
        case Types.VARBINARY: 
        case Types.BINARY: 
            return 'y';

        case Types.LONGVARCHAR: 
        case Types.CHAR: 
        case Types.VARCHAR: 
            return 'S';

        case Types.NUMERIC: 
        case Types.DECIMAL: 
            return 'N';

        case Types.INTEGER: 
            return 'i';

        case Types.SMALLINT: 
            return 's';

        case Types.FLOAT: 
        case Types.DOUBLE: 
            return 'd';

        case Types.REAL: 
            return 'f';

        case Types.DATE: 
            return 'D';

        case Types.TIME: 
            return 't';

        case Types.TIMESTAMP: 
            return 'T';

        case Types.BLOB: 
            return 'z';

        case Types.CLOB: 
            return 'Z';

        case 1234567: 
            return 'U';
        }
        return 'X';
    }

    /**
     * Package-private overload that unboxes and delegates; a null argument throws
     * NullPointerException.
     */
    static final char getJavaTypeForSQLType(Integer integer)
    {
        return getJavaTypeForSQLType(integer.intValue());
    }

    /**
     * Reverses getSQLTypeString by comparing s with each name in turn, ignoring case, so "varchar"
     * gives Types.VARCHAR (12). A name that matches nothing, "OTHER" among them, gives
     * Types.OTHER. A null s throws NullPointerException from the first equalsIgnoreCase call.
     */
    public static int getJavaSQLTypeFromSQLString(String s)
    {
        if(s.equalsIgnoreCase(g_CHAR))
            return Types.CHAR;
        if(s.equalsIgnoreCase(g_VARCHAR))
            return Types.VARCHAR;
        if(s.equalsIgnoreCase(g_LONGVARCHAR))
            return Types.LONGVARCHAR;
        if(s.equalsIgnoreCase(g_NUMERIC))
            return Types.NUMERIC;
        if(s.equalsIgnoreCase(g_DECIMAL))
            return Types.DECIMAL;
        if(s.equalsIgnoreCase(g_BIT))
            return Types.BIT;
        if(s.equalsIgnoreCase(g_TINYINT))
            return Types.TINYINT;
        if(s.equalsIgnoreCase(g_SMALLINT))
            return Types.SMALLINT;
        if(s.equalsIgnoreCase(g_INTEGER))
            return Types.INTEGER;
        if(s.equalsIgnoreCase(g_BIGINT))
            return Types.BIGINT;
        if(s.equalsIgnoreCase(g_REAL))
            return Types.REAL;
        if(s.equalsIgnoreCase(g_FLOAT))
            return Types.FLOAT;
        if(s.equalsIgnoreCase(g_DOUBLE))
            return Types.DOUBLE;
        if(s.equalsIgnoreCase(g_BINARY))
            return Types.BINARY;
        if(s.equalsIgnoreCase(g_VARBINARY))
            return Types.VARBINARY;
        if(s.equalsIgnoreCase(g_LONGVARBINARY))
            return Types.LONGVARBINARY;
        if(s.equalsIgnoreCase(g_DATE))
            return Types.DATE;
        if(s.equalsIgnoreCase(g_TIME))
            return Types.TIME;
        if(s.equalsIgnoreCase(g_TIMESTAMP))
            return Types.TIMESTAMP;
        if(s.equalsIgnoreCase(g_BLOB))
            return Types.BLOB;
        if(s.equalsIgnoreCase(g_CLOB))
            return Types.CLOB;
        // "uuid" in any case maps to the literal 1234567, the same value as the UUID constant.
        if(s.equalsIgnoreCase(g_UUID))
            return 1234567;
        else
            return Types.OTHER;
    }

    /**
     * True only for the nine listed numeric codes. BIT is not treated as a number here, even
     * though getJavaTypeForSQLType gives it its own letter.
     */
    public static boolean isNumberType(int i)
    {
        switch(i)
        {
        case Types.TINYINT: 
        case Types.BIGINT: 
        case Types.NUMERIC: 
        case Types.DECIMAL: 
        case Types.INTEGER: 
        case Types.SMALLINT: 
        case Types.FLOAT: 
        case Types.REAL: 
        case Types.DOUBLE: 
            return true;

        // This group shares its return with default, so every code not listed above, known or not,
        // gives false; the separate false cases below change no result.
        case Types.BIT: 
        case Types.LONGVARBINARY: 
        case Types.VARBINARY: 
        case Types.BINARY: 
        case Types.LONGVARCHAR: 
        case Types.NULL: 
        case Types.CHAR: 
        default:
            return false;

        case Types.VARCHAR: 
            return false;

        case Types.BLOB: 
        case Types.CLOB: 
            return false;

        case 1234567: 
            return false;
        }
    }

    /**
     * True only for DATE, TIME and TIMESTAMP; any other code, including the UUID code, gives
     * false.
     */
    public static boolean isDateTimeType(int i)
    {
        switch(i)
        {
        case Types.DATE: 
        case Types.TIME: 
        case Types.TIMESTAMP: 
            return true;
        }
        return false;
    }

    /**
     * True only for CHAR, VARCHAR and LONGVARCHAR. CLOB gives false even though
     * getJavaTypeForSQLType gives it a letter of its own.
     */
    public static boolean isStringType(int i)
    {
        switch(i)
        {
        case Types.LONGVARCHAR: 
        case Types.CHAR: 
        case Types.VARCHAR: 
            return true;
        }
        return false;
    }

    /**
     * The three getters return the fixed column names so callers do not need to refer to the
     * constants directly.
     */
    public static final String getVersionVersionName()
    {
        return g_VERSIONVERSION;
    }

    public static final String getVersionUserName()
    {
        return g_VERSIONUSER;
    }

    public static final String getVersionDateName()
    {
        return g_VERSIONDATE;
    }

    /**
     * Matches s against the three version column names ignoring case, so "agversion" and "AGUSER"
     * both give true. A null s throws NullPointerException, and a name with extra spaces does not
     * match because nothing is trimmed.
     */
    public static final boolean isVersionColumn(String s)
    {
        if(s.equalsIgnoreCase(g_VERSIONUSER) || s.equalsIgnoreCase(g_VERSIONDATE) || s.equalsIgnoreCase(g_VERSIONVERSION))
            return true;
        else
            return false;
    }
}
