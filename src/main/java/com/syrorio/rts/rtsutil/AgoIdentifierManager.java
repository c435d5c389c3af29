package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.UtilStrings;

import java.util.Enumeration;
import java.util.Hashtable;

/**
* Provide a central place to handle manipulations of identifiers (like
* object names).
*
* <p><hr>AgoIdentifierManager
*/
public abstract class AgoIdentifierManager
{
  /**
   * Status codes run 0 to LAST_ERROR. displayIdentifierError switches on the literal values, so
   * renumbering these means updating that switch too.
   */
  public static final int kIdentifierIsOK = 0;
  public static final int kIdentifierIsAlreadyUsed = 1;
  public static final int kIdentifierIsAReservedWord = 2;
  public static final int kIdentifierCantBeZeroLength = 3;
  public static final int kIdentifierCantStartWithANumber = 4;
  public static final int kIdentifierContainsInvalidCharacters = 5;
  public static final int LAST_ERROR = kIdentifierContainsInvalidCharacters;

  private Hashtable m_used; // list of identifiers that are in use
  /**
   * a list of reserved identifiers
   */
  private Hashtable m_reservedWordList;

  public AgoIdentifierManager()
  {
    m_used = new Hashtable();
    // This calls an overridable method from the constructor, so a subclass override runs before
    // the subclass's own fields are initialised. It must not depend on them.
    buildReservedWordList(getReservedWordList());
  }

  /**
  * Return an array of Strings containing reserved identifiers
  * specific to the managed domain.
  */
  protected String [] getReservedWordList(){
    // Null means no reserved words. m_reservedWordList then stays null, and isReservedWord treats
    // that as nothing reserved.
    return null;
  }

  private final void buildReservedWordList(String [] wordlist)
  {
    if(wordlist == null)
      return;
    int asize = wordlist.length;
    // The table is sized to the word count. Duplicate words collapse into one key, and a null
    // element makes Hashtable.put throw.
    m_reservedWordList = new Hashtable(asize);
    for (int i=0; i < asize; ++i)
    	m_reservedWordList.put(wordlist[i], wordlist[i]);
  }

  /**
  * Add the given identifier into the master identifier list.
  */
  public void addIdentifier( String in_id )
  {
    // Hashtable rejects null keys and values, so a null identifier throws here. A duplicate simply
    // overwrites and is not counted twice.
    this.m_used.put(in_id,in_id);
  }

  /**
  * Remove the given identifier from the master identifier list.
  */
  public void removeIdentifier( String in_id )
  {
    // Removing an identifier that is not present does nothing.
    this.m_used.remove(in_id);
  }

  /**
  * Return true or false if the given string is in use as an identifier.
  * Does not do syntax checking; this is just a master
  * is-this-already-used identifier checker.
  *
  * @see #isIdentifierOKAndUnique
  */
  protected boolean isIdentifierInUse( String in_id )
  {
    return(m_used.containsKey(in_id));
  }

  /**
  * Return an integer status if the string is a valid and unique identifier.
  */
  public int isIdentifierOKAndUnique( String in_id )
  {
    // Syntax is checked before uniqueness, so an invalid identifier reports its syntax error even
    // if it is also in use.
    int result = isIdentifierOK(in_id);
    if(result != kIdentifierIsOK)
      return(result);
    if(this.isIdentifierInUse(in_id))
      return(kIdentifierIsAlreadyUsed);
    else
      return(kIdentifierIsOK);
  }

   protected boolean isReservedWord(String id){
   		// The null check is needed because buildReservedWordList leaves the table unset when the
   		// subclass supplies no list.
   		return this.m_reservedWordList != null && this.m_reservedWordList.containsKey(id);
  }

  /**
  * Return an integer status if the string is a valid identifier.
  * Rejects empty and reserved identifiers; all further syntax checks
  * are done by checkIdentifier.
  *
  * @see #isIdentifierInUse
  * @see #isIdentifierOKAndUnique
  */
  public int isIdentifierOK( String in_id )
  {
    // Null is reported the same as empty, and this check comes first so that later checks never
    // see null.
    if(in_id == null || in_id.length() == 0)
      return(kIdentifierCantBeZeroLength);

    if(isReservedWord(in_id))
      return(kIdentifierIsAReservedWord);

    return checkIdentifier(in_id);
  }
  /**
   * Subclasses get only non-null, non-empty, non-reserved strings here. They must return one of
   * the k-status constants so displayIdentifierError can map it.
   */
  protected abstract int checkIdentifier(String in_id);

  /**
  * Return true or false if the string is a valid identifier. Calls
  * isIdentifierOK and reports an error to the display, if one is given.
  */
  static public boolean isIdentifierOK(AgoIdentifierManager in_manager, String in_id, AgiMessageDisplay in_display)
  {
    boolean result = true;

    int returnv = in_manager.isIdentifierOK(in_id);
    if(returnv != kIdentifierIsOK)
    {
      result=false;
      if(in_display != null)
        displayIdentifierError(in_display, in_id, returnv);
    }
    return(result);
  }

  /**
  * Return true or false if the string is a valid and unique identifier.
  *
  * @see #isIdentifierInUse
  * @see #isIdentifierOK
  */
  static public boolean isIdentifierOKAndUnique(AgoIdentifierManager in_manager, String in_id, AgiMessageDisplay in_display)
  {
    boolean result = true;

    int returnv=in_manager.isIdentifierOKAndUnique(in_id);
    if(returnv != kIdentifierIsOK)
    {
      result=false;
      if(in_display != null)
        displayIdentifierError(in_display, in_id, returnv);
    }
    return(result);
  }

  /**
  * Center the error message display so identifier errors display uniformly.
  */
  static public void displayIdentifierError(AgiMessageDisplay in_display, String value, int status)
  {
    // This maps a status code to a resource message id. For example, status 2 (reserved word) uses
    // message 18, and any unknown status falls back to 19. Status 0 returns without displaying
    // anything.
    int msgid = 0;
    switch(status)
    {
      case kIdentifierIsOK:
      	return;
      case kIdentifierIsAlreadyUsed:
        msgid = 17;
        break;
      case kIdentifierIsAReservedWord:
        msgid = 18;
        break;
      case kIdentifierCantBeZeroLength:
      	msgid = 14;
      	break;
      case kIdentifierCantStartWithANumber:
        msgid = 15;
        break;
      case kIdentifierContainsInvalidCharacters:
        msgid = 16;
        break;
      default:
      	msgid = 19;
    }
    // The message is the resource string 12 header followed by the formatted message, with the
    // identifier substituted in.
    AgoRsrcMgr irs = UtilStrings.getIC();
    String msg = irs.buildMessage(msgid, value, null);
	String header = irs.getString(12);	/* message header */
    in_display.displayMessage(new StringBuffer().append(header).append(msg).toString());
  }

  /**
  * Dump the identifier list to System.out.
  */
  public final void DEBUGDump()
  {
    Enumeration itr = m_used.keys();
    System.out.println("dumping identifiers for " + this);
    while(itr.hasMoreElements())
    {
      String s = (String) itr.nextElement();
      System.out.println(s);
    }
  }

  /**
  * Check the character value to see if it is part of the 0-127 Ascii subset.
  */
  static public boolean isAsciiChar(char ch)
  {
    // The mask 0xFF80 keeps bits 7 to 15, so the result is zero only for 0 to 127. For example,
    // 'A' (0x41) passes and 0x80 fails.
    return (ch & 0xFF80) == 0;
  }

  /**
  * Check the string to see if it is part of the 0-127 Ascii subset.
  */
  static public boolean isAsciiString(String s)
  {
    // An empty string counts as ASCII. A null string throws.
    for(int i = 0, size = s.length(); i < size; ++i)
      if (!isAsciiChar(s.charAt(i))) return false;
    return true;
  }

  /**
  * Display appropriate character ascii invalid error message.
  */
  static public boolean isAscii(String value, AgiMessageDisplay in_display)
  {
    boolean asc_result=isAsciiString(value);
    // Unlike the static isIdentifierOK methods, in_display is not null-checked here, so the caller
    // must supply one when the string is not ASCII.
    if (!asc_result)
      displayIdentifierError(in_display, value, kIdentifierContainsInvalidCharacters);
    return asc_result;
  }

  /**
  * Check the character value to see if it is part of the 256-65535 UniCode
  * subset.
  */
  static public boolean isWideChar(char ch)
  {
    // Values from 128 to 255 are neither ASCII nor wide. They pass this check but fail
    // isAsciiChar.
    return(ch > 255);
  }

  /**
  * Check whether the string contains a character of the 256-65535 UniCode
  * subset.
  */
  static public boolean isWideCharIncluded(String value)
  {
    boolean wide_char_included = false;
    for (int i = 0, size = value.length(); i < size; ++i)
    {
      if (isWideChar(value.charAt(i)))
      {
        wide_char_included = true;
        break;
      }
    }
    return wide_char_included;
  }

  /**
  * Display appropriate invalid character error message if wide characters
  * are included.
  */
  static public boolean areWideCharsIncluded(String value, AgiMessageDisplay in_display)
  {
    boolean wide_char_included = isWideCharIncluded(value);
    if (wide_char_included)
      displayIdentifierError(in_display, value, kIdentifierContainsInvalidCharacters);
    return wide_char_included;
  }

}//class
