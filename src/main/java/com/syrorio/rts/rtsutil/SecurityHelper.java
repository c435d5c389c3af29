/*
 * Wraps the server's security and permissions HTTP resources. User, group and certificate-user
 * calls each build a URL under the security path of a given server, then either post an AgMetaData
 * body to it or fetch and parse one. Permission get, set and check calls all go through one
 * private routine. That routine rewrites Tables URLs to Entities, posts a request naming the
 * action and target path to the permissions resource on the same host, and reads the status code.
 * Other helpers build a user/group condition expression and map access type names to indexes and
 * bit masks; every member is static and only constants are shared.
 */
package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.StreamHelper;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

public class SecurityHelper
{

	/**
	 * Path of the permissions resource, read from the ini setting with a default. doPermissions
	 * puts it on the protocol, host and port of whatever URL it is asked about.
	 */
	private static final String PERMISSIONS_RESOURCE = AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Permissions", "SilverStream/Permissions");

	/**
	 * Action codes for doPermissions; they decide how the request body is built and how the
	 * response is turned into a return value.
	 */
	private static final int ACTION_PERMS_GET = 1;
	private static final int ACTION_PERMS_SET = 2;
	private static final int ACTION_PERMS_CHECK = 3;

	public static final String SILVER_SECURITY = "SilverSecurity";
	public static final String SILVER_USERS = "SilverUsers";
	public static final String SILVER_GROUPS = "SilverGroups";
	public static final String SILVER_USER = "SilverUser";
	public static final String SILVER_GROUP = "SilverGroup";
	public static final String SILVER_USER_INSTANCE = "SilverUserInstance";
	public static final String SILVER_GROUP_INSTANCE = "SilverGroupInstance";

	public static final String NT_SECURITY = "NTSecurity";
	public static final String NT_PRIMARY_DOMAIN = "NTPrimaryDomain";
	public static final String NT_LOCAL_DOMAIN = "NTLocalDomain";
	public static final String NT_TRUSTED_DOMAIN = "NTTrustedDomain";
	public static final String NT_USERS = "NTUsers";
	public static final String NT_GROUPS = "NTGroups";
	public static final String NT_USER = "NTUser";
	public static final String NT_GROUP = "NTGroup";
	public static final String NT_USER_INSTANCE = "NTUserInstance";
	public static final String NT_GROUP_INSTANCE = "NTGroupInstance";

	public static final String LDAP_SECURITY = "LDAPSecurity";
	public static final String LDAP_SERVER = "LDAPRealm";
	public static final String LDAP_USERS = "LDAPUsers";
	public static final String LDAP_GROUPS = "LDAPGroups";
	public static final String LDAP_USER = "LDAPUser";
	public static final String LDAP_GROUP = "LDAPGroup";
	public static final String LDAP_USER_INSTANCE = "LDAPUserInstance";
	public static final String LDAP_GROUP_INSTANCE = "LDAPGroupInstance";

	public static final String NISPLUS_SECURITY = "NISPLUSSecurity";
	public static final String NISPLUS_SERVER = "NISPLUSRealm";
	public static final String NISPLUS_USERS = "NISPLUSUsers";
	public static final String NISPLUS_GROUPS = "NISPLUSGroups";
	public static final String NISPLUS_USER = "NISPLUSUser";
	public static final String NISPLUS_GROUP = "NISPLUSGroup";
	public static final String NISPLUS_USER_INSTANCE = "NISPLUSUserInstance";
	public static final String NISPLUS_GROUP_INSTANCE = "NISPLUSGroupInstance";

	public static final String CERTIFICATE_SECURITY = "CertificateSecurity";
	public static final String CERTIFICATE_USER = "CertificateUser";
	public static final String CERTIFICATE_USER_INSTANCE = "CertificateUserInstance";
	public static final String CERTIFICATE_GROUP_INSTANCE = "CertificateGroupInstance";

	public static final String WORLD_GROUP = "World";

	public static final String NT_LIST_DOMAIN = "list";
	public static final String NT_LIST_PRIMARY = "Primary";
	public static final String NT_LIST_LOCAL = "Local";
	public static final String NT_LIST_TRUSTED = "Trusted";
	public static final String NT_LIST_ALLDOMAINS = "All";

	public static final String READ = "Read";
	public static final String WRITE = "Write";
	public static final String PROTECT = "Protect";
	public static final String SELECT = "Select";
	public static final String EXECUTE = "Execute";

	public static final String SERVER_CERTIFICATE_RSA = "Server_Certificate_RSA";
	public static final String SERVER_CERTIFICATE_DSA = "Server_Certificate_DSA";
	public static final String CA_CERTIFICATE = "CA_Certificate";

	/**
	 * Both prefixes end with an opening quote, so callers append the escaped name and a closing
	 * quote. For example, name bob gives ...SilverUsers?name="bob"&action=new.
	 */
	public static final String s_SecurityUsersURL = "SilverStream/Security/SilverSecurity/SilverUsers?name=\"";
	public static final String s_SecurityGroupsURL = "SilverStream/Security/SilverSecurity/SilverGroups?name=\"";

	/**
	 * Ends with "?" so callers append query parameters such as action=new directly.
	 */
	public static final String s_CertificateSecurityURL = "SilverStream/Security/CertificateSecurity/?";

	/**
	 * Prefixes that the path part of a permissions URL is compared against (ignoring case) to spot
	 * generated forms and views.
	 */
	public static final String s_FormsClassPath = AGC.getClassPath()  + "/com/syrorio/gen/forms/";
	public static final String s_ViewsClassPath = AGC.getClassPath()  + "/com/syrorio/gen/views/";

	public static void addNewUser(String name, String password, String description, String fullName, URL server)
		throws Exception
	{
		// The escaped name is used both in the URL and as the Name property sent in the body.
		name = AgoHTTPHelper.escape(name);
		URL url = AGC.buildRelativeUrl(server, s_SecurityUsersURL + name + "\"&action=new");
		AgMetaData m = new AgMetaData();

		m.setProperty("Name", name);
		m.setProperty("Description", description);
		m.setProperty("Password", password);
		m.setProperty("FullName", fullName);

		post(m, url);
	}

	/**
	 * Accepts either Base64 text or raw DER bytes; nothing is posted unless the final bytes pass
	 * the X509 DER check.
	 */
	public static void addCertificateUser(byte[] certBytes, URL server)
		throws Exception
	{

		byte[] bsCert = null;
	
		if ( ASN1FormatHelper.ifPossiblyBase64Encoding( certBytes ) ) {
			try {
				// Converts with the platform default charset before Base64 decoding.
				String strCert = new String( certBytes );
				bsCert = ASN1FormatHelper.decodeBase64Cert( strCert );
			}
			catch (Exception e ) {
				// Every decoding failure becomes this single message; the cause is not attached.
				throw new AgoException( "Invalid input: Base64 data is damaged or doesn't contain certificate" );
			}
		}
		else
			bsCert = certBytes;
	
		if ( !ASN1FormatHelper.ifX509DER( bsCert ) )
			throw new AgoException( "Invalid input: X509 certificate not found." );
	
		URL url = AGC.buildRelativeUrl( server, s_CertificateSecurityURL + "action=new");
		AgMetaData m = new AgMetaData();

		// The decoded DER bytes travel as the Value of an otherwise empty body.
		m.setValue( "Value", bsCert );
		
		post(m, url);
	}

	public static void deleteUser(String name, URL server) throws Exception
	{
		// The principal name decides the target resource. Names in the SS realm are deleted
		// through the users resource; any other name is deleted by name through the certificate
		// security resource.
		AgoPrincipalName qualName = new AgoPrincipalName( name );
		name = AgoHTTPHelper.escape( qualName.getName() );
		URL url;
		if ( qualName.inSSRealm() ) {
			url = AGC.buildRelativeUrl(server, s_SecurityUsersURL + name + "\"&action=delete");
		}
		else {
			url = AGC.buildRelativeUrl( server, s_CertificateSecurityURL +	"name=\"" + name  + "\"&action=delete");
		}
		name = AgoHTTPHelper.escape(name);
		post(new AgMetaData(), url);
	}

	/**
	 * Fetches the user resource with no action parameter and returns the parsed response.
	 */
	public static AgMetaData getUser(String name, URL server) throws Exception
	{
		name = AgoHTTPHelper.escape(name);
		URL url = AGC.buildRelativeUrl(server, s_SecurityUsersURL + name + "\"");
		AgMetaData m = get(url);

		return m;
	}

	/**
	 * Sends the same body as addNewUser; only the action parameter differs.
	 */
	public static void updateUser(String name, String password, String description, String fullName, URL server)
		throws Exception
	{
		name = AgoHTTPHelper.escape(name);
		URL url = AGC.buildRelativeUrl(server, s_SecurityUsersURL + name + "\"&action=update");
		AgMetaData m = new AgMetaData();

		m.setProperty("Name", name);
		m.setProperty("Description", description);
		m.setProperty("Password", password);
		m.setProperty("FullName", fullName);

		post(m, url);
	}

	public static void addNewGroup(String name, String description, URL server) throws Exception
	{
		name = AgoHTTPHelper.escape(name);
		URL url = AGC.buildRelativeUrl(server, s_SecurityGroupsURL + name + "\"&action=new");
		AgMetaData m = new AgMetaData();

		m.setProperty("Name", name);
		m.setProperty("Description", description);

		post(m, url);
	}

	/**
	 * Posts an empty body; the action parameter alone carries the request.
	 */
	public static void deleteGroup(String name, URL server) throws Exception
	{
		name = AgoHTTPHelper.escape(name);
		URL url = AGC.buildRelativeUrl(server, s_SecurityGroupsURL + name + "\"&action=delete");

		post(new AgMetaData(), url);
	}

	public static AgMetaData getGroup(String name, URL server) throws Exception
	{
		name = AgoHTTPHelper.escape(name);
		URL url = AGC.buildRelativeUrl(server, s_SecurityGroupsURL + name + "\"");
		AgMetaData m = get(url);

		return m;
	}

	public static void updateGroup(String name, String description, URL server) throws Exception
	{
		name = AgoHTTPHelper.escape(name);
		URL url = AGC.buildRelativeUrl(server, s_SecurityGroupsURL + name + "\"&action=update");
		AgMetaData m = new AgMetaData();

		m.setProperty("Name", name);
		m.setProperty("Description", description);

		post(m, url);
	}

	public static void addUserToGroup(String user, String group, URL server) throws Exception
	{
		// Only the group name is escaped into the URL. The user goes in the body unescaped, as
		// FullyQualifiedName.
		group = AgoHTTPHelper.escape(group);
		URL url = AGC.buildRelativeUrl(server, s_SecurityGroupsURL + group + "\"&action=add_user");
		AgMetaData m = new AgMetaData();

		m.setProperty("FullyQualifiedName", user);

		post(m, url);
	}

	public static void removeUserFromGroup(String user, String group, URL server) throws Exception
	{
		group = AgoHTTPHelper.escape(group);
		URL url = AGC.buildRelativeUrl(server, s_SecurityGroupsURL + group + "\"&action=remove_user");
		AgMetaData m = new AgMetaData();

		m.setProperty("FullyQualifiedName", user);

		post(m, url);
	}

	/**
	 * Returns the metadata parsed from a 2xx response body; any other status throws.
	 */
	public static AgMetaData getPermissions(URL url, String name) throws Exception
	{
		return doPermissions(url, name, null, ACTION_PERMS_GET, 0);
	}

	/**
	 * On success doPermissions returns null for a set, so nothing is returned here.
	 */
	public static void setPermissions(URL url, String name, AgMetaData permissions) throws Exception
	{
		doPermissions(url, name, permissions, ACTION_PERMS_SET, 0);
	}

	/**
	 * True only for a 2xx status. A 403 yields null and so false; any other failure status throws
	 * instead of returning false.
	 */
	public static boolean isAuthorized(URL url, String name, int accessRights) throws Exception
	{
		AgMetaData retMeta = doPermissions(url, name, null, ACTION_PERMS_CHECK, accessRights);
		return retMeta != null;
	}

	private static AgMetaData doPermissions(URL url, String name, AgMetaData
											permissions, int action, int accessRights) throws Exception
	{
		String urlString = url.toString();

		// Rewrites a Tables URL to the Entities path unless the URL's last name is "Tables"
		// itself. For example, .../SilverStream/Meta/Tables/orders becomes
		// .../SilverStream/Meta/Entities/orders.
		if (urlString.indexOf("SilverStream/Meta/Tables/") > -1)
		{
			String n = AgoURLHelper.getUrlName(url);

			if (n != null && n.compareTo("Tables") != 0) {

				// converting Tables to Entities
				url = AgoURLHelper.createAgHttpURL(StringMisc.replaceString(urlString,
					"SilverStream/Meta/Tables", "SilverStream/Meta/Entities"));
			}

		}

		// Parts 1 and 2 are joined into the URL value sent to the server. Part 2 alone is tested
		// against the forms and views prefixes.
		String[] urlParts = AgoURLHelper.splitWebbaseURL(url);
		String urlPath = urlParts[2];

		// Same protocol, host and port as the target, with the handler taken from the stream
		// handler factory for that protocol.
		URL permRsrcURL = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/" + PERMISSIONS_RESOURCE,
						   AgoURLStreamHandlerFactory.getURLStreamHandler(url.getProtocol()));

		AgMetaData metaIn = null;
		// The callers pass one of the three action codes. Any other value would leave metaIn null
		// and fail at the setValue below.
		if (action == ACTION_PERMS_GET)
		{
			metaIn = new AgMetaData();

			metaIn.setValue("PermissionsType", "get");

		} else if (action == ACTION_PERMS_SET)
		{
			// The permissions argument must be non-null here. The edits below go to the object
			// returned by clone() rather than to the argument itself.
			metaIn = (AgMetaData) permissions.clone();
			metaIn.setValue("PermissionsType", "set");
			// for generated forms and views the Execute permission is stored as Read
			if ((StringMisc.startsWithIgnoreCase(urlPath, s_FormsClassPath) && urlPath.length() > s_FormsClassPath.length())
				|| (StringMisc.startsWithIgnoreCase(urlPath, s_ViewsClassPath) && urlPath.length() > s_ViewsClassPath.length()))
			{
				// Applies only when the path lies strictly below a forms or views prefix. Any Read
				// expression is removed first, then Execute is renamed to Read, so the renamed
				// entry does not sit next to an old Read entry.
				AgMetaData readMeta = metaIn.findChild("EXPRESSION", "Name", READ);

				if (readMeta != null)
				{
					readMeta.remove();
				}

				AgMetaData executeMeta = metaIn.findChild("EXPRESSION", "Name", EXECUTE);

				if (executeMeta != null)
				{
					executeMeta.setValue("Name", READ);
				}

			}

		} else if (action == ACTION_PERMS_CHECK)
		{
			metaIn = new AgMetaData();

			metaIn.setValue("PermissionsType", "check");
			// The caller's rights value is sent unchanged for the server to evaluate.
			metaIn.setValue("AccessRights", accessRights);
		}

		metaIn.setValue("URL", urlParts[1] + "/" + urlParts[2]);

		// Name is optional; when null, no Name value is sent.
		if (name != null)
			metaIn.setValue("Name", name);

		URLConnection uc = permRsrcURL.openConnection();

		// Output must be enabled before getOutputStream can be called to send the body.
		uc.setDoOutput(true);
		uc.setRequestProperty("content-type", "text/x-silver-metadata");

		OutputStream out = uc.getOutputStream();

		// The body is written and the stream closed before the status is read, so the request is
		// complete when the reply is examined.
		MetaDataStreamer.toStream(metaIn, out,null,1);
		out.close();

		InputStream inStream = null;
		AgMetaData metaOut = null;

		try
		{
			int result = AgoURLHelper.getStatus(uc);
			// Statuses below 400 read the normal stream; others read the error stream, which needs
			// the connection to be an HttpURLConnection.
			inStream = result < 400 ? uc.getInputStream() : ((HttpURLConnection) uc).getErrorStream();

			// On 2xx, a get parses the body and a check returns empty metadata as a non-null
			// "allowed" marker. A set leaves the result null.
			if (result >= 200 && result <= 299)
			{
				if (action == ACTION_PERMS_GET)
				{
					metaOut = MetaDataParser.fromStreamNE(inStream);

				} else if (action == ACTION_PERMS_CHECK)
				{
					metaOut = new AgMetaData();
				}

			} else
			{
				// A 403 on a check is an ordinary denial and returns null. Every other non-2xx
				// status, including 1xx and 3xx, throws with the response text attached as HTML.
				if (result != HttpURLConnection.HTTP_FORBIDDEN || action != ACTION_PERMS_CHECK)
				{
					DataInputStream extra = new DataInputStream(inStream);
					String message = StreamHelper.getString(extra);

					extra.close();
					AgoHTTPStatusException ex = new AgoHTTPStatusException(result, url);

					ex.setHTML(message);

					throw ex;
				}
			}
		} finally
		{
			// Runs on success and when the status exception is thrown, so the response stream is
			// closed in both cases.
			if (inStream != null)
				inStream.close();
		}

		return metaOut;
	}

	/**
	 * Shared by every user, group and certificate call; it streams the metadata to the URL.
	 */
	private static void post(AgMetaData content, URL url) throws Exception
	{
		MetaDataStreamer.toURL(content, url, null, 0, null, true);
	}

	private static AgMetaData get(URL url) throws Exception
	{
		return MetaDataParser.fromURL(url);
	}

	/**
	* Generates XAL condition expression, used for authorizing users.
	*<pre>
	* Example:
	* userID() userin (groupID('group1'),groupID('group2'))
	*</pre>
	*
	* @param users enumeration of user names (strings)
	* @param groups enumeration of group names
	*
	* @return condition string to be inserted into Expression XML Node
	*/
	public static String getSimpleSecurityExpression(Enumeration users, Enumeration groups)
	{
		// Builds the user clause, then the group clause, then joins them with "or". For users [a]
		// and groups [g1,g2] the result is userID() in (userID('a')) or userID() userin
		// (groupID('g1'),groupID('g2')). Null or empty inputs for both give "false".
		AgoEditBuffer userBuf = null;

		if ((users != null) && (users.hasMoreElements()))
		{
			userBuf = new AgoEditBuffer("userID() in (");

			String comma = "";

			while (users.hasMoreElements())
			{
				String name = (String) users.nextElement();

				// Backslashes and both quote characters in each name are escaped so the name
				// cannot end the quoted literal early.
				name = StringMisc.escape(name, "\\'\"");
				userBuf.append(comma);
				userBuf.append("userID('");
				userBuf.append(name);
				userBuf.append("')");
				comma = ",";
			}

			userBuf.append(")");
		}

		AgoEditBuffer groupBuf = null;

		if ((groups != null) && (groups.hasMoreElements()))
		{
			groupBuf = new AgoEditBuffer("userID() userin (");

			String comma = "";

			while (groups.hasMoreElements())
			{
				String name = (String) groups.nextElement();

				name = StringMisc.escape(name, "\\'\"");
				groupBuf.append(comma);
				groupBuf.append("groupID('");
				groupBuf.append(name);
				groupBuf.append("')");
				comma = ",";
			}

			groupBuf.append(")");
		}

		String res;
		if (userBuf == null && groupBuf == null)
		{
			res = "false";

		} else if (userBuf == null)
		{
			res = groupBuf.toString();

		} else if (groupBuf == null)
		{
			res = userBuf.toString();

		} else
		{
			userBuf.append(" or ");
			userBuf.append(groupBuf.toString());
			res = userBuf.toString();
		}

		return res;
	}


	/**
	 * Matching is exact and case-sensitive; any other string gives -1. The int overload below is
	 * the inverse, returning null outside 0 to 4.
	 */
	public static int translateAccessType(String type)
	{
		if (type.equals(READ))
			return 0;

		if (type.equals(WRITE))
			return 1;

		if (type.equals(PROTECT))
			return 2;

		if (type.equals(SELECT))
			return 3;

		if (type.equals(EXECUTE))
			return 4;

		return -1;
	}

	public static String translateAccessType(int type)
	{
		switch (type)
		{
		case 0:
			return READ;

		case 1:
			return WRITE;

		case 2:
			return PROTECT;

		case 3:
			return SELECT;

		case 4:
			return EXECUTE;

		default:
			return null;
		}
	}

	/**
	 * Turns an access index into a single-bit mask; for example, Protect is index 2 and gives 4. A
	 * -1 from translateAccessType is not rejected here; Java masks the shift count to 31, which
	 * gives the sign bit.
	 */
	public static int translateIndexToMask(int idx)
	{
		return 0x01 << idx;
	}

}
