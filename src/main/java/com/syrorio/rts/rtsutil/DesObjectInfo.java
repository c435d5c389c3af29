package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataTypeEnumeration;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;

import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Provides access to a group of interrelated properties related to an SilverStream
 * design object. The main pieces of information are type, subtype, and URL.
 * This information must match information in AGC, such as form extension,
 * package directory, and so on.
 * <p>
 * When DesObjectInfo gets the URL or other information, it may make requests
 * to the SilverStream server as needed to get the requested information.
 * @see DesObjectInfoPart
 * @see DesObjectInfoHelper
 */
public class DesObjectInfo {
//=======================================================================
// PUBLIC INTERFACE

	//-----------------------------------------------------------------------
	// Methods - GET information from this DesObjectInfo

	/**
	 * Returns the type of this object, such as "Forms", "View", or
	 * "Application Object".
	 * <p>
	 * This type is not always the same as an Agent type such as "ObjectType",
	 *    or "MessageType".
	 * @exception  On an invalid, unrecognized, or unknown type.
	 * @return  The type. If there is no relevant type, null will be returned.
	 */
	public String getType() throws Exception {
		determineType();
		return m_type;
	}

	/**
	 * Returns the subtype of this object, such as "_Page", or "EAR".
	 * <p>
	 * This subtype is not the same as an Agent sub-type such as "ObjectType",
	 *    or "MessageType".
	 * @exception  On an invalid, unrecognized, or unknown subtype.
	 * @return  The subtype. If there is no relevant subtype, null will be returned.
	 */
	public String getSubtype() throws Exception {
		determineSubType();
		return m_subtype;
	}

	/**
	 * Returns the URL.
	 * <p>
	 * Note that for DesObjectInfo's that were constructed with just the
	 * type and subtype, no URL will have been specified.
	 * @return  The URL, or null if unknown.
	 */
	URL getURL() {
		return m_url;
	}

	/**
	 * Returns name of the object.
	 * <p>
	 * @exception  On invalid, unrecognized, or unknown whatever.
	 * @return  The name of the object, or null if not meaningful.
	 */
	public String getName() throws Exception {
		if (m_name == null) {
			determineType();  // may find m_url
			// isDirectory needs m_type to be set. Directory types always get an empty name rather
			// than a name parsed from the URL.
			if (isDirectory())  m_name = "";  // e.g. the Forms dir
			else if (m_url != null) {
				m_name = AgoURLHelper.getUrlName(m_url);
			}
		}
		return m_name;
	}

	/**
	 * Returns the package path (a slash-based name ending in "/"), or null if not applicable.
	 * <p>
	 * Will be either null, or an empty string, or some package path.
	 * @exception  On invalid, unrecognized, or unknown kind of package.
	 * @return  The slash-based package path.
	 */
	public String getPackage() throws Exception {
		if (m_pkg == null) {
			determineType();  // may find url, or leave null if not applicable
			// Only application objects and packages take their package from the URL. For example,
			// with an agents path of length L, a path of "<agents>/com/gen/Customer" gives
			// "com/gen/Customer"; removing the name "Customer" leaves "com/gen/".
			if (m_type.equals("Application Object") || m_type.equals("Package")) {
				// m_pkg stays null here, so the URL lookup is tried again on the next call.
				if (m_url == null)  return null;
				// url form: http://host.example:port/SilverStream/Objects/com/example/Customer.ago
				String parts[] = AgoURLHelper.splitWebbaseURL(m_url);
				String path = parts[2];   //e.g. com/gen/Customer
				int len = AGC.getInvokedAgentsPath().length();
				m_pkg = path.substring(len);  // may be "" or "com/gen/Customer"

				// now remove the trailing name if any
				String name = getName();
				// Directories have an empty name (see getName), so nothing is removed for them.
				if (name.length() > 0) {
					m_pkg = m_pkg.substring(0, m_pkg.length() - name.length());	// now ends in /	
}				
				if (m_pkg.length() > 0 && !m_pkg.endsWith("/")) {
					m_pkg += '/';
				}
			}
			else {
				m_pkg = "";  // not applicable, or top-level, object
			}
		}
		return m_pkg;
	}

	//-----------------------------------------------------------------------
	// Methods - to get the various parts of object
	//-----------------------------------------------------------------------

	/**
	 * Gets specified part, or null if no such kind of part.
	 * <p>
	 * Designed for multiple-part gens.
	 * @param wanted  The kind of part wanted.
	 * @return  The first part of this kind, or null if not applicable.
	 */
	public DesObjectInfoPart getPart(String wanted) throws Exception {
		buildPartsList();
		Enumeration e = m_parts.elements();
		while (e.hasMoreElements()) {
			DesObjectInfoPart part = (DesObjectInfoPart) e.nextElement();
			if (part.getKind().equals(wanted))  return part;
		}
		return null;
	}

	/**
	 * Returns the number of parts in this object info.
	 * <p>
	 * @return  The number of parts in this object.
	 */
	public int getPartsCount() throws Exception {
		buildPartsList();
		return m_parts.size();
	}

	/**
	 * Returns the part specified by this index.
	 * <p>
	 * @param  index  The index of the part desired.
	 * @return  The desired part.
	 */
	public DesObjectInfoPart getPart(int index) throws Exception {
		buildPartsList();
		return (DesObjectInfoPart) m_parts.elementAt(index);
	}

	/**
	 * Returns parts of this object info in an enumeration.
	 * <p>
	 * The enumeration will contain DesObjectInfoPart's for all of the parts of
	 *     this design object.
	 * @return  An enumeration of the DesObjectInfoPart's of this object.
	 */
	public Enumeration getParts() throws Exception {
		buildPartsList();
		return m_parts.elements();
	}

//=======================================================================
// PRIVATE IMPLEMENTATION

	//--------------------------------------------------
	// Data members
	private String m_type;
	private String m_subtype;
	private String m_name;
	private String m_pkg;
	private URL m_url;			// an URL, or null
	private String m_contentType;		// of object, or null
	private Vector m_parts;

	//--------------------------------------------------
	// Methods - construct
	/**
	 * Constructs an DesObjectInfo with the given type and subtype.
	 * <p>
	 * Use this version as a last resort, if you don't have or don't know
	 *     the URL. Anything requiring more info (such as the form name)
	 *     in order to determine things than just the type and subtype
	 *     will not work.
	 * @param  type  Type
	 * @param  subtype  SubType
	 */
	public DesObjectInfo(String type, String subtype) {
		this(type,subtype,null,null);
	}

	/**
	 * Constructs an DesObjectInfo with the given type, subtype, name, and package.
	 * <p>
	 * Use this version if you know all of this information, but do not
	 *    have or cannot use the URL. The name or package can be null,
	 *    but then some things may not work.
	 * @param  type  Type
	 * @param  subtype  SubType
	 * @param  name  Name, or null
	 * @param  pkg  Dot-based package, or null
	 */
	public DesObjectInfo(String type, String subtype, String name, String pkg) {
		m_type = type;
		m_subtype = subtype;
		m_name = name;
		// These objects have no URL, so determineType can only return the given type and throws
		// when that type is null.
		m_limitDesignMeta = false;
		if (pkg != null) {
			// A dot-based package is turned into a slash path ending in '/'. For example,
			// "com.gen" becomes "com/gen/", and an empty string stays empty.
			m_pkg = pkg.replace('.','/');  // change dot-based name to directory path
			if (m_pkg.length() > 0 && !m_pkg.endsWith("/"))  m_pkg += '/';
		}
	}

	/**
	 * Constructs an DesObjectInfo from an SilverStream URL.
	 * <p> Use this version if you have an object without knowing its content type.
	 * @param  url  An URL of an SilverStream object.
	 * @param canAccessServer  Set to true if this app is connected to the server
	 * 						      and thus can get access to the server if necessary
	 * 					       at some point. (If not, then requests for
	 *					       partial info, such as the type, will
	 *                        succeed, but 'advanced' requests will fail.)
	 *                        You can use setCanAccessServer() to set this later.
	 */
	public DesObjectInfo(URL url, boolean canAccessServer) {
		this(url, null, canAccessServer, false);
	}

	/**
	 * Constructs an DesObjectInfo from an SilverStream URL and an content type.
	 * <p>
	 * Use this version if you have an object and its content type.
	 * <p>
	 * Note: The url can be null, if you don't have one, but any code
	 *     that tries to use it will fail.
	 * <p>
	 * @param  url  An URL pointing to an SilverStream object.
	 * @param canAccessServer  Set to true if this app is connected to the server
	 * 						      and thus can get access to the server if necessary
	 * 					       at some point. (If not, then requests for
	 *					       partial info, such as the type, will
	 *                        succeed, but 'advanced' requests will fail.)
	 *                        You can use setCanAccessServer() to set this later.
	 */
	public DesObjectInfo(URL url, String contentType, boolean canAccessServer) {
		this(url, contentType, canAccessServer, false);
	}
	
	/**
	 * Constructs an DesObjectInfo from an SilverStream URL and an content type.
	 * <p>
	 * Use this version if you have an object and its content type.
	 * <p>
	 * Note: The url can be null, if you don't have one, but any code
	 *     that tries to use it will fail.
	 * <p>
	 * @param  url  An URL pointing to an SilverStream object.
	 * @param canAccessServer  Set to true if this app is connected to the server
	 * 						      and thus can get access to the server if necessary
	 * 					       at some point. (If not, then requests for
	 *					       partial info, such as the type, will
	 *                        succeed, but 'advanced' requests will fail.)
	 *                        You can use setCanAccessServer() to set this later.
	 * @param limitDesignMeta Indicates wether to limit the amount of info in the
	 *            design meta when obtaining it from the server.
	 */
	public DesObjectInfo(URL url, String contentType, boolean canAccessServer, boolean limitDesignMeta) {
		m_contentType = contentType;
		m_url = url;
		m_canAccessServer = canAccessServer;
		m_limitDesignMeta = limitDesignMeta;
	}
	
	/**
	 * @param canAccessServer Set to true if this app is connected to the
	 *        server and thus can get access to the server if necessary at
	 *        some point.
	 */
	public void setCanAccessServer(boolean canAccessServer) {
		m_canAccessServer = canAccessServer;
	}

	/**
	 * This method provides a way to load the meta data externally.
	 * In that case,  when internal logic calls methods that need the
	 * meta data, this value will be used if it is non null.
	 * @param designMeta the meta data that describes the objects this
	 * instance models. 
	 */
	public void setDesignMeta(AgMetaData designMeta) {
		m_designMeta = designMeta;
	}

	//--------------------------------------------------

	private boolean m_canAccessServer = true;
	private boolean m_limitDesignMeta;
	private AgMetaData m_designMeta;

	/**
	 * Finds, or retrieves, the design meta for this DesObjectInfo.
	 * <p>
	 * 	The path is derived from the URL.
	 * <p>
	 * Will use the existing DesignMeta if already retrieved earlier.
	 * <p>
	 * @return  Design meta, or null
	 * @exception  If the server may not be accessed.<br>
	 *    If URL was not set.
	 */
	public AgMetaData retrieveDesignMeta() throws Exception {
		if (m_designMeta == null) {
			if (!m_canAccessServer) {
				throw new IllegalStateException ("DesObjectInfo: Cannot obtain the requested information without accessing the server.");
			}

			if (m_url == null)
				throw new IllegalStateException ("DesObjectInfo: Could not locate meta data for object.");

			URL url = null;
			// Append action arg to tell the server to get only what is needed.
			if (m_limitDesignMeta && m_url.getProtocol().startsWith("http")) {
				String s = m_url.toString();
				// The argument is joined with '&' when the URL already has a query and with '?'
				// otherwise. For example, "x.ago" becomes "x.ago?action=gaci" and "x.ago?a=1"
				// becomes "x.ago?a=1&action=gaci".
				if(s.indexOf('?') > 0)
					url = AgoURLHelper.createAgHttpURL(s + '&' + "action=gaci");
				else
					url = AgoURLHelper.createAgHttpURL(s + '?' + "action=gaci");
	
			}
			// The parser returns an array: element 0 is the metadata and element 2 is the content
			// type. Both are cached, so later calls make no further server request.
			Object[] result = (Object[]) MetaDataParser.fromURLWithInfo(url != null ? url : m_url,null,null);
			m_designMeta = (AgMetaData) result[0];
			m_contentType = (String) result[2];
		}
		return m_designMeta;
	}
	
	/**
	 * Lists the next level of packages and objects under the given URL. Unlike retrieveDesignMeta,
	 * it always adds "action=gaci", ignores m_canAccessServer, and caches nothing.
	 */
	AgMetaData retrieveObjectDirs(URL url) throws Exception {
		AgMetaData parent = new AgMetaData();
		
		String s = url.toString();
		// Append an action to just list the next level of packages / objects.
		if(s.indexOf('?') > 0)
			url = new URL(s +'&'+ "action=gaci");
		else
			url = new URL(s +'?'+ "action=gaci");
		
		MetaDataParser.fromURL(url,parent);
		return parent;
	}

	/**
	 * Works out m_type the first time it is needed and caches it. When the URL is set, the content
	 * type is fetched first, even if the type was supplied by a constructor. A
	 * "text/x-silver-meta" object whose subtype is "EJBDeploymentPlan" is always typed "Deployment
	 * plan", whatever its path.
	 */
	String determineType() throws Exception {
		if (m_url != null) {
			determineContentType();
			String _basicContentType = ContentType.getBasicType(m_contentType);
			String _subContentType = ContentType.getSubtype(m_contentType);
			if (_basicContentType != null
				&& _basicContentType.equals("text/x-silver-meta")
				&& _subContentType != null
				&& _subContentType.equals("EJBDeploymentPlan")) {
				m_type = "Deployment plan";
			}			
		}

		if (m_type == null) {
			if (m_url == null)  {
				throw new IllegalStateException ("Unable to determine type without URL.");
			}
			String parts[] = AgoURLHelper.splitWebbaseURL(m_url);

			// url form: http://host.example:port/SilverStream/Objects/com/example/Customer.ago
			String path = parts[2];
			if (path == null) path = "";
			
			// Exact directory matches must be tested before the isInDirectory prefix tests below.
			// Otherwise the Forms folder itself would also match the "Form" branch.
			if (equalsDirectory(path, AGC.getFormsPath())) {
				m_type = "Forms";
			}
			else if (equalsDirectory(path, AGC.getViewsPath())) {
				m_type = "Views";
			}
			else if (equalsDirectory(path, AGC.getInvokedAgentsPath())) {
				m_type = "Objects";
			}
			else if (equalsDirectory(path, AGC.getDynamicPagesPath())) {
				m_type = "Pages";
			}
			else if (equalsDirectory(path, AGC.getBeansDescPath())) {
				m_type = "JavaBeans";
			}
			else if (equalsDirectory(path, AGC.getJarObjectsPath())) {
				m_type = "Jars";
			}
			else if (equalsDirectory(path, AGC.getMediaPath())) {
				m_type = "EJB JARs & Media";
			}
			else if (equalsDirectory(path, AGC.getGeneralPath())) {
				m_type = "General";
			}
			else if (equalsDirectory(path, AGC.getSoundsPath())) {
				m_type = "Sounds";
			}
			else if (equalsDirectory(path, AGC.getImagesPath())) {
				m_type = "Images";
			}
			else if (isInDirectory(path, AGC.getFormsPath())) {
				m_type = "Form";
			}
			else if (isInDirectory(path, AGC.getViewsPath())) {
				m_type = "View";
			}
			else if (isInDirectory(path, AGC.getDynamicPagesPath())) {
				
				// contentType alone is not enough for Pages, we need to call 
				// determineSubType to further determine the subtype.
				m_type = "Page";
			}
			else if (isInDirectory(path, AGC.getBeansDescPath())) {
				m_type = "Java Bean";
			}
			else if (isInDirectory(path, AGC.getJarObjectsPath())) {
				
				/* Deployments are recognized by their content type
				 * rather than by their name */
			
				determineContentType();
				String basicContentType = ContentType.getBasicType(m_contentType);
				String subContentType = ContentType.getSubtype(m_contentType);
				
				// For Jars, the type comes from the content type rather than the name. Deployed
				// objects get a subtype only for WAR, EAR, RAR, CAR and EJBDeployedObject; for any
				// other subtype m_subtype stays null.
				if( "text/x-silver-deployed-obj".equals(basicContentType) ) {
					
					m_type = "Deployed Object";
					
					if( "WAR".equals(subContentType)) {
						m_subtype = "WAR";
					} else if( "EAR".equals(subContentType)) {
						m_subtype = "EAR";
					} else if( "RAR".equals(subContentType)) {
						m_subtype = "RAR";
					} else if( "CAR".equals(subContentType)) {
						m_subtype = "CAR";
					} else if( "EJBDeployedObject".equals(subContentType)) {
						m_subtype = "EJB";
					}
				} else if (  !"EJBDeploymentJar".equals(subContentType) &&
						     !"EJBDeployedObject".equals(subContentType)) {
					
					m_type = "JAR";
					if ("application/x-silver-jar".equals(basicContentType)) {
						m_subtype = "_AgJAR";
					} else {
						m_subtype = "_ImportedJAR";
					}
				} else {
					
					m_type = "Deployed Object";
					m_subtype = "EJB";
				}				
			}
			else if (isInDirectory(path, AGC.getGeneralPath())) {
				m_type = "General element";
			}
			else if (isInDirectory(path, AGC.getSoundsPath())) {
				m_type = "Sound";
			}
			else if (isInDirectory(path, AGC.getImagesPath())) {
				m_type = "Image";
			}
			else if (isInDirectory(path,AGC.getInvokedAgentsPath())) {
				
				/* The content type tells packages apart from
				 * application objects */
				determineContentType();
				String basicContentType = ContentType.getBasicType(m_contentType);
			
				// Both "text/x-silver-package" and "text/x-silver-dir" are typed "Package". Every
				// other content type under the agents path is an application object.
				if ( !"text/x-silver-package".equals(basicContentType) &&
					 !"text/x-silver-dir".equals(basicContentType)) {
					
					m_type = "Application Object";
					
					String contentSubType = ContentType.getSubtype(m_contentType);
					if ("Interface".equals(contentSubType)) {
						m_subtype = "_Interface";					
					} else if ("IDL".equals(contentSubType)) {
						m_subtype = "_IDL";					
					} else {
						m_subtype = "_Object";
					}
					
				} else {
					m_type = "Package";
				}
			} else {
				// A URL outside every known AGC directory cannot be typed, so this throws.
				throw new IllegalStateException ("Unable to determine type " + m_url);
			}
		} //  if (m_type == null)

		return m_type;
	}
	
	private static boolean equalsDirectory(String path, String dir) {
		return DesObjectInfoHelper.pathsEqual(path, dir);
	}
	
	private static boolean isInDirectory(String path, String dir) {
			return StringMisc.startsWithIgnoreCase(path,dir);		
	}

	String determineSubType() throws Exception {
		if (m_subtype == null) {
			determineType ();
			if(m_type.equals("Page")) {
				determineContentType();
				String contentSubType = ContentType.getSubtype(m_contentType);
				if ("Frameset".equals(contentSubType)) {
					m_subtype = "_Frameset";
				} else {
					m_subtype = "_Page";
				}
			}
			
			if(m_type.equals("Deployed Object")) {
				determineContentType();
				String contentSubType = ContentType.getSubtype(m_contentType);
				if( "EAR".equals(contentSubType)) {
					m_subtype = "EAR";
				} else if( "WAR".equals(contentSubType)) {
					m_subtype = "WAR";
				} else if( "CAR".equals(contentSubType)) {
					m_subtype = "CAR";
				} else if( "RAR".equals(contentSubType)) {
					m_subtype = "RAR";
				}
			}
		}
		return m_subtype;
	}

    /**
     * Returns the content type of this object, retrieving the design meta
     * from the server if it is not known yet.
     *
     * @return  The content type, or null if none was found.
     * @exception  If the design meta cannot be retrieved.
     */
	String determineContentType() throws Exception {
		if(m_contentType == null) {
			m_designMeta = null;
			retrieveDesignMeta();
		}
				
		
		return m_contentType;
	}

	private boolean isDirectory() {
		return (   m_type.equals("Forms")              || m_type.equals("Views")
				|| m_type.equals("Pages")              || m_type.equals("EJB JARs & Media")
				|| m_type.equals("Jars")               || m_type.equals("JavaBeans")
				|| m_type.equals("Images")             || m_type.equals("Sounds")
				|| m_type.equals("General")            || m_type.equals("Package")
				|| m_type.equals("Objects"));
	}

	/**
	 * Builds the parts once and caches them. determineType runs before the cache check, so it can
	 * still throw or contact the server on every call. Every part keeps a reference back to this
	 * object.
	 */
	private void buildPartsList() throws Exception {
		// the type decides the part paths below
		determineType();

		// When buildPartsList throws partway, m_parts is dropped, so later calls build the list again.
		if (m_parts != null)  return;
		m_parts = new Vector();

		try {
		if (m_type.equals("Forms")) {
			buildDirPartsList(
				"SilverStream/Meta/Forms",
				"SilverStream/Classes",
				"com/syrorio/gen/forms/"
			);

		} else if (m_type.equals("Views")) {
			buildDirPartsList(
				"SilverStream/Meta/Views",
				"SilverStream/Classes",
				"com/syrorio/gen/views/"
			);

		} else if (m_type.equals("Pages")) {
			buildDirPartsList(
				"SilverStream/Pages",
				"SilverStream/Classes",
				"com/syrorio/gen/pages/"
			);

		} else if (m_type.equals("EJB JARs & Media")) {
			buildDirPartsList(
				"SilverStream/Objectstore",
				"SilverStream/Classes/Jars",
				""
			);

		} else if (m_type.equals("Jars")) {
			buildDirPartsList(
				"SilverStream/Objectstore/Jars",
				"SilverStream/Classes/Jars",
				""
			);

		} else if (m_type.equals("JavaBeans")) {
			buildDirPartsList("SilverStream/Objectstore/JavaBeans", null, null);

		} else if (m_type.equals("Images")) {
			buildDirPartsList("SilverStream/Objectstore/Images", null, null);

		} else if (m_type.equals("Sounds")) {
			buildDirPartsList("SilverStream/Objectstore/Sounds", null, null);

		} else if (m_type.equals("General")) {
			buildDirPartsList("SilverStream/Objectstore/General", null, null);

		} else if (m_type.equals("Package") || m_type.equals("Objects")) {
			m_parts.addElement(new DesObjectInfoPart(
				this,
				DesObjectInfoPart.PART_DIRECTORY,
				"SilverStream/Meta/Agents/Types",
				null,
				null,
				null,
				"text/x-silver-package"
			));
			/*  This retrieves the list of 
			 *  packages and objects for a particular package */
			AgMetaData meta = retrieveObjectDirs(getURL());
			
			if(meta != null) {
				for(AgMetaData metaChild = meta.getFirstChild();
					null != metaChild; 
					metaChild = metaChild.getNextMetaData() ){
					
					// getStringValue is dereferenced directly, so every child entry must have a
					// "Name" value.
					String name = metaChild.getStringValue("Name");
					// Child entries named "com" get no class directory part of their own.
					if(!name.equals("com")){
						m_parts.addElement(new DesObjectInfoPart(
							this,
							DesObjectInfoPart.PART_DIRECTORY,
							"SilverStream/Classes/"+getPackage()+name,
							"",
							null,
							null,
							"text/plain"
						));				
					}
				}	
			}
			
			 
			
		} else if (m_type.equals("Form")) {
			m_parts.addElement(new DesObjectInfoPart(
				this,
				DesObjectInfoPart.PART_DESIGN_META,
				"SilverStream/Meta/Forms",
				"",
				null,
				null,
				"text/x-silver-metadata;resource-class=com.syrorio.srv.resources.AgPresentationResource"
			));
			m_parts.addElement(new DesObjectInfoPart(
				this,
				DesObjectInfoPart.PART_BEANS_FILE,
				"SilverStream/Classes",
				"com/syrorio/gen/forms/",
				null,
				".beans",
				"application/octet-stream"
			));

			addAllClassParts();

		} else if (m_type.equals("View")) {

			m_parts.addElement(new DesObjectInfoPart(
				this,
				DesObjectInfoPart.PART_DESIGN_META,
				"SilverStream/Meta/Views",
				"",
				null,
				null,
				"text/x-silver-metadata;resource-class=com.syrorio.srv.resources.AgPresentationResource"
			));
			addDefaultClassPart();

		} else if (m_type.equals("Page")) {
			// Pages need the subtype, taken from the content type, to choose between the page and
			// frameset design meta.
			determineSubType();
			if (StringMisc.isEmpty(m_subtype) || m_subtype.equals("_Page") ) {
				m_parts.addElement(new DesObjectInfoPart(
					this,
					DesObjectInfoPart.PART_DESIGN_META,
					"SilverStream/Pages",
					"",
					null,
					null,
					"text/x-silver-meta;subtype=HtmlForDynamic;resource-class=com.syrorio.srv.resources.AgDynamicPageResource"
				));
			} else {
				m_parts.addElement(new DesObjectInfoPart(
					this,
					DesObjectInfoPart.PART_DESIGN_META,
					"SilverStream/Pages",
					"",
					null,
					null,
					"text/x-silver-meta;subtype=Frameset;resource-class=com.syrorio.srv.resources.AgDynamicPageResource"
				));
			}

			m_parts.addElement(new DesObjectInfoPart(
				this,
				DesObjectInfoPart.PART_BEANS_FILE,
				"SilverStream/Classes",
				"com/syrorio/gen/pages/",
				null,
				".beans",
				"application/octet-stream"
			));

			m_parts.addElement(new DesObjectInfoPart(
				this,
				DesObjectInfoPart.PART_HTML_FILE,
				"SilverStream/Classes",
				"com/syrorio/gen/pages/",
				null,
				".html",
				"text/html"
			));
			addAllClassParts();

		} else if (m_type.equals("Application Object")) {
			determineSubType();
			// Only ordinary objects list every associated class. Interfaces add only the default
			// class part, and IDL objects add their stub classes.
			if (StringMisc.isEmpty(m_subtype) || m_subtype.equals("_Object") ) {
				m_parts.addElement(new DesObjectInfoPart(
					this,
					DesObjectInfoPart.PART_DESIGN_META,
					"SilverStream/Meta/Agents/Types",
					null,
					null,
					null,
					"text/x-silver-appobj;resource-class=com.syrorio.srv.resources.AgAgentResource"
				));
				addAllClassParts();
			}
			else if (m_subtype.equals("_Interface")) {
				m_parts.addElement(new DesObjectInfoPart(
					this,
					DesObjectInfoPart.PART_DESIGN_META,
					"SilverStream/Meta/Agents/Types",
					null,
					null,
					null,
					"text/x-silver-appobj;subtype=Interface;resource-class=com.syrorio.srv.resources.AgAgentResource"
				));
				addDefaultClassPart();
			}
			else if (m_subtype.equals("_IDL")) {
				m_parts.addElement(new DesObjectInfoPart(
					this,
					DesObjectInfoPart.PART_DESIGN_META,
					"SilverStream/Meta/Agents/Types",
					null,
					null,
					null,
					"text/x-silver-appobj;subtype=IDL;resource-class=com.syrorio.srv.resources.AgAgentResource"
				));
				addIDLClassParts();
			}

		} else if (m_type.equals("Deployment plan")) {
			addDeplPlanParts();

		} else if (m_type.equals("JAR")) {
			addJarParts();

		} else if (m_type.equals("Java Bean")) {
			addJavaBeanParts();

		} else if (m_type.equals("Sound")) {
			m_parts.addElement(new DesObjectInfoPart(
				this,
				DesObjectInfoPart.PART_MEDIA_OBJECT,
				"SilverStream/Objectstore/Sounds",
				"",
				null,
				null,
				null
			));

		} else if (m_type.equals("Image")) {
			m_parts.addElement(new DesObjectInfoPart(
				this,
				DesObjectInfoPart.PART_MEDIA_OBJECT,
				"SilverStream/Objectstore/Images",
				"",
				null,
				null,
				null
			));

		} else if (m_type.equals("General element")) {
			m_parts.addElement(new DesObjectInfoPart(
				this,
				DesObjectInfoPart.PART_MEDIA_OBJECT,
				"SilverStream/Objectstore/General",
				"",
				null,
				null,
				null
			));

		} else if (m_type.equals("Deployed Object")) {

			determineSubType();
			// Deployed objects with no recognised subtype keep an empty parts list.
			if (m_subtype == null) {
				return;
			} else if (m_subtype.equals("EAR")) {
				addEARParts();
			} else if (m_subtype.equals("WAR")) {
				addWARParts();
			} else if (   m_subtype.equals("EJB")
			           || m_subtype.equals("CAR")) {
				m_parts.addElement(new DesObjectInfoPart(
					this,
					DesObjectInfoPart.PART_DESIGN_META,
					"SilverStream/Objectstore/Jars",
					"",
					null,
					null,
					"application/x-silver-deployed-obj"
				));
				m_parts.addElement(new DesObjectInfoPart(
					this,
					DesObjectInfoPart.PART_JAR_FILE,
					"SilverStream/Classes/Jars",
					"",
					null,
					null,
					"application/x-silver-jar"
				));
			}

			// The RAR check runs after the if/else chain. It relies on m_subtype being non-null,
			// which the return above guarantees.
			if (m_subtype.equals("RAR"))  addRARParts();

		} else {
			// An unknown type throws on every call, as the catch below drops m_parts.
			throw new IllegalArgumentException ("DesObjectInfo unknown type: " + m_type);
		}
		} catch (Exception e) {
			m_parts = null;
			throw e;
		}
	}

	private void addJarParts() throws Exception {
		
		determineSubType();
		if (StringMisc.isEmpty(m_subtype) || m_subtype.equals("_AgJAR")) {
			m_parts.addElement(new DesObjectInfoPart(
				this,
				DesObjectInfoPart.PART_DESIGN_META,
				"SilverStream/Objectstore/Jars",
				"",
				null,
				null,
				"application/x-silver-jar"
			));
		} else {
			m_parts.addElement(new DesObjectInfoPart(
				this,
				DesObjectInfoPart.PART_DESIGN_META,
				"SilverStream/Objectstore/Jars",
				"",
				null,
				null,
				"application/x-silver-imported-jar"
			));
		}
		
		m_parts.addElement(new DesObjectInfoPart(
			this,
			DesObjectInfoPart.PART_JAR_FILE,
			"SilverStream/Classes/Jars",
			"",
			null,
			null,
			"application/x-silver-jar"
		));
		// Every JAR part list also includes the design meta of the beans named under "OtherBeans".
		AgMetaData designMeta = retrieveDesignMeta();
		addOtherBeans(designMeta);
	}
	
	private void addDeplPlanParts() throws Exception {
		
		// We use the determineSubType here only because this was the most convenient
		// way to get the designMeta.
		determineSubType();

		m_parts.addElement(new DesObjectInfoPart(
			this,
			DesObjectInfoPart.PART_DESIGN_META,
			"SilverStream/Objectstore/Jars",
			"",
			null,
			null,
			"text/x-silver-meta"
		));
	}

	private void addJavaBeanParts() throws Exception {
		m_parts.addElement(new DesObjectInfoPart(
			this,
			DesObjectInfoPart.PART_DESIGN_META,
			"SilverStream/Objectstore/JavaBeans",
			"",
			null,
			null,
			"application/x-silverstream-bean-meta"
		));
		AgMetaData designMeta = retrieveDesignMeta();
		AgMetaData beanMeta;
		// The bean's own metadata is the first child of the design meta. Its "JarFileName" names
		// the JAR that holds the bean, and the bean meta and class JAR parts are both built from
		// that JAR.
		beanMeta = designMeta.getFirstChild();
		String jarName = beanMeta.getStringValue("JarFileName");
		m_parts.addElement(new DesObjectInfoPart(
			this,
			DesObjectInfoPart.PART_OTHER_DESIGN_META,
			"SilverStream/Objectstore/Jars",
			"",
			jarName,
			"",
			"application/x-silver-jar"
		));
		m_parts.addElement(new DesObjectInfoPart(
			this,
			DesObjectInfoPart.PART_JAR_FILE,
			"SilverStream/Classes/Jars",
			"",
			jarName,
			"",
			"application/x-silver-jar"
		));

		addOtherBeans(beanMeta);
	}
	
	private void addOtherBeans(AgMetaData meta) throws Exception {
		String beans[] = meta.getStringArrayValue("OtherBeans");
		int i;
		if (beans != null) {
			for (i = 0; i < beans.length; i++) {
				m_parts.addElement(new DesObjectInfoPart(
					this,
					DesObjectInfoPart.PART_OTHER_DESIGN_META,
					"SilverStream/Objectstore/JavaBeans",
					"",
					beans[i],
					"",
					"application/x-silverstream-bean-meta"
				));
			}
		}
	}

	private void addEARParts() throws Exception {
		m_parts.addElement(new DesObjectInfoPart(
			this,
			DesObjectInfoPart.PART_DESIGN_META,
			"SilverStream/Objectstore/Jars",
			"",
			null,
			null,
			"application/x-silver-deployed-obj"
		));
		retrieveDesignMeta();
		// Each child entry is checked by type. Container JARs are expanded into their own parts,
		// and utility JARs are added directly.
		Enumeration e = new MetaDataTypeEnumeration(m_designMeta, null, false, false, true);

		while (e.hasMoreElements()) {
			AgMetaData child    = (AgMetaData) e.nextElement();
			String     type     = child.getType();

			if("EarWARJar".equals(type) ||
			   "EarCARJar".equals(type) ||
			   "EarEJBJar".equals(type) ||
			   "EarRARJar".equals(type)) {
				
				// For the moment get all the available container jars
				URL url = AgoURLHelper.createAgHttpURL(AgoURLHelper.getWebbaseURL(m_url) +
						  AGC.getJarObjectsPath() + child.getStringValue("Name"));

				try {
					// The child info is always allowed to access the server. It inherits only the
					// limitDesignMeta setting from this object.
					DesObjectInfo childInfo = new DesObjectInfo(url, null, true, m_limitDesignMeta);
	
					Enumeration childEnum = childInfo.getParts();
					while (childEnum.hasMoreElements()) {
						m_parts.addElement(childEnum.nextElement());
					}
				} catch(Exception excp) {
					//there is no design meta for the jar. That is ok, just ignore it.
				}
			} else if("EarUtilityJar".equals(type)) {
				String jarName  = child.getStringValue("Name");
				m_parts.addElement(new DesObjectInfoPart(
					this,
					DesObjectInfoPart.PART_DESIGN_META,
					"SilverStream/Classes/Jars", "",
					StringMisc.getBaseName(jarName),
					getExtension(jarName),
					"application/x-jar-file"
				));
			}
		}
	}
	
	private void addWARParts() throws Exception {
		String jarName = null;
		String jarExt = null;
		retrieveDesignMeta();
		m_parts.addElement(new DesObjectInfoPart(
			this,
			DesObjectInfoPart.PART_DESIGN_META,
			"SilverStream/Objectstore/Jars",
			"",
			null,
			null,
			"application/x-silver-deployed-obj"
		));
		String warJars[] = {"WarContentsJar",
							"WarContentsQDJar",
							"WarWebInfJar",
							"WarWebInfQDJar",
							"WarClassesJar",
							"WarClassesQDJar"};
		int count = warJars.length;
		// Entries with no name in the design meta are skipped. Each remaining JAR is split into a
		// base name and an extension, such as "a.jar" into "a" and ".jar".
		for(int i = 0; i < count; i++){
			jarName = m_designMeta.getStringValue(warJars[i]);
			if(!StringMisc.isEmpty(jarName)) {
				jarExt = getExtension(jarName);
				m_parts.addElement(new DesObjectInfoPart(
					this, DesObjectInfoPart.PART_JAR_FILE, "SilverStream/Classes/Jars", "",
					StringMisc.getBaseName(jarName),
					jarExt,
					"application/x-silver-jar"
				));
			}
		}

		String jarNames[] = m_designMeta.getStringArrayValue("WarLibJars");
		if(jarNames != null){
			for(int i = 0; i < jarNames.length; i++){
				m_parts.addElement(new DesObjectInfoPart(
					this, DesObjectInfoPart.PART_JAR_FILE, "SilverStream/Classes/Jars", "",
					StringMisc.getBaseName(jarNames[i]),
					getExtension(jarNames[i]),
					"application/x-silver-jar"
				));
			}
		}
	}
	
	private void addRARParts() throws Exception {
		m_parts.addElement(new DesObjectInfoPart(
			this,
			DesObjectInfoPart.PART_DESIGN_META,
			"SilverStream/Objectstore/Jars",
			"",
			null,
			null,
			"application/x-silver-deployed-obj"
		));
		retrieveDesignMeta();
		
		String jarNames[] = m_designMeta.getStringArrayValue("ResourceAdapterJARs");
		
		if(jarNames != null) {
			for(int i = 0; i < jarNames.length; i++){
				m_parts.addElement(new DesObjectInfoPart(
					this, DesObjectInfoPart.PART_JAR_FILE, "SilverStream/Classes/Jars", "",
					StringMisc.getBaseName(jarNames[i]),
					getExtension(jarNames[i]),
					"application/x-silver-jar"
				));
			}
		}
	}
	
	/**
	 * Returns the extension with its leading dot, or "" when there is none. For example, "lib.jar"
	 * gives ".jar".
	 */
	private String getExtension(String name){
		String ext = StringMisc.getExtension(name);
		if (ext == null) {
			return "";
		} else {
			return "." + ext;
		}
	}

	/**
	 * Adds one directory part for the main path and, when classPath is given, a second one for the
	 * generated classes.
	 */
	private void buildDirPartsList(
		String mainPath,
		String classPath,
		String classPkg
	) {
		m_parts.addElement(new DesObjectInfoPart(
			this,
			DesObjectInfoPart.PART_DIRECTORY,
			mainPath,
			"",
			null,
			null,
			"text/plain"
		));

		if (classPath != null) {
			m_parts.addElement(new DesObjectInfoPart(
				this,
				DesObjectInfoPart.PART_DIRECTORY,
				classPath,
				classPkg,
				null,
				null,
				"text/plain"
			));
		}
	}

	private void addAllClassParts() throws Exception {
		AgMetaData designMeta = retrieveDesignMeta();
		String classNames[] = DesObjectInfoHelper.getAssociatedClassNames(
			designMeta,
			null
		);

		// When the design meta names no classes, the single default class part for the type is
		// used instead.
		if (Misc.isEmpty(classNames) ){
			addDefaultClassPart();

		} else {
			for (int i = 0; i < classNames.length; i++)  {
				String fullpath = StringMisc.packageNameToFilePath(classNames[i],'/');
				addOneClassPart(fullpath);
			}
		}
	}

	private void addIDLClassParts() throws Exception {
		AgMetaData designMeta = retrieveDesignMeta();
		URL urls[] = DesObjectInfoHelper.getIDLClasses(getURL(), designMeta);

		if (urls == null) {
			addAllClassParts();

		} else {
			for (int i = 0; i < urls.length; i++) {
				// path form: SilverStream/Classes/com/example/Placeone/Placeone_Stub.class
				String parts[] = AgoURLHelper.splitWebbaseURL(urls[i]);
				String path = parts[2];
				// Removes the "SilverStream/Classes/" prefix and everything from ".class" onward.
				// For example, "SilverStream/Classes/com/example/P_Stub.class" becomes
				// "com/example/P_Stub". Each URL must contain ".class", or substring throws.
				String fullpath = path.substring("SilverStream/Classes/".length());
				fullpath = fullpath.substring(0,fullpath.indexOf(".class"));
				addOneClassPart(fullpath);
			}
		}
	}

	// fullpath - full package path e.g. com/syrorio/gen/location/Xyzzy
	private void addOneClassPart(String fullpath) {
		int i = fullpath.lastIndexOf('/');
		String pkg;
		String name;

		// The package keeps its trailing '/'. For example, "com/x/Y" gives the package "com/x/"
		// and the name "Y". A path with no slash, or only a leading one at index 0, gets an empty
		// package.
		if (i > 0) {
			pkg  = fullpath.substring(0, i+1);
			name = fullpath.substring(i + 1);

		} else {
			pkg  = "";
			name = fullpath;
		}

		m_parts.addElement(new DesObjectInfoPart(
			this,
			DesObjectInfoPart.PART_CLASS_FILE,
			"SilverStream/Classes",
			pkg,
			name,
			".class",
			"text/x-java-class"
		));
	}

	/**
	 * Types other than Form, View, Page and Application Object add nothing here. For application
	 * objects the package is null.
	 */
	private void addDefaultClassPart() {


		if (m_type.equals("Form")) {
			m_parts.addElement(new DesObjectInfoPart(
				this, 
				DesObjectInfoPart.PART_CLASS_FILE, 
				"SilverStream/Classes",
				"com/syrorio/gen/forms/", 
				null,
				".class", 
				"text/x-java-class"
			));

		} else if (m_type.equals("View")) {
			m_parts.addElement(new DesObjectInfoPart(
				this, 
				DesObjectInfoPart.PART_CLASS_FILE, 
				"SilverStream/Classes",
				"com/syrorio/gen/views/", 
				null,
				".class", 
				"text/x-java-class"
			));

		} else if (m_type.equals("Page")) {
			m_parts.addElement(new DesObjectInfoPart(
				this, 
				DesObjectInfoPart.PART_CLASS_FILE, 
				"SilverStream/Classes",
				"com/syrorio/gen/pages/",
				null,
				".class", 
				"text/x-java-class"
			));

		} else if (m_type.equals("Application Object")) {
			m_parts.addElement(new DesObjectInfoPart(
				this, 
				DesObjectInfoPart.PART_CLASS_FILE, 
				"SilverStream/Classes",
				null, 
				null,
				".class", 
				"text/x-java-class"
			));
		}
	}
}
