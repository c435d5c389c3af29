package com.syrorio.rts.rtsutil;

import java.sql.SQLException;

/**
 * Identifier manager for SQL identifiers.
 *
 * This class also contains a method for quoting identifiers based on a set
 * of different criteria or rules than the AgoIdentifierManager provides.
 */
public class PvSQLIdentifierManager extends AgoIdentifierManager {

  // Java keywords
  private static final String[] keywords = {
                  "abstract" , "default"  , "if"        , "private"      , "throw" ,
                  "boolean"  , "do"       , "implements", "protected"    , "throws",
                  "break"    , "double"   , "import"    , "public"       , "transient",
                  "byte"     , "else"     , "instanceof", "return"       , "try",
                  "case"     , "extends"  , "int"       , "short"        , "void",
                  "catch"    , "final"    , "interface" , "static"       , "volatile",
                  "char"     , "finally"  , "long"      , "super"        , "while",
                  "class"    , "float"    , "native"    , "switch"       , "false",
                  "const"    , "for"      , "new"       , "synchronized" , "true",
                  "continue" , "goto"     , "package"   , "this"         , "null"
                  };

  /**
   * Result codes of checkIdentifier, within AgoIdentifierManager's codes; 2 is not used here.
   */
  public static final int kSQLIdentifierIsOK = 0;
  public static final int kSQLIdentifierIsAlreadyUsed = 1; 
  public static final int kSQLIdentifierCantBeZeroLength = 3;
  public static final int kSQLIdentifierContainsInvalidCharacters = 5;
  public static final int kSQLIdentifierMustStartWithALetter = kIdentifierCantStartWithANumber;

  private int m_maxLength;
  private String m_extraChars;
  private boolean m_lower;
  private boolean m_upper;
  private boolean m_preserveIdentifiersCase;

  /**
   *
   * @param maxlen int
   * @param extraChars String
   */
  public PvSQLIdentifierManager(int maxlen, String extraChars) {
    m_maxLength = maxlen;
    m_extraChars = extraChars;
  }

  protected String[] getReservedWordList() {
    return keywords;
  }

  /**
   * Determines if an identifier correctly uses characters.
   *
   * @param identifier String           Any name you wish to name an identifier
   * @return Result Integer constant with correct/incorrect info.
   * @see #kSQLIdentifierIsOK
   */
  public int checkIdentifier(String identifier) {

    int result;

    if (identifier.length() == 0)
      return kSQLIdentifierCantBeZeroLength;

    // Identifiers must start with a letter.
    if (Character.isLetter(identifier.charAt(0))) {
      result = kSQLIdentifierIsOK;
    } else {
      result = kSQLIdentifierMustStartWithALetter;
      return result;
    }

    // Other than the first character, identifiers may contain 
    // letters of an appropriate case, digits numbers or unicode/fullwidth
    for (int i = 0; i < identifier.length(); i++) {
      if (Character.isLetterOrDigit(identifier.charAt(i)) ||
          identifier.charAt(i) == '_' ||
          identifier.charAt(i) == '\uff3f') {  // check for wide char support
        // Characters are valid
        // check for case only if the character is actually a letter
        if (Character.isLetter(identifier.charAt(i)) && 
            Character.isUpperCase(identifier.charAt(i)) &&
            m_lower) {
          // Character has the wrong case
          result = kSQLIdentifierContainsInvalidCharacters;
          break;
        } else if (Character.isLetter(identifier.charAt(i)) && 
                   Character.isLowerCase(identifier.charAt(i)) &&
                   m_upper) {
          // character has the wrong case
          result = kSQLIdentifierContainsInvalidCharacters;
          break;
        }
      } else {
        // Identifier contains invalid chars
        result = kSQLIdentifierContainsInvalidCharacters;
        break;
      }
    }
    
    return result;
  }


  /**
   * Create an identifier that is compatible with the current setting, and is
   * absolutely unique.
   *
   * @param name - A name which is compatible with this identifier
   * manager.
   *
   * @return Unique identifier name.
   */
  public String makeNewIdentifier(String name) throws SQLException {
    
    boolean success = false;
    String newName = "";
    String originalName = name;
    
    name = fixSQLIdentifier(name);
    
    while (success == false) {
      newName = makeUniqueIdentifier(name);
      
      // A numeric suffix can push a name past the limit; each loop drops one more character and
      // tries again.
      if (newName.length() <= m_maxLength) {
        success = true;
      } else {
        name = name.substring(0, name.length() - 1);
        
        // Stops once the name is down to one character, ending in the SQLException below.
        if (name.length() <= 1) {
          break;
        }
      }
    }
    if (success == true) {
      return newName;
    } else {
      throw new SQLException("Silverstream - Could not normalize identifier " + originalName);
    }
  }


  private String makeUniqueIdentifier(String s) {
    String name   = s;
    int digit = 1;
    // Appends 1, 2, 3… to the base until the name is neither in use nor reserved, e.g. "x", "x1",
    // "x2".
    for (;isIdentifierInUse(name) || isReservedWord(name); name = s + (digit++))
    ;    // intentionally empty
    return (name);
 }

 /**
  * Can the specified character be used as the first character of an identifier?
  * @return True if yes.
  * @see Character#isJavaLetter
  */
  private boolean isSQLLetter(char ch) {

    if (isWideChar(ch))
      return true;

    if (ch < 'a' || ch > 'z') {
      if (ch < 'A' || ch > 'Z') {
        if (ch != '_') {
          if (m_extraChars != null && !m_extraChars.equals("")) {
            for (int i = 0; i < m_extraChars.length(); i++) {
              if (ch == (m_extraChars.charAt(i)) && Character.isJavaLetter(ch))
                return true;
            }
            return false;
          } else
            return false;
        }
      }
    }
    return true;

  }

  /**
   * Given a non-compliant identifier name returns a compliant SQL identifier name.
   *
   * This function may destroy uniqueness
   *
   * @param id String Non-compliant identifier name
   * @return String Compliant identifier name
   */
  public String fixSQLIdentifier(String id) {

    int sz = id.length();
    if (sz > m_maxLength) {
      id = id.substring(0, m_maxLength);
      sz = m_maxLength;
    }
    StringBuffer sb = new StringBuffer(sz);
    char ch;

    for (int i = 0; i<sz; i++) {
      ch = id.charAt(i);
      // Leading non-letters are dropped; after the first letter, any non-alphanumeric character
      // becomes '_'.
      if (Character.isLetter(ch) || sb.length() != 0) {
        if (!Character.isLetterOrDigit(ch)) {
          ch = '_';
        }
        // fix case for chars only if they are letters
        if ((Character.isLetter(ch) && Character.isUpperCase(ch) && m_lower) &&
            !m_preserveIdentifiersCase) {
          ch = Character.toLowerCase(ch);
        } else if ((Character.isLetter(ch) && Character.isLowerCase(ch) && m_upper) &&
                   !m_preserveIdentifiersCase) {
          ch = Character.toUpperCase(ch);
        }
        sb.append(ch);
      }
    }
        
    // An input with no letters gives "z" so the result is never empty.
    if (sb.length() == 0) {
      sb.append('z');
    }

    return sb.toString();
  }
  
  /**
   * Set the case for checking and fixing newly created identifiers.
   *
   * @param lower boolean If true, check for lower case and fix accordingly
   * @param upper boolean If true, check for upper case and fix accordingly
   */
   public void setCase(boolean lower, boolean upper) {

     m_lower = lower;
     m_upper = upper;

   }
  

   /**
    * Set the PreserveIdentifiersCase flag, indicating whether or not the manager
    * should preserve identifiers' case.
    * @param preserve boolean If true, create new identifiers without 
    * converting case to conform with db requirements.
    */
    public void setPreserveCase(boolean preserve) {

      m_preserveIdentifiersCase = preserve;

    }
    

    /**
     * Quotes a SQL identifier according to case and length rules.
     * @return java.lang.String
     * @param str java.lang.String
     * @param reqUpper boolean
     * @param reqLower boolean
     */
    public static String quoteSQLIdentifier(String str, boolean reqUpper, boolean reqLower) {
      // Does it have a quote already?
      char chQuoteChar = '"';
      // A name that already starts with a double quote is returned unchanged; an empty string
      // throws here.
      if (chQuoteChar == str.charAt(0))
        return str;
      
      // Look to see if the name has characters that need quoting.
       int i;
       int strlen = str.length();
      
        for (i = 0; i < strlen; i++) {

          char c = str.charAt(i);

          // Wide characters always need quoting.
          if (isWideChar(c)) {
            break;
          }

          // Identifiers must start with a letter.
          if (!Character.isLetter(c) && i == 0) {
            break;
          }

          // Other than the first character, identifiers may contain 
          // letters, digits, numbers or unicode
          if (! ((c >= 'a' && c <='z') || 
                 (c >= 'A' && c <='Z') || 
                 (c == '_') ||
                 (Character.isDigit(c)))) {
            break;
          }

          // Is the character mixed case"?
          if (Character.isLetter(c) && !Character.isLowerCase(c) && reqLower) {
            // We want to quote so that we preserve the case.
            break;
          }
          if (Character.isLetter(c) && !Character.isUpperCase(c) && reqUpper) {
            // We want to quote so that we preserve the case.
            break;
          }             
        } // end for

        // Did we find a char at i that had need to be quoted?
        if (i < strlen)
          return chQuoteChar + str.replace("\"", "\"\"") + chQuoteChar;
          
      return str;
    }
    
    
}
