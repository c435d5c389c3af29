/*
 * Keeps the application server's secrets in binary values under a versioned registry key: a
 * private-key password, a list of mail users, per-database user and password pairs, two dispatcher
 * certificates, and a marker byte for the cipher conversion. Every value passes through
 * writeValData and readValData, which encrypt or decrypt the whole blob with AgCrypto, while a
 * small big-endian codec (writeShort, writeLong, writeString and their readers) lays out the
 * fields. The password value data1 also carries, in its last 8 bytes, the byte lengths of the mail
 * and database values, and the loaders reject a value whose length disagrees. initialize, through
 * load, fills the static cache g_DBUserPass for the current version, and the first write of any
 * kind goes through saveInit so that data1 exists before sizes are patched into it. Overloads
 * without keyVer use the "\\5.0" key.
 */
package com.syrorio.rts.rtsutil;

import com.syrorio.rt.toolkit.AgToolkit;
import com.syrorio.rt.toolkit.AgiRegKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * All state is static, so the class acts as one store per process, and its synchronized static
 * methods share the class monitor.
 */
public class DBRegistry
{
	/**
	 * Package-visible switch for console tracing; trace messages mask passwords with dsp_PassWord,
	 * but database user names are printed.
	 */
	static boolean debug = false;

 	private static final String dsp_PassWord =	"****";

 	
 	/**
 	 * Defaults used by initialize when no registry values exist yet: the default database entry
 	 * gets this user and password, and g_prikeyPwd is set to def_PKPass.
 	 */
 	private static final String	def_DBUser =	"dba";
 	private static final String def_DBPass =	"sql";
 	private static final String def_PKPass =	"test";
 	
 	/**
 	 * Registry value names: data1 holds the private-key password followed by the two size fields,
 	 * data2 the mail users, data3 the database credentials, and data4 and data5 the dispatcher
 	 * certificates.
 	 */
 	private static final String	def_KValName =	"data1";
 	private static final String def_KValMail =	"data2";
 	private static final String def_KValDBUser =	"data3";
 	private static final String def_KValDPCert = 	"data4";
 	private static final String def_KValDPDCert = 	"data5";
 	/**
 	 * convertRC4ToAES skips its work only when the first stored byte of this value equals
 	 * val_KValRC4ToAES.
 	 */
 	private static final String def_KValRC4ToAES = "RC4ToAES";
	private static final byte   val_KValRC4ToAES = (byte)51;
 	
 	/**
 	 * Slot indexes into the 8-byte tail of data1: a size field sits at length - 8 + loc * 4, so
 	 * the mail size takes the first 4 bytes of the tail and the database size the last 4.
 	 */
 	private static final int loc_SizeMail =	0;
 	private static final int loc_SizeDBUser =	1;
 	

 	/**
 	 * Pseudo database name that keys the default credentials in the same table as named databases,
 	 * so getDBNames lists it too.
 	 */
 	public static final String def_defaultDB = "?def-db?";


 	//------------------------
 	private static String g_prikeyPwd =	null;
 	/**
 	 * Cache of the current-version table, mapping a lowercase database name to an encrypted blob
 	 * of user and password strings; it is filled by load or by the first addDBUserPass, and
 	 * getDBUserPass(String) reads only this cache.
 	 */
 	private static Hashtable g_DBUserPass = null;
 	/**
 	 * Certificates cached on the first non-null read by getDPCert and getDPDCert; addDPCert and
 	 * addDPDCert write the registry without updating these fields.
 	 */
 	private static byte[] g_dpCert = null;
 	private static byte[] g_dpdCert = null;
 	
 	/**
 	 * g_inited is set once initialize has loaded or created the values, after which initialize
 	 * skips all registry work; g_initsave is set once saveInit has run without error, so write
 	 * paths call saveInit only until it succeeds.
 	 */
 	private static boolean g_inited =	false;
 	private static boolean g_initsave = 	false;




 	//--------------------------------

 	static final int LOMASK	= 0xF;

 	/**
 	* Method to fetch the priate key password.
 	* This loads the password from the registry,
 	* for installation keys.
 	* @ return a string containing the key password
 	*/
 	public static final String getPriKeyPwd()
 	{

 		// The cached password is set only when defaults are applied, until a password is stored.
 		// Otherwise it is read from the registry on every call.
 		if (g_prikeyPwd != null)
 		{
 			if (debug)
 			{
 				System.out.println("DBRegistry - PriKeyPwd: " +	dsp_PassWord	);
 			}
 			return g_prikeyPwd;
 		}

 		return getPriKeyPwd("\\5.0");

 	}

 	/**
 	* Method to fetch the priate key password.
 	* This loads the password from the registry.
 	* @ return a string containing the key password
 	*/
 	public static final String getPriKeyPwd(String keyVer)
 	{
 		String s = null;
 		// The password string starts at offset 0 of data1, ahead of the size fields; any failure,
 		// including a missing key or value, is swallowed and gives null.
 		try	{
 				byte[] bstr = readValData(def_KValName,  keyVer);
 				s =	readString(bstr,0);
 		} catch(Exception e)
 		{
 			if (debug) System.out.println("DBRegistry - Failed to get PriKeyPwd: " +e);
 		}

 		if (debug)
 		{
 			System.out.println("DBRegistry - PriKeyPwd: (" + dsp_PassWord +")");
 		}
 		return s;
 	}

 	/**
 	* Generates and sets the password
 	* which can be used to decrypt the private key
 	* returns true if successful
 	* @ returns boolean true if successfull.
 	*/
 	public static boolean genPrikeyPwd() throws Exception
 	{

 		// The generated UUID text becomes the new password, stored under the current version.
 		String tmp = com.syrorio.rt.util.UUID.generate().toEncodedString();

 		return  setPrikeyPwd(tmp);
 	}




 	/**
 	* set the password
 	* which can be used to decrypt the private key
 	* returns true if successful
 	* @param prikeyPwd the password to assign
 	* @ returns boolean true if successfull.
 	*/
 	public static boolean setPrikeyPwd(String prikeyPwd) throws Exception
 	{
 		return setPrikeyPwd(prikeyPwd, "\\5.0");
 	}


 	/**
 	* set the password
 	* which can be used to decrypt the private key
 	* returns true if successful
 	* @param prikeyPwd the password to assign
 	* @param keyVer the key version
 	* @ returns boolean true if successfull.
 	*/
 	public static boolean setPrikeyPwd(String prikeyPwd, String keyVer) throws Exception
 	{
 		boolean res = false;
 		try {

 			// The first write must go through saveInit so that data1, data2 and data3 exist;
 			// readSize below reads data1 and depends on it being there.
 			if (!g_initsave)
 			{
 				saveInit(keyVer);
 			}
 			// The sizes are carried over from the old data1 because they describe data2 and data3,
 			// which are not rewritten here. They sit at the tail, so a password of a different
 			// length does not move them: with "test" the value is 2 + 8 + 8 = 18 bytes and the
 			// sizes sit at offsets 10 and 14.
 			int msize =	readSize(loc_SizeMail, keyVer);
 			int	dsize =	readSize(loc_SizeDBUser,	keyVer);

 			ByteArrayOutputStream os =	new ByteArrayOutputStream();
 			writeString(os, prikeyPwd);
 			writeLong(os, msize);
 			writeLong(os, dsize);



 			writeValData(def_KValName,	os.toByteArray(), keyVer);
 			// The stored password replaces the cached default.
 			if (keyVer.equals("\\5.0")) g_prikeyPwd = null;

 			if (debug)
 			{
 				System.out.println("DBRegistry - Set PriKeyPwd: {"+dsp_PassWord+"}");
 			}


 		} catch(Exception e)
 		{
 			if (debug) System.out.println("DBRegistry - Failed to generate private key password: "+e);
 			throw e;
 		}
 	 // Returns true whenever no exception escaped; failures are rethrown to the caller.
 	 return res = true ;
 	}





 	//------------------------------

 	/**
 	*  gets A Vector of mail users
 	* @return a vector of POP3User objects, containing hostname, uid & pwd
 	*/
 	public static final Vector getMailUsers()
 	{
 		return getMailUsers("\\5.0");
 	}

 	/**
 	*  gets A Vector of mail users
 	* @param keyVer the key version
 	* @return a vector of POP3User objects, containing hostname, uid & pwd
 	*/
 	public static final Vector getMailUsers(String keyVer)
 	{
 		try {
 			// readMailUsers checks the stored data2 size against the actual value length; a
 			// mismatch or any read failure is swallowed and gives null, not an empty vector.
 			int	msize =	readSize(loc_SizeMail, keyVer);
 			return readMailUsers(msize, keyVer);

 		} catch(Exception e)
 		{
 			if (debug) System.out.println("DBRegistry - Failed to read mail users: " +e);
 		}
 		return null;
 	}





 	/**
 	* Set the complete Vector of email users
 	* @param mu a merged vector of mailusers.
 	*
 	*/
 	public static boolean setMailUsers(Vector mu) throws Exception
 	{
 		return setMailUsers(mu, "\\5.0");
 	}


 	/**
 	* Set the complete Vector of email users
 	* @param mu a merged vector of mailusers.
 	* @param keyVer the key version
 	*
 	*/
 	public static boolean setMailUsers(Vector mu, String keyVer) throws Exception
 	{
		boolean retval  = false;

 		try {
			// saveMailUsers writes at least the 2-byte count, so len is positive on every normal
			// return and the result is true. A null mu still saves an empty list, then fails at
			// mu.size() inside this try and surfaces as a RuntimeException that carries only the
			// message text.
			int len = saveMailUsers(mu, true, keyVer);
			if (mu.size() == 0)
				retval = true;
			else
				if (len > 0)
					retval = true;

 		} catch (Exception e)
 		{
 			if (debug) System.out.println("DBRegistry - Failed to save mail users: " +e);
 			throw new RuntimeException(e.toString());
 		}


 		if (debug)
 		{
 			System.out.println("DBRegistry - Add MailUser: " +retval);
 		}
 		return retval;
 	}

 	/**
 	* Method to fetch the names of the registered databases
 	*/
 	public static Enumeration getDBNames()
 	{
 		return getDBNames("\\5.0");
 	}

 	/**
 	* Method to fetch the names of the registered databases
 	* @param keyVer the key version
 	*/
 	public static Enumeration getDBNames(String keyVer)
 	{

 		// Enumerates lowercase names, including def_defaultDB once a default user exists; returns
 		// null when no table is cached or loadable.
 		Hashtable tab =	loadDBUserPass(keyVer);

 		if (tab == null) return null;

 		return tab.keys();


 	}



 	//------------------------
 	/**
 	*  gets the default DB user (used when specific DB is null or not found)
 	* @return the default DB user, ie "dba"
 	*/
 	public static final String getDefaultUser()
 	{
 		return getDefaultUser("\\5.0");
 	}

 	/**
 	*  gets the default DB user (used when specific DB is null or not found)
 	* @param keyVer the key version
 	* @return the default DB user, ie "dba"
 	*/
 	public static final String getDefaultUser(String keyVer)
 	{
 		// The lookup goes through loadDBUserPass, so for the current version it reads the cache
 		// and returns null before initialize or load has filled it.
 		String[] vals =	getDBUserPass(def_defaultDB, keyVer);
 		if (vals ==	null) return null;
 		return vals[0];
 	}

 	/**
 	*  gets the default DB password.
 	* @return the default DB password
 	*/
 	public static final String getDefaultPwd()
 	{
 		return getDefaultPwd("\\5.0");
 	}

 	/**
 	*  gets the default DB password
 	* @param 	keyVer the key version
 	* @return the default DB password
 	*/
 	public static final String getDefaultPwd(String keyVer)
 	{
 		String[] vals =	getDBUserPass(def_defaultDB, keyVer);
 		if (vals ==	null) return null;
 		return vals[1];
 	}

 	/**
 	* set the default user & password.
 	*/
 	public static boolean setDefaultUser(String username, String password) throws Exception
 	{
 		return setDefaultUser(username,password, "\\5.0");
 	}

 	/**
 	* set the default user & password.
 	* @param 	keyVer the key version
 	*/
 	public static boolean setDefaultUser(String username, String password, String keyVer) throws Exception
 	{
 		// The default credentials are just the def_defaultDB entry of the database table, so they
 		// are saved the same way as any database.
 		return addDBUserPass(def_defaultDB, username, password, keyVer);
 	}

 	/**
 	* Get the DB user & password for a db
 	* @return the user/password, or null
 	*/
 	public static String[] getDBUserPass(String dbname)
 	{

 	// Reads only the in-memory cache, never the registry, so it returns null until initialize,
 	// load or addDBUserPass has filled g_DBUserPass.
 	return fetchDBUserPass(g_DBUserPass, dbname);
 	}

 	/**
 	* Get the DB user & password for a db
 	* @param 	keyVer the key version
 	* @return the user/password, or null
 	*/
 	public static String[] getDBUserPass(String dbname, String keyVer)
 	{

 	return fetchDBUserPass(loadDBUserPass(keyVer), dbname);
 	}




 	/**
 	*
 	* add database & password
 	*/
 	public static boolean addDBUserPass(String dbname, String username, String password) throws Exception
 	{
 		return addDBUserPass(dbname,username,password, "\\5.0");
 	}


 	/**
 	*
 	* add database & password
 	*/
 	public static boolean addDBUserPass(String dbname, String username, String password, String keyVer) throws Exception
 	{

 		try {

 			// For the current version this is the live cache, so the put below changes
 			// g_DBUserPass directly; for other versions a freshly parsed table is changed and
 			// written back to that version's key.
 			Hashtable tab =	loadDBUserPass(keyVer);
 			if (tab == null)
 			{
 				tab = new Hashtable();
 				// A new table becomes the cache only for the current version, so later reads see
 				// the added entry without a reload.
 				if (keyVer == "\\5.0") g_DBUserPass = tab;
 			}

 			if (debug)
 				System.out.println("DBRegistry - add DB: " + dbname +" " +username+" " +dsp_PassWord);

 			//now add & encrypt
 			ByteArrayOutputStream os =	new ByteArrayOutputStream();

 			writeString(os,	username);
 			writeString(os,	password);
 			byte[] bval = os.toByteArray();

 			// Entries stay encrypted in memory; saveDBUserPass decrypts each one before laying it
 			// into data3, and fetchDBUserPass decrypts it on lookup.
 			bval = com.syrorio.shr.util.AgCrypto.RegEncrypt(bval);



 			// Names are case-insensitive because both put and every lookup lowercase them, so
 			// adding "SALES" after "Sales" replaces the first entry.
 			tab.put(dbname.toLowerCase(), bval);

 			// Rewrites all of data3 and patches its new length into data1, so after each call the
 			// registry matches the table.
 			saveDBUserPass(tab, true, keyVer);

 		} catch(Exception e)
 		{
 			if (debug) System.out.println("DBRegistry - Failed to add DB USER: " +e);
 			throw e;
 		}
 	return true;
 	}


 	/**
 	* del database & password
 	*/
 	public static boolean delDBUserPass(String dbname) throws Exception
 	{
 		return delDBUserPass(dbname, "\\5.0");
 	}
 	/**
 	* del database & password
 	*/
 	public static boolean delDBUserPass(String dbname, String keyVer) throws Exception
 	{
 		boolean res = false;


 		Hashtable tab =	loadDBUserPass(keyVer);
 		if (tab != null)
 		{

 			try	{
 				// Removal uses the lowercase name, and the registry is rewritten only when an
 				// entry was actually removed, so deleting an unknown name returns false without a
 				// write.
 				res = (tab.remove(dbname.toLowerCase()) !=	null);
 				if (res) saveDBUserPass(tab, true, keyVer);

 			} catch(Exception e)
 			{
 				throw e;
 			}
 		}
 		return res;
 	}






 	/**
 	* get SilverMaster Name
 	*/
 	public static String getSilverMasterName()
 	{
 		return getSilverMasterName("\\5.0");

 	}

 	/**
 	* get SilverMaster Name, using specifc version of registry
 	* @return the SilverMaster Name
 	*/
 	public static String getSilverMasterName(String keyVer)
 	{

 		String SilMaster;

 		try  {
 			// A missing key, or any exception while reading the value, gives "" instead of an
 			// exception.
 			AgiRegKey rkSS =	SSKeyOpen(false, false, keyVer);
 			try	{
 				SilMaster =	rkSS.getStringValue("SilverMaster");
 			} finally {
 				rkSS.close();
 			}
 		} catch(Exception e) {
 			SilMaster =	"";
 		}
 		return SilMaster;
 	}





 	//-----------------------------------


 	public static boolean initialize() throws Exception
 	{
 		String keyVer = "\\5.0";

 		// Only the first successful call does any work; g_inited stays true afterwards.
 		if (!g_inited)
 		{
 			if (debug) System.out.print("DBRegistry - loading ... ");

 			g_inited = load();

 			if (g_inited)
 			{
 				if (debug) System.out.println("OK");

 			} else {

 				// Values that exist but fail to parse are reported as corrupt instead of being
 				// overwritten with defaults.
 				if (keysExists(keyVer))
 				{
 					if (debug) System.out.println("FAILED");
 					throw new Exception("Unable to read application server registry key values.\n"+
 					"Registry key corrupt or does not exist");
 				}

 				// defaults
 				if (debug) System.out.println("Initializing with defaults");
 				try {
 					// addDBUserPass triggers saveInit, which creates data1, data2 and data3 from
 					// scratch; g_prikeyPwd then serves def_PKPass from memory until setPrikeyPwd
 					// stores a password. The marker written last makes convertRC4ToAES return
 					// early on a fresh install.
 					addDBUserPass(def_defaultDB, def_DBUser, def_DBPass, keyVer);
 					g_prikeyPwd =	def_PKPass;
 					g_inited = true;
					byte[] bdata = new byte[1];
					bdata[0] = val_KValRC4ToAES;
					if (debug) System.out.println("Writing RC4ToAES flag.");
					writeValData(def_KValRC4ToAES, bdata, keyVer);
 				} catch(Exception e)
 				{
 					throw new Exception("Unable to initialize application server registry key values.");
 				}
 			}
 		}
 		if (debug) System.out.println("DBRegistry.initialize() => "+ g_inited);


 		if (debug)	System.out.print("DBRegistry ");
 		if (debug)	System.out.print("DBUser("+getDefaultUser()+") ");
 		if (debug)	System.out.print("DBPass("+dsp_PassWord+") ");
 		if (debug)	System.out.print("PKPass("+dsp_PassWord+") ");

 		if (debug)
 		{
 			try	{
 				// Trace only; exceptions from readSize are ignored so that tracing cannot fail
 				// initialization.
 				System.out.print("MailUs("+readSize(loc_SizeMail,"\\5.0")+")" );
 			}catch(Exception e){}
 		}
 		if (debug)
 		{
 			try	{
 				System.out.print("DBUser("+readSize(loc_SizeDBUser,"\\5.0")+")" );
 			}catch(Exception e){}
 		}

 		if (debug)	System.out.println();

 	return g_inited;
 	}




	public static synchronized void convertRC4ToAES()
	{
        String keyVer = "\\5.0";
		byte[]  bdata = null;

		try {
			// The marker is read like any other value; a missing or unreadable marker means the
			// conversion runs.
			bdata = readValData(def_KValRC4ToAES, keyVer);
		} catch(Exception e) {}

		// Returns early only when the marker's first byte matches, in which case no value is
		// rewritten.
		if (bdata != null && val_KValRC4ToAES == bdata[0])
		{
			if (debug) System.out.println("No need to run RC4 to AES conversion on registry.");
			return;
		}

		if (debug) System.out.println("RC4 to AES Conversion on registry begin...");

		try {
			// convert key1 (pass phrase)
			bdata = readRC4ValData(def_KValName, keyVer);
			if (bdata != null) {
				writeValData(def_KValName, bdata, keyVer);
			}

			// mail addresses key2
			bdata = readRC4ValData(def_KValMail, keyVer);
			if (bdata != null) {
				writeValData(def_KValMail, bdata, keyVer);
			}

			// DB credentials key3
			bdata = readRC4ValData(def_KValDBUser, keyVer);
			if (bdata != null) {
				writeValData(def_KValDBUser, bdata, keyVer);
			}
		} catch(Exception e) {
			if (debug) System.out.println("Conversion error: "+e);
		}
		// Dispaticher RSA Certificate key4
		try {
   			bdata = readRC4ValData(def_KValDPCert, keyVer);
   			if (bdata != null) {
   			      writeValData(def_KValDPCert, bdata, keyVer);
   			}
  		} catch(Exception e) {
  			if (debug) System.out.println("Conversion of Dispatcher RSA Cert fails: "+e);
		}
		// Dispaticher DSA Certificate key5
		try {
   			bdata = readRC4ValData(def_KValDPDCert, keyVer);
   			if (bdata != null) {
   			      writeValData(def_KValDPDCert, bdata, keyVer);
   			}
  		} catch(Exception e) {
  			if (debug) System.out.println("Conversion of Dispatcher DSA Cert fails: "+e);
		}
		// Adding flag in regisrty
		try {
			// The marker is written even when some conversions above failed, so a later call will
			// not retry them.
			bdata = new byte[1];
			bdata[0] = val_KValRC4ToAES;
			if (debug) System.out.println("Adding flag in registry");
			writeValData(def_KValRC4ToAES, bdata, keyVer);
		} catch(Exception e) {
			if (debug) System.out.println("Writting flag fails "+e);
		}
	}

 	//------------------------------------------------------


 	public static synchronized boolean load() throws Exception
 	{
 		String keyVer = "\\5.0";
 		boolean res = false;
 		// With none of data1, data2 or data3 present there is nothing to load, and initialize then
 		// writes defaults.
 		if ( !keysExists(keyVer))
 		{
 			if (debug) System.out.println("DBRegistry - registry keys do no exist");
 			return false;
 		}

 		try {

 			byte[]	bdata =	readValData(def_KValName, keyVer);
 			// The first short is the password's byte length (-1 for a null password, clamped to
 			// 0), and adding its 2-byte header gives the offset of the mail size, with the
 			// database size 4 bytes later. For "test" this is 8 + 2 = 10, so the sizes are read at
 			// 10 and 14.
 			int	slen  =	readShort(bdata,0);

 			if (slen < 0) slen = 0;
 			slen += 2;
 			int msize =	readLong(bdata,	slen);
 			int	dsize =	readLong(bdata,	slen+4);

 			// Reading data2 checks its length against msize, so a missing or mis-sized value
 			// throws and load returns false; the parsed list itself is not kept.
 			readMailUsers(msize, keyVer);
 			g_DBUserPass =	readDBUserPass(dsize, keyVer);
 			res = true;

 		}catch(Exception e)
 		{
 			if (debug) System.out.println("DBRegistry - Failed to load defaults from registry "+e);
 			if (debug) e.printStackTrace();
 		}

 		if (debug) System.out.println("DBRegistry.load() => "+ res);

 		return res;
 	}




 	private static Hashtable loadDBUserPass(String keyVer)
 	{
		// The current version is served from the cache; any other version is parsed from its own
		// key on every call and is never cached.
		if (keyVer == "\\5.0")
		{
			return g_DBUserPass;
		}
		else
		{
			if (keysExists(keyVer))
		 	{
				try {
					byte[] bdata =readValData(def_KValName,	keyVer);
					int slen     =readShort(bdata,0);

					if (slen < 0) slen = 0;
					slen	 += 2;
					// The mail size is read past, because only the database size is needed to
					// check data3.
					readLong(bdata, slen);
					int dsize =readLong(bdata, slen+4);

					return readDBUserPass(dsize, keyVer);

				}catch(Exception e)
				{
					if (debug) System.out.println("DBRegistry - Failed to load defaults from registry "+e);
					if (debug) e.printStackTrace();
				}
		 	}
			// Returns null when that version's values are absent or cannot be parsed, which
			// addDBUserPass treats as an empty table.
			return null;
		}
 	}


 	private static String[] fetchDBUserPass(Hashtable tab, String dbname)
 	{
 		String[] info =	null;
 		if (tab != null)
 		{
 			try	{
 				if (debug)
 					System.out.println("DBRegistry - get DB: " + dbname);

 				// A null dbname throws here and, like a decryption failure, is swallowed, so the
 				// method returns null.
 				byte[] vals = (byte[])	tab.get(dbname.toLowerCase());
 				if (vals ==	null)
 				{
 					if (debug)
 						System.out.println("DBRegistry - get DB NOT found");
 				}
 				else
 				{
 					//now decrypt
 					vals = com.syrorio.shr.util.AgCrypto.RegDecrypt(vals);

 					ByteArrayInputStream is = new ByteArrayInputStream(vals);
 					info = new String[2];
 					// The decrypted blob holds two length-prefixed strings, the user first, as
 					// written by addDBUserPass; a stored null password reads back as null.
 					info[0]	=readString(is);
 					info[1]	=readString(is);
 					if (debug)
 						System.out.println("DBRegistry - get DB found: " + info[0] +" " +dsp_PassWord);

 				}

 			} catch(Exception e)	{}
 		}
 		return info;
 	}

 	private static boolean keysExists(String keyVer)
 	{
 		// Any one of the three core values is enough; the certificates and the marker are not
 		// checked.
 		return	SSValueExists(def_KValName, keyVer) ||
 				SSValueExists(def_KValMail, keyVer) ||
 				SSValueExists(def_KValDBUser,keyVer);
 	}



 	private static synchronized boolean saveInit(String keyVer) throws Exception
 	{
 		// g_initsave is set before the writes so that the nested saveMailUsers and saveDBUserPass
 		// calls do not re-enter saveInit; on failure it is reset so that the next write tries
 		// again.
 		try {
 		//
 		g_initsave = true;
 		//

 		// first save empty keys to reg


 		//save prikeypwd
 		if (!SSValueExists(def_KValName, keyVer))
 		{
 		// data1 must be written first, because the two saves below patch their sizes into its last
 		// 8 bytes through saveSize; it starts with the current password and both sizes at 0.
 		ByteArrayOutputStream os =	new ByteArrayOutputStream();

 		writeString(os,	getPriKeyPwd());
 		writeLong(os, 0);
 		writeLong(os, 0);

 		byte[] bval = os.toByteArray();
 		writeValData(def_KValName, bval, keyVer);
 		}

 		//save mail users
 		if (!SSValueExists(def_KValMail, keyVer))
 		{
 			// Existing values are left as they are and only absent ones are created, each as an
 			// empty list whose 2-byte count of 0 makes its stored size 2.
 			saveMailUsers(null, true, keyVer);
 		}

 		//save vector of db users
 		if (!SSValueExists(def_KValDBUser, keyVer))
 		{
 			saveDBUserPass(null, true, keyVer);
 		}


 		} catch(Exception e)
 		{
 			g_initsave	= false;
 			if (debug) System.out.println("DBRegistry - Failed to init save: " +e);
 			if (debug) e.printStackTrace();
 		}

 	return g_initsave;
 	}

 	//--------------------------------------------------------------

 	private static final Vector readMailUsers(int msize, String keyVer) throws Exception
 	{

 		Vector mailUsers = new Vector();

 		// Throws if data2 is absent or its decrypted length differs from the size recorded in
 		// data1, so data2 and its size in data1 must always be updated together.
 		byte[] bout =	readValData(def_KValMail, keyVer);

 		if (bout ==	null)
 		{
 			throw new Exception("Internal error: could not read mail users");
 		}

 		if (bout.length != msize)
 		{
 		throw new Exception("Internal error: Registry is value "
 		+def_KValMail +" "+msize+"<>"+bout.length);
 		}

 		ByteArrayInputStream is = new ByteArrayInputStream(bout);
 		// Layout: a signed 16-bit count, then one length-prefixed string per user; a count of 0 or
 		// less gives an empty vector.
 		int	nusers = readShort(is);

 		if (debug) System.out.println("DBRegistry - Loading " +nusers+" MailUsers");

 		if (nusers > 0)
 		{
 			for	(int i=0;i<nusers;i++)	{
 			String s = readString(is);
 			if (debug) System.out.println(" "+i+" - " +s);
 			mailUsers.addElement(new POP3User(s));
 			}
 		}
 		return mailUsers;
 	}

 	private static final synchronized int saveMailUsers(Vector mailUsers, boolean bsavesize, String keyVer) throws Exception
 	{
 		int nusers		= (mailUsers == null)? 0:mailUsers.size();
 		int i			= 0;
		byte[] bout		= null;

 		if (debug) System.out.println("DBRegistry - Saving " + nusers +" MailUsers");

 		// saveSize needs data1 to exist, so the first write of any kind goes through saveInit.
 		if (!g_initsave)
 		{
 			saveInit(keyVer);
 		}

 		ByteArrayOutputStream os =	new ByteArrayOutputStream();
 		writeShort(os, nusers);
 		for	(i=0;i<nusers;i++)
 		{
 			// Each user is stored as its toString text, and readMailUsers rebuilds it with the
 			// POP3User(String) constructor, so the two must agree on that text.
 			writeString(os,	mailUsers.elementAt(i).toString());
 		}

 		bout = os.toByteArray();
 		// With bsavesize false only data2 is rewritten, and a later load would reject it unless
 		// its length is unchanged; every caller here passes true.
 		if (bsavesize)
 		{
 			saveSize(bout.length, loc_SizeMail, keyVer);
 		}
 		writeValData(def_KValMail,	bout, keyVer);

 		return bout.length;
 	}


 	//---------------------------------------------
 	private static final Hashtable readDBUserPass(int dsize, String keyVer) throws Exception
 	{

 		Hashtable tab =	null;
 		// Applies the same size check as readMailUsers, against the data3 size held in data1.
 		byte[] bout =	readValData(def_KValDBUser,	keyVer);

 		if (bout ==	null)
 		{
 			throw new Exception("Internal error: could not read db users");
 		}

 		if (bout.length != dsize)
 		{
 		throw new Exception("Internal error: Registry is value "
 		+def_KValDBUser +" "+dsize+"<>"+bout.length);
 		}

 		ByteArrayInputStream is = new ByteArrayInputStream(bout);
 		// Each record is the database name string, a 16-bit length, and that many bytes of plain
 		// user and password strings; a count of 0 or less returns null rather than an empty table.
 		int	nusers = readShort(is);

 		if (debug) System.out.println("DBRegistry - Loading " +nusers+" DBUserInfo");

 		if (nusers > 0)
 		{
 			tab	= new Hashtable();

 			for	(int i=0;i<nusers;i++)	{

 				String dbname	=readString(is);
 				int	   vlen	=readShort(is);
 				byte[] vals = new byte[vlen];


 				is.read(vals);
				// Records are plain inside data3, whose whole value is encrypted once by
				// writeValData, but the cache keeps each record encrypted, so it is encrypted here
				// to match addDBUserPass and fetchDBUserPass.
				vals = com.syrorio.shr.util.AgCrypto.RegEncrypt(vals);

 				tab.put(dbname.toLowerCase(), vals);
 				if (debug) System.out.println(" "+i+" - " +dbname);
 			}
 		}

 		return tab;
 	}


 	private static final synchronized int saveDBUserPass(Hashtable DBUserPass, boolean bsavesize, String keyVer) throws Exception
 	{

 		int nusers		= (DBUserPass == null)?	0:DBUserPass.size();
 		int i			= 0;
		byte[] bout		= null;

 		if (debug) System.out.println("DBRegistry - Saving " + nusers +" DBUserInfo");

 		if (!g_initsave)
 		{
 			saveInit(keyVer);
 		}

 	ByteArrayOutputStream os =	new ByteArrayOutputStream();
 	writeShort(os, nusers);
 	if (nusers > 0)
 	{

 		// Hashtable enumeration order is unspecified, so record order in data3 can differ between
 		// saves; the reader relies only on the count.
 		Enumeration ks	=	DBUserPass.keys();
 		String dbname;
 		byte[] vals;

 		while (ks.hasMoreElements())
 		{
 			dbname = (String) ks.nextElement();

 			// Keys are already lowercase, so lowercasing again finds the same entry.
 			vals = (byte[])	DBUserPass.get(dbname.toLowerCase());

			// Decrypted to the plain record form that readDBUserPass expects; its length must fit
			// the 16-bit field written next.
			vals = com.syrorio.shr.util.AgCrypto.RegDecrypt(vals);

 			writeString(os, dbname);
 			writeShort(os, vals.length);
 			os.write(vals);
 		}
 	}

 	bout = os.toByteArray();


 	if (bsavesize)
 	{
 		saveSize(bout.length, loc_SizeDBUser, keyVer);

 	}
 	writeValData(def_KValDBUser, bout, keyVer);

 	return bout.length;
 	}




	public static final byte[] getDPCert() throws Exception
	{
		// The value is cached only once a non-null read succeeds, so a missing certificate is
		// looked up again on the next call.
		if (null == g_dpCert) {
			g_dpCert = readValData(def_KValDPCert, "\\5.0");
		}

		return g_dpCert;
	}

	public static final byte[] getDPDCert() throws Exception
	{
		if (null == g_dpdCert) {
			g_dpdCert = readValData(def_KValDPDCert, "\\5.0");
		}

		return g_dpdCert;
	}


	public static final synchronized int addDPCert(byte[] cert) throws Exception
	{
		// A null certificate writes nothing and returns 0; otherwise the certificate's length is
		// returned after the write.
		if (cert == null) {
			return 0;
		}
		writeValData(def_KValDPCert, cert, "\\5.0");
		return cert.length;
	}


	public static final synchronized int addDPDCert(byte[] cert) throws Exception
	{
		if (cert == null) {
			return 0;
		}
		writeValData(def_KValDPDCert, cert, "\\5.0");
		return cert.length;
	}


 	//----------------------------------------------
 	//Get & Write size info

 	private static final void saveSize(int size, int loc, String keyVer) throws Exception
 	{
 	// Patches one size in place: data1's tail holds the mail size at length - 8 and the database
 	// size at length - 4, so for an 18-byte data1, loc 1 writes bytes 14 to 17. data1 must already
 	// exist, which saveInit ensures.
 	byte[] bval = readValData(def_KValName,	keyVer);
 	int	len	= bval.length - 8;

 	len	+= loc*4;
 	writeLong(bval,len,size);

 	writeValData(def_KValName, bval, keyVer);

 	}

 	private static final int readSize(int loc, String keyVer) throws Exception
 	{
 		// Mirror of saveSize: the offset depends only on the value's total length, so the password
 		// string in front may change length freely.
 		byte[] bval =readValData(def_KValName, keyVer);
 		int	len	=bval.length	- 8;
 		len			+= loc*4;
 		int	size =	readLong(bval, len);
 		return size;
 	}


 	//----------------------------------------------------

 	private static final byte[] readValData(String valname, String keyVer) throws Exception
 	{
 		byte[] data;
 		// Each value is decrypted as one blob right after the binary read, and the key is closed
 		// even when reading or decrypting fails.
 		AgiRegKey rkSS = SSKeyOpen(false, false, keyVer);
 		try
 		{
 			data = rkSS.getBinaryValue(valname);
			data = com.syrorio.shr.util.AgCrypto.RegDecrypt(data);
 		}
 		finally
 		{
 			rkSS.close();
 		}
 		return data;
 	}

 	private static final byte[] readRC4ValData(String valname, String keyVer) throws Exception
 	{
 		byte[] data;
 		// Like readValData but with the RC4 decryption; it is used only by convertRC4ToAES.
 		AgiRegKey rkSS = SSKeyOpen(false, false, keyVer);
 		try
 		{
 			data = rkSS.getBinaryValue(valname);
			data = com.syrorio.shr.util.AgCrypto.RegDecryptRC4(data);
 		}
 		finally
 		{
 			rkSS.close();
 		}
 		return data;
 	}


 	private static final void writeValData(String valname, byte[] valdata,	String keyVer)
 	throws Exception
 	{
 		// Opened in create mode so that the key is made if it is absent; the whole value is
 		// encrypted before it is stored.
 		AgiRegKey rkSS = SSKeyOpen(true, true, keyVer);
 		try	{
			valdata = com.syrorio.shr.util.AgCrypto.RegEncrypt(valdata);
 			rkSS.setValue(valname, valdata);
 		} finally {
 			rkSS.close();
 		}
 	}

 	//-------------------------------------------------------

 	private static void writeLong(OutputStream os, int val) throws IOException
 	{
 		// Big-endian: 0x12345678 is written as 12 34 56 78.
 		os.write(0xff &	(val >>	24));
 		os.write(0xff &	(val >>	16));
 		os.write(0xff &	(val >>	8));
 		os.write(0xff &	val);
 	}

 	private static void writeLong(byte[] bytes, int ofs, int val)
 	{
 		bytes[ofs+0] =(byte)(0xff &	(val >>	24));
 		bytes[ofs+1] =(byte)(0xff &	(val >>	16));
 		bytes[ofs+2] =(byte)(0xff &	(val >>	8));
 		bytes[ofs+3] =(byte)(0xff &	val);
 	}



 	private static int readLong(InputStream is) throws IOException
     {
         int val;

         // At end of stream read() returns -1, which the mask turns into 0xFF.
         val  = (is.read()&0xff) << 24;
         val |= (is.read()&0xff) << 16;
         val |= (is.read()&0xff) << 8;
         val |= (is.read()&0xff) ;

         return val;
     }

     private static int readLong(byte[] bytes, int ofs)
     {
         int val;

         // Reads the big-endian form written by writeLong; the masks stop each signed byte from
         // sign-extending into the higher bits.
         val  = (bytes[ofs+0]&0xff) << 24;
         val |= (bytes[ofs+1]&0xff) << 16;
         val |= (bytes[ofs+2]&0xff) << 8;
         val |= (bytes[ofs+3]&0xff) ;

         return val;
     }


     private static void writeShort(OutputStream os, int val) throws IOException
     {
         // Only the low 16 bits are written, and readers sign-extend, so values of 0x8000 and
         // above read back negative.
         os.write(0xff & (val >> 8));
         os.write(0xff & val);
     }

     private static int readShort(InputStream is) throws IOException
     {
         // The high byte sign-extends, as in the byte[] form, so -1 (FF FF) reads back as -1. At end
         // of stream read() returns -1, so a truncated buffer gives a negative length here too.
         int val = (byte) is.read() << 8;
         val |= is.read() & 0xff;

         return val;
     }

 	private static int readShort(byte[] bytes, int ofs) throws IOException
     {
         // bytes[ofs] is a signed byte, so the shift sign-extends: FF FF reads back as -1, the
         // null-string marker.
         int val = bytes[ofs+0] << 8;
         val |= bytes[ofs+1] & 0xff;

         return val;
     }


 	 private static void writeString(OutputStream os, String s)
         throws IOException
     {
         // The length field counts bytes, not chars: null is written as -1, "" as 0, and "ab" as 4
         // followed by 00 61 00 62. Only strings of up to 16383 chars fit the signed field; longer
         // ones read back with a wrong length or as null.
         int n = (s == null) ? -1 : s.length();
         int x = (n > 0) ? n*2 : n;

         writeShort(os, x);

         if (n > 0)
         {
             char[] c = new char[n];

             s.getChars(0, n, c, 0);

             for (int i = 0; i < n; i++)
             {
                 os.write(c[i] >> 8);
                 os.write(c[i] & 0xff);
             }
         }
     }

     private static String readString(InputStream is)
         throws IOException
     {
         String s = null;

         // Halving the byte count gives the char count, and -1 >> 1 stays -1, so a negative field
         // yields null while 0 yields "".
         int n = readShort(is) >> 1;

         if (n == 0)
         {
             s = "";
         }
         else if (n > 0)
         {
             char[] c = new char[n];

             for (int i = 0; i < n; i++)
                 c[i] = (char) readShort(is);
             s= new String(c);
         }

         return s;
     }

 	 private static void skipString(InputStream is) throws IOException
     {
         // Skips the raw byte count, so it must be positioned at a field written by writeString; a
         // null or empty string skips nothing.
         int	n = readShort(is);

         if (n > 0)
         {
 			is.skip(n);
         }
     }
 	private static String readString(byte[] bytes, int ofs)
         throws IOException
     {
         String s = null;

         // The chars start 2 bytes after ofs, which is why ofs is advanced before each read: for
         // "test" at offset 0 the chars are read from offsets 2, 4, 6 and 8.
         int n = readShort(bytes, ofs) >> 1;

         if (n == 0)
         {
             s = "";
         }
         else if (n > 0)
         {
             char[] c = new char[n];

             for (int i = 0; i < n; i++)
             {	ofs+=2;
                 c[i] = (char) readShort(bytes, ofs);
             }
             s= new String(c);
         }

         return s;
     }

 //------------------------------------------------------------------------------



 private static final AgiRegKey SSKeyOpen(boolean bWrite, boolean bCreate, String keyVer) throws Exception
 {
 	int	 flags;
 	String keyRoot;

 	// open mode: create, write or read
 	flags =	(bCreate) ?	4 :
 						(bWrite	?
 							3 :
 							1);

     // Every version string maps to the current root except numeric versions below 4.0: "\\3.5"
     // parses as 3.5 and selects the older root. The version itself is then appended to the root
     // to form the key path.
     if (keyVer.equals("\\5.0"))
     {
         keyRoot = "Software\\Novell\\exteNd\\AppServer";
     }
     else if (keyVer.equals("\\4.0"))
     {
         keyRoot = "Software\\Novell\\exteNd\\AppServer";
     }
     else
     {
         try
         {
             // substring(1) drops the leading backslash; text that is not a number falls back to
             // the current root.
             float ver = Float.parseFloat(keyVer.substring(1));

             if (ver < 4.0)
                 keyRoot = "Software\\SilverStream Software Inc.\\SilverStream";
             else
                 keyRoot = "Software\\Novell\\exteNd\\AppServer";
         }
         catch (Exception ex)
         {
             keyRoot = "Software\\Novell\\exteNd\\AppServer";
         }
     }

 	return AgToolkit.getToolkit().openRegKey(keyRoot + keyVer, 2, flags);
 }

 private static final boolean SSValueExists(String value, String keyVer)
 {
 	try
 	{
 		AgiRegKey key =	SSKeyOpen(false, false, keyVer);
 		// A missing key or a read failure counts as absent; a value is present only when its
 		// binary data is non-null.
 		if (null ==	key)
         {
 			return false;
         }

 		byte[] b = key.getBinaryValue(value);
 		key.close();
 		return (null != b);
 	} catch(Exception ex) {return false;}
 }




 //------------------------------------------------------------------------------
 private static byte[] stretchBytes(byte[] bytes)
 {
 	// Turns each byte into two bytes of 0x40 plus a nibble, low nibble first, so 0x3A becomes
 	// 0x4A, 0x43 and the result holds only bytes 0x40 to 0x4F.
 	int len =  bytes.length;
 	byte[] newBytes = new byte[len*2];
 	int idx = 0;

 	for (int i=0; i<len;i++)
 	{
 		byte b = bytes[i];
 		newBytes[idx++] = (byte) ((b&0x0f)+0x40);
 		newBytes[idx++] = (byte) (((b>>4)&0x0f)+0x40);
 	}
 	return newBytes;
 }

 private static byte[] condenseBytes(byte[] bytes)
 {
 	int len =  bytes.length;
 	// Odd lengths return null; otherwise each pair is rebuilt from its low nibbles, reversing
 	// stretchBytes, so 0x4A, 0x43 gives back 0x3A.
 	if ( 1 == (len%2)) return null;

 	byte[] newBytes = new byte[len/2];
 	byte bl,bh;
 	int idx = 0;


 	for (int i=0; i<len;)
 	{
 		bl = bytes[i++];
 		bl &= 0x0F;
 		bh = bytes[i++];
 		bh &= 0x0F;
 		newBytes[idx++] = (byte)((bh<<4)|bl);
 	}
 	return newBytes;
 }

 public static String encrypt(String s)
 {

 try {
 	ByteArrayOutputStream os =	new ByteArrayOutputStream();
 	// The string is encoded with the same length-prefixed layout as registry strings before
 	// encryption, so that decrypt can use readString.
 	writeString(os, s);

 	byte[] bytes = os.toByteArray();

 	bytes = com.syrorio.shr.util.AgCrypto.RegEncrypt(bytes);

 	bytes = stretchBytes(bytes);
 	// The deprecated hibyte constructor with 0 maps each byte straight to a char, so the result
 	// consists of the chars '@' to 'O'.
 	s = new String(bytes,0);
 	return s;

 	} catch(Exception x)
 	{
 	return null;
 	}

 }

 public static String decrypt(String s)
 {
 // Any exception along the way, for example from a null argument, returns null.
 try {

 	int size = s.length();
 	byte[] bytes = new byte[size];
 	// The deprecated getBytes keeps the low 8 bits of each char, undoing the byte-to-char step
 	// done in encrypt.
 	s.getBytes(0,size,bytes,0);

 	bytes = condenseBytes(bytes);

 	bytes = com.syrorio.shr.util.AgCrypto.RegDecrypt(bytes);

 	ByteArrayInputStream is = new ByteArrayInputStream(bytes);
 	s = readString(is);

 	return s;
 	}catch(Exception x)
 	{
 		return null;
 	}

 }

 public static String decryptRC4(String s)
 {
 try {
 	int size = s.length();
 	byte[] bytes = new byte[size];
 	s.getBytes(0,size,bytes,0);

 	bytes = condenseBytes(bytes);

	// Same steps as decrypt but with the RC4 decryption, for strings encrypted in that form.
	bytes = com.syrorio.shr.util.AgCrypto.RegDecryptRC4(bytes);

 	ByteArrayInputStream is = new ByteArrayInputStream(bytes);
 	s = readString(is);

 	return s;
 	}catch(Exception x)
 	{
 		return null;
 	}

 }


}   // end class
