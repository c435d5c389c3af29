/*
 * Prepares the database registry, finds the catalog database name from a system property or a
 * properties file, looks up its user and password, and launches silvermasterinit with them.
 */
package com.syrorio.rts.rtsutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class NetWareUpgradeDB
{

  public static void main(String[] pars)
  {
  	try {
  		// Conversion runs before initialize, and a failure in either is only printed, so the run
  		// goes on to the name lookup.
  		DBRegistry.convertRC4ToAES();
  		DBRegistry.initialize();
  	} catch (Exception ex) {
  		System.out.println("Cannot init Registry");
  		ex.printStackTrace();
  	}
    
    String dbname = getDBName();
    
    if (null == dbname || "".equals(dbname)) {
    	System.out.println("Cannot get SilverMaster DB name");
  		// Prints the property key that was looked for.
  		System.out.println(SILVERMASTER);
    	return;
    }
    
    String[] userpass = DBRegistry.getDBUserPass(dbname);
    String user = userpass[0];
    String password = userpass[1];

    try {
      Runtime runtime = Runtime.getRuntime();
      // exec does not wait for the process, so main may return while it still runs.
      runtime.exec(new String[] {"silvermasterinit", "-U", user, "-P", password, "-r"});
    } catch (IOException ex) {
      System.out.println("Unable to run silvermastinit: " + ex);
    }
  }
  
  private static String getDBName() {
  	// The system property wins, and the file is read only when it is absent.
  	String tmp = System.getProperty(SILVERMASTER);
  	if (tmp != null) return tmp;
  	Properties prop = new Properties();
  	try {
  		FileInputStream fd = new FileInputStream("SYS:exteNd" + File.separator + "AppServer" + File.separator + "Resources" + File.separator + "httpd.props");
  		try { prop.load(fd); } finally { fd.close(); }
  		return prop.getProperty(SILVERMASTER);
  	} catch (Exception ex) {
  		ex.printStackTrace();
  	}
  	return null;
  }
  
  private static final String SILVERMASTER = "http-server.com.sssw.srv.http.webmaster";
}
