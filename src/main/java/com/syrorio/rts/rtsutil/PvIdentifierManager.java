package com.syrorio.rts.rtsutil;

import javax.lang.model.SourceVersion;

/**
 * Identifier manager for general (non-SQL) names such as relationship names: an
 * identifier follows the Java identifier rules and is not a Java keyword.
 *
 * <p><hr>PvIdentifierManager
 */
public class PvIdentifierManager extends AgoIdentifierManager
{
  /**
   * Java keywords are reserved.
   */
  protected boolean isReservedWord(String id)
  {
    // isKeyword also counts the literals true, false and null.
    return super.isReservedWord(id) || SourceVersion.isKeyword(id);
  }

  /**
   * The first character must be a letter (or '_' or '$'), the others letters, digits,
   * '_' or '$'.
   */
  public int checkIdentifier(String in_id)
  {
    // An empty id throws StringIndexOutOfBoundsException; at least one character is required.
    char ch = in_id.charAt(0);
    if (!Character.isJavaIdentifierStart(ch))
      return Character.isDigit(ch) ? kIdentifierCantStartWithANumber : kIdentifierContainsInvalidCharacters;
    for (int i = 1; i < in_id.length(); i++)
      if (!Character.isJavaIdentifierPart(in_id.charAt(i)))
        return kIdentifierContainsInvalidCharacters;
    return kIdentifierIsOK;
  }

  /**
   * Return name, or name followed by the first number 1, 2, ... that makes it
   * neither used nor reserved.
   *
   * @param name the base name
   * @param add true to register the new identifier as used at once
   */
  public String makeNewIdentifier(String name, boolean add)
  {
    String id = name;
    // The number is added to name, not to the last try: with "a" and "a1" taken, the result is
    // "a2".
    for (int digit = 1; isIdentifierInUse(id) || isReservedWord(id); digit++)
      id = name + digit;
    if (add)
      addIdentifier(id);
    return id;
  }
}
