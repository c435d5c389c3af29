package com.syrorio.rts.rtsutil;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * A POP3User represents information about a POP3 mailbox. 
 */
public class POP3User {
  /**
   * Constructor
   */
  public POP3User(String serv, int port, String user, String psw) {
    this(serv,port,user,psw,"Pop3","AgoMail");
  }

  /**
   * Constructor
   */
  public POP3User(String serv, int port, String user, String psw, String proto, String mo) {
    m_server = serv;
    m_port = port;
    m_user = user;
    m_password = psw;
    m_protocol = proto;
    m_mailopt = mo;
  }

  /**
   * Construct a POP3User object from an strring. The string must contain a
   * concatenation of server + port + user + password + protocol + mailopt. 
   * This constructor better accomany equals() as it allows comparison
   * without drilling down into individual properties.
   *
   * @param popuser pop3 user info
   */
  public POP3User(String popuser) {
    // The fields are split on "|", which URLEncoder never produces, so encoded user and password
    // cannot break the split.
    String[] st = popuser.split("\\|", -1);
    int tc = st.length;
    
    // a 4-part string lacks protocol and mailopt, which get defaults
    if (tc == 6) {
      String[] ss = new String[tc];
      for(int i=0;i<tc;i++)ss[i]=st[i];
      initialize(ss);
    }
    else if (tc == 4) {
      String[] ss = new String[tc+2];
      for(int i=0;i<tc;i++)ss[i]=st[i];
      ss[tc+0]="Pop3";
      ss[tc+1]="AgoMail";
      initialize(ss);
    }
  }

  /**
   * Constructor
   */
  public POP3User(String[] cs) { initialize(cs); }

  public POP3User() {}
    
  /**
   * Sets all properties from server, port, user, password, protocol and mailopt.
   * @return false if the array does not have six entries or decoding fails
   */
  public boolean initialize(String[] cs) {
    if (cs.length != 6) {
      return(false);
    }
    
    m_server=cs[0];
    // A non-numeric port throws NumberFormatException, which is not caught here.
    m_port=Integer.parseInt(cs[1]);
    try {
        // User and password are URL-decoded to reverse the encoding done by toString.
        m_user = URLDecoder.decode(cs[2]);
        m_password = URLDecoder.decode(cs[3]);
    }
    catch(Exception ex) { return(false); }
    m_protocol=cs[4];
    m_mailopt=cs[5];
    return(true);
  }

  private String m_server = "";
  private int m_port = -1;
  private String m_user = "";
  private String m_password = "";
  private String m_protocol = "";
  private String m_mailopt = "";

  /**
   * Compare based on the "real" properties of this object: user name, server name and port.
   */
  public boolean equals(Object obj) {
    if (( obj instanceof POP3User) == false) {
      return(false);
    }
    POP3User lpu = (POP3User) obj;
    // Password, protocol and mailopt are ignored, so two entries differing only there are equal.
    return(m_user.equals(lpu.m_user) && m_server.equals(lpu.m_server) &&  m_port == lpu.m_port);
  }

  /**
   *
   * @return String
   */
  public String getServer() { return(m_server); }

  public int getPort() { return(m_port); }

  /**
   *
   * @return String */
  public String getUser() {
    
    return(m_user);
    
  }

  public String getPassword() { return(m_password); }

  public String getProtocol() { return(m_protocol); }

  public String getMailopt() { return(m_mailopt); }

  public String getObscuredPassword() {
      return("********");
  }

  /**
   * Hashes the properties that equals() compares: user name, server name and port.
   */
  public int hashCode() { return((m_user + "|" + m_server + "|" + m_port).hashCode()); }

  
  /**
   * Returns a "PopUser object" string: serv + port + user +
   * password + protocol + mailopt.
   */
  public String toString() { 
     // Example: server "m", port 110, user "a b" gives "m|110|a+b|…"; the POP3User(String)
     // constructor reads this form back.
     return(new StringBuffer().append(m_server).append("|").append(m_port).append("|").
            append(URLEncoder.encode(m_user)).append("|").
            append(URLEncoder.encode(m_password)).append("|"). 
            append(m_protocol).append("|").
            append(m_mailopt).toString()); 
  }
}
