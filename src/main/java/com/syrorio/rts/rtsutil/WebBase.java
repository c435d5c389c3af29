package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.SubMetaDataEnumeration;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** a web base on a host, backed by its tables meta data */
public final class WebBase implements Cloneable
{
	/** used to help updating schemaMeta */
	static AgModifiedFilter g_modifiedFilter = new AgModifiedFilter(null);

	/** host this web base lives on */
	private Host m_host;

	/** url of the web base */
	private URL m_URL;

	/** when the schema was last read in from the server */
	private String m_lastModifiedTime;

	/** database meta data that defines the system database as a whole */
	private AgMetaData m_schemaMeta;

	/** container of the tables elements */
	private Hashtable m_tables;

	/** container of the relationship elements */
	private Hashtable m_relationships;
	
	/** relationship layout meta data, kept as a child of the schema meta */
	private AgMetaData m_layoutMeta;
	
	private boolean[] m_deleteConstraints  = new boolean[8];
	private boolean[] m_updateConstraints = new boolean[8];

	/** generates relationship names that don't collide */
	private PvIdentifierManager m_relsIDManager;

	public static WebBase fromURL(URL url) throws AgoException
	{
		Host host = Host.fromURL(url);
		String path = url.getFile();
		// The web base name is the first path segment: for a file of "/sales/tables" the separator
		// is found at 6 and the name is "sales"; with no second slash the whole rest of the path
		// is used.
		int seperatorStart = path.indexOf('/', 1);
		if (seperatorStart < 0)
		{
			seperatorStart = path.length();
		}
		// Index 1 skips the leading slash, so the path is assumed to start with one.
		return host.getWebbase(path.substring(1, seperatorStart));
	}

	/**
	*	resets the modified time
	*/
	public void resetModifiedSince()
	{
		m_lastModifiedTime = null;
	}

	/** reloads schema from the server, transfers state info from old schema
	 * anything cached (tables) may be changed since we want identity of 
	 * handles to be the same if the entity referred to the same.
	 */
	public void refreshFromServer() throws AgoException
	{
		/** unrecoverable errors leave the current schema in place */
		try
		{
			setNewMetaData( loadSchemaMeta( true ));
		}
		catch( AgoUnrecoverableSystemException ex )
		{}
	}

	/** new meta data in place, try and keep same object identity as old meta.
     *  when you call this, m_schemaMeta is the sole ownership
     */
	private void setNewMetaData( AgMetaData newMeta ) throws AgoException
	{
		m_schemaMeta = newMeta;

		/** clear old meta */
		m_layoutMeta = null;

		// The first time through, tables are built straight from the new meta, so the loops below
		// find every entry present.
		if( m_tables == null )
			buildHashtables();
		
		/** keep same Table objects identity */
		for( Enumeration e = m_tables.elements(); e.hasMoreElements(); )
		{
			Table table = (Table)e.nextElement();
			String tableName = table.getName();
			String dbEntityType = table.getMetaData().getType();
			AgMetaData child = m_schemaMeta.findChild( dbEntityType,
													"Name",
													tableName );
			if( child != null ) 
			{
				/** we found the new table, update the newMeta in table */
				table.setNewMetaData( child );
			}
			else
			{
				/**	the table or view no longer exists */
				m_tables.remove( tableName );
				// Removing from the hashtable while enumerating its elements relies on the
				// Hashtable enumeration tolerating changes; stale handles are invalidated so
				// callers holding them can tell.
				table.invalidate();
			}
		}

		/** keep same Relationship objects identity */
		for( Enumeration e = getRelationships(); e.hasMoreElements(); )
		{
			Relationship relationship = (Relationship)e.nextElement();
			String relationshipName = relationship.getName();
			String dbEntityType = relationship.getMetaData().getType();
			// A foreign key kept under its table is looked up under that table of the new meta.
			AgMetaData parent = relationship.getMetaData().getParentMetaData();
			if( parent == null || parent.getParentMetaData() == null )
				parent = m_schemaMeta;
			else
				parent = m_schemaMeta.findChild( parent.getType(), "Name", parent.getStringValue( "Name" ) );
			AgMetaData child = (parent == null) ? null : parent.findChild( dbEntityType,
													"Name",
													relationshipName );
			if( child != null ) 
			{
				/** we found the new relationship, update the newMeta in relationship */
				relationship.setNewMetaData( child );
			}
			else
			{
				/**	the relationship is removed */
				m_relationships.remove( relationshipName );
				// The name is released so a later relationship may reuse it.
				m_relsIDManager.removeIdentifier( relationshipName );
				relationship.invalidate();
			}
		}
		// now the hash tables have to be built
		buildHashtables();
	}

	/** get a copy of myself that can be manipulated with the tables in detachedMode
	  * the driving force behind this is being able to present a snapshot of the
	  * database structure to the user for manipulation.
	  *
	  * tables are not instantiated if they aren't here.
	  */
	public WebBase getScratchCopy() throws AgoException
	{
		WebBase base = new WebBase(m_URL,m_host);

		// The schema is loaded into this web base first, so later calls here reuse it as well.
		if( m_schemaMeta == null )
        	m_schemaMeta = loadSchemaMeta( false );
		/** NOTE: that only the meta is copied. */
		base.m_schemaMeta = (AgMetaData) m_schemaMeta.clone();
		// The copy keeps the same last modified time, so a write from it is conditional on the
		// same server version.
		base.m_lastModifiedTime = m_lastModifiedTime;
		return base;
	}

	/** copy into another web base */
	public void copyInto( WebBase destWebBase )
	{
		/** this copies into the bare bones part of webbase,
		   the meta data. for this should contain the tables
		   this does not copy hash tables m_tables and m_relationship */
		destWebBase.m_tables =null;
		// Dropping the hash tables makes the destination rebuild its Table and Relationship
		// objects from the copied meta on next access.
		destWebBase.m_relationships = null;
		destWebBase.m_layoutMeta = null;
		// copy new meta data from old.
    	if( !(destWebBase.m_schemaMeta == null) )
    	{
      		destWebBase.m_schemaMeta.clear();
       		m_schemaMeta.copyInto( destWebBase.m_schemaMeta );
    	}
    	else if( m_schemaMeta != null )
    		// A destination with no meta yet gets a copy, to go with the copied modified time.
    		destWebBase.m_schemaMeta = (AgMetaData) m_schemaMeta.clone();
		destWebBase.m_lastModifiedTime = m_lastModifiedTime;
	}

	/** writes the modifications made to the schema meta data out to the tables file.
	  * if useLastModified is on, the write is conditional on the last modified time.
	  */
	public void updateTables( boolean useLastModified ) throws AgoException
	{
    	String relPath = URLLocs.TABLES_REL_PATH;

    	URL url = AGC.buildRelativeUrl( m_URL, relPath );

		/** update tables */
		g_modifiedFilter.setRoot( m_schemaMeta );

		/** m_lastModifiedTime is the time the tables file was read in and last written out. */
		MetaDataStreamer.toURL( m_schemaMeta, url,
								g_modifiedFilter, 1,
								null, null, (useLastModified ? m_lastModifiedTime : null), false );

		/** update modified time */
		try
		{
		    // Keeps the next conditional write and read in step with what the server now holds; if
		    // this fails the previous time is kept.
		    m_lastModifiedTime = AgoURLHelper.getLastModifiedDate( url );
		}
		catch( Exception ex )
		{} // ignore if lamd fails

		/** allow modified meta data to take over anything in the old m_schemaMeta */
		clearState();
		// The same meta object is passed back in so tables and relationships are rebound to it and
		// any whose entries were removed by clearState are dropped and invalidated.
		setNewMetaData( m_schemaMeta );
	}

	/** ctor, only lightweight, does no I/O
	 * at most it creates a relationship ID manager for the mechanics
	 */
	WebBase( URL url, Host host )
	{
		m_URL = url;
		m_host = host;
		m_relsIDManager = new PvIdentifierManager();
	}

	/** access to base's host */
	public Host getHost()
	{ return m_host; }
	
	/** access to base's url */
	public URL getURL()
	{ return m_URL; }
	
	/** access to base's name */
	public String getName()
	{ return AgoURLHelper.getUrlName( m_URL ); }
	
	/** identifiers in the webbase should be upper case */
	public boolean getUpperIdentifiers()
	{ return getBooleanProfileValue( "INFORMATION", "UpperCase", false ); }

	/** identifiers entered for the new webbase should be folded to lower case */
	public boolean getLowerIdentifiers()
	{ return getBooleanProfileValue( "INFORMATION", "LowerCase", false ); }

	/** profile isn't cached since it can be changed behind our back */
	public Object getProfileValue( String DbEntityType, String valName )
	{
		try
		{
			if( m_tables == null )
				buildHashtables();
			AgMetaData profile = m_schemaMeta.findChild( DbEntityType, 
							null, null );
    		// The profile is the first child of the given type, whatever its name.
    		return (profile == null) ? null : profile.getProperty( valName ); 
		}
		catch( AgoException except )
		{ 
		/** since we're always returning a default value, there is no back propagation 
	      * of exceptions
	      */ 
		}
	  	return null;
	}

	/** profile isn't cached since it can be changed behind our back */
	public boolean getBooleanProfileValue( String DbEntityType, String valName, boolean defaultVal )
	{
		// A Boolean is used as is, an Integer counts as true only when it is 1, and anything else,
		// including a missing profile or a load failure, yields the default.
		boolean retVal = false;
  		Object result = getProfileValue( DbEntityType, valName );
  		if( result instanceof Boolean )
    		retVal = ((Boolean)result).booleanValue();
  		else
    		if( result instanceof Integer )
      			retVal = ((Integer)result).intValue() == 1;
    		else
      			retVal = defaultVal;
    	return retVal;
	}

	/** get a specific relationship by name, building the hash tables if they aren't loaded yet */
	public Relationship getRelationship( String name ) throws AgoException
	{
		if( m_relationships == null )
			buildHashtables();
		Relationship relationship;
		if( (relationship = (Relationship)m_relationships.get( name )) == null )
    		throw new AgoException( null, Strings.getIC(), Strings.ERR_GET_RELATIONSHIP, name, null );
		else
		{
			return relationship;
		}
	}
	
	/** retrieve all the relationships in this webbase */
	public Enumeration getRelationships() throws AgoException
	{
		if( m_relationships == null )
			buildHashtables();
    	return m_relationships.elements();
	}

	/** get an enumeration of all the relationships in a table */
	public Enumeration getTableRelationships( Table t ) throws AgoException
	{
		if( m_relationships == null )
			buildHashtables();
		return new RelationshipEnumeration( m_relationships.elements(), t );
	}

	public Table getTable( String name ) throws AgoException
	{
		if( m_tables == null )
			buildHashtables();

		Table t;
		if( (t = (Table)m_tables.get( name )) == null )
        	throw new AgoException( null, Strings.getIC(), Strings.ERR_GET_TABLE, name, null );
		else
			return t;
	}
	
	/**	set up a table object, the meta data will be created for the new table upon save.
	  */
	public Table createTable( String name ) throws AgoException
	{
		boolean tableExists;
		
		// A load failure is thrown here; only a name the loaded schema lacks is free.
		if( m_tables == null )
			buildHashtables();
		try
		{
			getTable( name );
			tableExists = true;
		}
		catch( AgoException aoe )
		{ tableExists = false; }
		
		/** the table already exists (since this name maps to a table) */	
		if( tableExists )
        	throw new AgoException( null, Strings.getIC(), Strings.ERR_TABLE_ALREADY_EXISTS, name, null );
        	
		Table table = null;
		// The new table is not registered here; commitTable adds it and its meta once it saves,
		// and uncommitTable undoes that.
		table = Table.newTable( this, name, new AgMetaData() );

		/*	the table is put into the collection of tables once it saves */
		return table;
	}

	/** retrieve all the tables and views in this schema */
	public Enumeration getTables() throws AgoException
	{
		if( m_tables == null )
			buildHashtables();

		Vector list = new Vector();

		for( AgMetaData child = m_schemaMeta.getFirstChild(); child != null;
                         child = child.getNextMetaData() )
		{
			String type = child.getType();
			if( "TABLE".equals(type) || "VIEW".equals(type) )
			{                
				// Tables are listed in schema child order rather than hashtable order, so the
				// result follows the sort applied when loading.
				list.addElement( getTable( child.getStringValue("Name") ) );
			}
		}
        		return list.elements();
	}

	/** get the meta data for tables, this verifies that the table meta data structure is present */
	private AgMetaData getTablesMeta() throws AgoException
	{
		if( m_schemaMeta == null )
			m_schemaMeta = loadSchemaMeta( false );
		return m_schemaMeta;
	}

	/** add a new relationship entry */
	void addRelationshipMeta( AgMetaData newMeta ) throws AgoException
	{
		getTablesMeta().addChild( newMeta );
	}

	/** returns a copy of the tables meta data */
	public AgMetaData getCopyOfTablesMeta() throws AgoException
	{
  		return (AgMetaData) getTablesMeta().clone();
	}

	/** get layout meta, it is created if the schema doesn't have one yet */
	public AgMetaData getLayoutMeta() throws AgoException
	{
		if( m_layoutMeta == null )
		{
			AgMetaData m = getTablesMeta();
			// Reuses an existing layout entry so two are never added to one schema.
			m_layoutMeta = m.findChild( "RELSLAYOUT", null, null );
			if( m_layoutMeta == null )
			{
				/** added to the schema meta so it is written back out upon saving */
				m_layoutMeta = m.addChild();
				m_layoutMeta.setType( "RELSLAYOUT" );
				m_layoutMeta.setValue( "Name" , "RelsLayout" );
			}
		}
		return m_layoutMeta;
	}
	
	/** create a relationship between the tables of the two fields.
		This will override any other relationship that exists with 
		the same name
	*/
	public Relationship createRelationship( Field thisF, Field otherF ) throws AgoException
	{
		String relName= getRelationshipName(thisF,otherF);
		
		/** a created but unsaved relationship with the same name is replaced */
		Relationship r = null;
		try 
		{ 
			r = getRelationship( relName ); 
		}
		catch( AgoException aoe )
		{ }

		// Only a relationship created in this session and still in state 2 has its meta removed; a
		// saved one keeps its meta and only its hashtable entry is replaced below.
		if( r != null && 
			r.wasCreated() && 
			r.getState() == 2 )
		{		
			/** make sure the meta data is deleted so that it isn't committed to table meta data */
			AgMetaData rMeta = r.getMetaData();
			if( rMeta != null )
			 	rMeta.remove();
		}
		
		r = new Relationship( this, thisF, otherF );
		
	    	// add to hash table
	    	m_relationships.put( r.getName(), r );

  		return r;
	}
	
	/** take back a created relationship's existence, this doesn't save changes */
  	public void uncreateRelationship( Relationship r )
  	{
		// Only relationships in state 1, or created and in state 2, may be taken back.
		Assert.isTrue( r.getState() == 1 || (r.getState() == 2 && r.wasCreated()),
					"can't uncreate saved relationship" );
						
		AgMetaData rMeta = r.getMetaData();
	   		
		/** remove relationship meta data */
	  	rMeta.remove();
	    
	  	// remove the relationship from the hash table
	  	m_relationships.remove( r.getName() );
	  	
	  	// The name is released from the ID manager so it may be reused.
	  	relationshipDeleted( r );
  	}

	/** for debugging write out the schema meta data */
	public void dumpMetaData()
	{
		try
		{
			if( m_schemaMeta == null )
	       		m_schemaMeta = loadSchemaMeta( false );
	      	MetaDataStreamer.toStream( m_schemaMeta,
							System.out,
							null,
							65536 );
	 	}
		catch( Exception ex )
		{}
   	}

	/** table has had it's name change, re-map it's name */
	void tableNameChanged( String oldName, String newName )
	{
		Table table = (Table) m_tables.remove( oldName );
		m_tables.put( newName, table );
		// Children are re-sorted by name so the schema stays in name order after the rename.
		m_schemaMeta.sortChildren( "Name" );
	}

	/** upon finishing the save, update the table with the necessary information:
		meta data and name.
	 */
	void commitTable( Table table )
	{
		m_schemaMeta.addChild( table.getMetaData() );
		m_tables.put( table.getName(), table );
		// The added table's meta is placed by name among its siblings.
		m_schemaMeta.sortChildren( "Name" );		// add a new table
	}
	
	/** finalizing routine for dealing with table changes */
	void uncommitTable( Table t )
	{
		/** unlink the table's meta data */
		t.getMetaData().remove();

		/** take the table out of the collection since it wasn't saved for some reason */
		m_tables.remove( t.getName() );
	}
	
	/** make a new unique relationship identifier */		
	public String makeNewRelationshipIdentifier( String name )
	{
		return m_relsIDManager.makeNewIdentifier( name, false );
	}
	
	/** assume the relationship meta data is all built */
	void relationshipCreated( Relationship r )
	{
		m_relsIDManager.addIdentifier( r.getName() );
	}

	/** relationship has been deleted, the relsIDManager needs to clean up */
	void relationshipDeleted( Relationship r )
	{
		m_relsIDManager.removeIdentifier( r.getName() );
	}

	/** checks a new relationship name and registers it with the id manager */
	boolean relationshipNameChangeOK( String oldName, String newName, AgiMessageDisplay msgHandler )
	{
		if( newName.equals( oldName ) )
			return true;

		Assert.isNonNull( m_relationships, "Relationships must be loaded" );

		// The new name is registered before the old one is released, so a rejected name leaves the
		// manager unchanged.
		if( PvIdentifierManager.isIdentifierOKAndUnique( m_relsIDManager, newName, msgHandler ) )
		{
			m_relsIDManager.addIdentifier( newName );
			// A null old name means there is nothing to release.
			if( oldName != null )
				m_relsIDManager.removeIdentifier( oldName );
			return true;
		}
		else
			return false;
	}

	/** clears the state of the meta data tree; returns true if the meta is marked for removal */
	static boolean clearStateHelper( AgMetaData meta )
	{
		if( meta == null )
			return false;
		// State 2 marks an entry for removal; it is reported back so the parent removes it rather
		// than clearing it.
		if( meta.getIntValue( "State", -1 ) == 2 )
			return true;
		
		/** clear the state -- it will now remained "saved" to the server 
		  * after it is saved
		  */
		meta.deleteProperty( "State" );
			
		// Children are collected first and removed after the enumeration, so the child list isn't
		// changed while it is being walked.
		Vector removeList = new Vector();
		for( Enumeration e = new SubMetaDataEnumeration( meta ); e.hasMoreElements(); )
		{
			AgMetaData child = (AgMetaData) e.nextElement();
			if( clearStateHelper( child ) )
				removeList.addElement( child );
		}
		for( int i = 0; i < removeList.size(); ++i )
		{
			AgMetaData child = (AgMetaData) removeList.elementAt( i );
			child.remove();
		}
		
		return false;
	}
	
	/** upon saving, each entry in the schema meta must have it's state cleared.
	  * Metadata marked for removal will be deleted.
 	  */
	void clearState()
	{
		clearStateHelper( m_schemaMeta );
		// The layout meta is a child of the schema meta and may already have been cleared above; a
		// second pass just finds no State left, and null is accepted.
		clearStateHelper( m_layoutMeta );
	}

	private String getRelationshipName( Field thisF, Field otherF )
	{
    		// The name joins the two table names with an underscore: tables "ORDERS" and "ITEMS"
    		// give "ORDERS_ITEMS", so a second relationship between the same pair in the same
    		// order gets the same name.
    		return (new StringBuffer()).append( thisF.getTable().getName() )
                                   	       .append( "_" )
				       				  	   .append( otherF.getTable().getName() )
                                   	       .toString();
	}

	private AgMetaData loadSchemaMeta( boolean refresh ) throws AgoException
	{		
		try
		{
    		String relPath = URLLocs.TABLES_REL_PATH;
			Object [] infoObj = MetaDataParser.fromURLWithInfo( AGC.buildRelativeUrl( m_URL, relPath ), 
										null,
										(refresh ? null : m_lastModifiedTime) );
			AgMetaData schemaMeta = (AgMetaData)infoObj[0];
			// Recorded for later conditional reads and writes.
			m_lastModifiedTime = (String)infoObj[1];

			// take care of those that aren't sorted perfectly when loaded up
			AgMetaData.sortChildren( schemaMeta, new String[] {
												   "Type", "Name", 
												   "TABLE", "a",
												   "VIEW", "a",
												   "*", "b" 
												   } );
			return schemaMeta;
		}
		catch( AgoUnrecoverableSystemException uex )
		{
			// A 304 is passed through untouched only when a conditional read was made, so callers
			// can tell "not modified" apart from a real failure; refreshFromServer swallows it and
			// keeps the current schema.
			if( m_lastModifiedTime != null && uex.getStatus() == HttpURLConnection.HTTP_NOT_MODIFIED )
				throw uex;
			AgoException.rethrow( uex, null, 0 );
		}
		catch( Exception ex )
		{
    		AgoException.rethrow( ex, null, 0 );
		}
		// Reached only if rethrow returns without throwing.
		return null;
	}

	/**
	 * Synchronized so two threads building at once don't both create the collections; entries
	 * already mapped by name are left as they are.
	 */
	private synchronized void buildHashtables() throws AgoException
	{
		if( m_schemaMeta == null )
			m_schemaMeta = loadSchemaMeta( false );
			
		if( m_tables == null )
			m_tables = new Hashtable();
		
		if( m_relationships == null )
			m_relationships = new Hashtable();

		/** tables must get built first, the relationships are built from them afterwards */
		for( AgMetaData child = m_schemaMeta.getFirstChild(); child != null;
			child = child.getNextMetaData() )
		{
        		String type = child.getType();
			if( "TABLE".equals(type) || "VIEW".equals(type) )
			{
				String tableName = child.getStringValue( "Name" );
				Table t;
				if( m_tables.get( tableName ) == null )
				{
					t = new Table( this, child );
        			m_tables.put( tableName, t );
				}
			}
		}
		for( AgMetaData child = m_schemaMeta.getFirstChild(); child != null;
			child = child.getNextMetaData() )
		{
			String type = child.getType();
   				if( "FOREIGNKEY".equals( type ) ||  "RELATIONSHIP".equals( type ) )
			{
				String relName = child.getStringValue( "Name" );
				Relationship r;
				if( m_relationships.get( relName ) == null )
				{
	          		try
					{
	  					r = new Relationship( this, child );
		        		m_relationships.put( r.getName(), r );
	      			}
 	         			catch( AgoException except )
 	      			{
	           			System.err.println( "Error loading relationship: " + except.getMessage() );
    	    			}
				}
			}
			if( "SUPPORTED".equals( type ) )
			{
            	/* load the supported delete and update constraints */
            	AgMetaData deleteChild = child.findChild("DELETECONSTRAINT", null, null);
            	boolean bDeleteChild = ( deleteChild != null );
            	AgMetaData updateChild = child.findChild("UPDATECONSTRAINT", null, null);
            	boolean bUpdateChild = ( updateChild != null );
            	
            	m_deleteConstraints[0] = (bDeleteChild ? deleteChild.getBooleanValue("Cascade", false)    : false ); //Cascade
            	// Index 1 is always allowed whatever the server reports; each other index is false
            	// unless the SUPPORTED entry sets its flag.
            	m_deleteConstraints[1] = true; //always true
            	m_deleteConstraints[2] = (bDeleteChild ? deleteChild.getBooleanValue("SetNull", false)    : false ); //SetNull
            	m_deleteConstraints[3] = (bDeleteChild ? deleteChild.getBooleanValue("NoAction", false)   : false ); //NoAction
            	m_deleteConstraints[4] = (bDeleteChild ? deleteChild.getBooleanValue("SetDefault", false) : false ); //SetDefault
            	m_deleteConstraints[5] = (bDeleteChild ? deleteChild.getBooleanValue("InitiallyDeferred", false)   : false ); //InitiallyDeferred
            	m_deleteConstraints[6] = (bDeleteChild ? deleteChild.getBooleanValue("InitiallyImmediate", false)   : false ); //InitiallyImmediate
            	m_deleteConstraints[7] = (bDeleteChild ? deleteChild.getBooleanValue("NotDeferrable", false)   : false ); //NotDeferrable
            	
            	m_updateConstraints[0] = (bUpdateChild ? updateChild.getBooleanValue("Cascade", false)    : false ); //Cascade
                m_updateConstraints[1] = true; //always true
                m_updateConstraints[2] = (bUpdateChild ? updateChild.getBooleanValue("SetNull", false)    : false ); //SetNull
                m_updateConstraints[3] = (bUpdateChild ? updateChild.getBooleanValue("NoAction", false)   : false ); //NoAction
                m_updateConstraints[4] = (bUpdateChild ? updateChild.getBooleanValue("SetDefault", false) : false ); //SetDefault
                m_updateConstraints[5] = (bUpdateChild ? updateChild.getBooleanValue("InitiallyDeferred", false)   : false ); //InitiallyDeferred
                m_updateConstraints[6] = (bUpdateChild ? updateChild.getBooleanValue("InitiallyImmediate", false)   : false ); //InitiallyImmediate
                m_updateConstraints[7] = (bUpdateChild ? updateChild.getBooleanValue("NotDeferrable", false)   : false ); //NotDeferrable
             
        		}
		}
		
		// 	build relationships by loading table foreign key meta data
		for( Enumeration e = getTables(); e.hasMoreElements(); )
		{
			AgMetaData more = ((Table)e.nextElement()).getMetaData();
			for( AgMetaData child = more.getFirstChild(); 
				child != null; child = child.getNextMetaData() )
			{
   				if( "FOREIGNKEY".equals( child.getType() ) && m_relationships.get( child.getStringValue( "Name" ) ) == null )
				{
          		  	try
					{
	  					// As above, a foreign key under a table whose name is already mapped
	  					// keeps its Relationship object.
	  					Relationship r = new Relationship( this, child );
	    				m_relationships.put( r.getName(), r );
	        			} 
            				catch( AgoException except )
	         			{
	           			System.err.println( "Error loading relationship: " + except.getMessage() );
	    			}
				}
			}
		}
	}

	/**
	 * The array itself is returned, so changes made by a caller are seen here.
	 */
	public boolean[] getDeleteConstraints()
	{  return m_deleteConstraints; }
    
	public boolean[] getUpdateConstraints()
	{  return m_updateConstraints; } 

	/** for debugging write out the pending schema updates */
	public void DEBUGDumpUpdate()
	{
		g_modifiedFilter.setRoot( m_schemaMeta );
		System.out.println( "\n\nupdating tables" );
		try 
		{
	    		MetaDataStreamer.toStream( m_schemaMeta, 
						   	System.out, 
					   		g_modifiedFilter, 
					   		65537 );
		}
		catch( IOException ex )
		{}
	}

	public static Table getTable( URL u, String tableName )
	{
		try
		{
			if( u == null )
				return null;
			   
			/** any exception here just yields no table */
			WebBase webBase = WebBase.fromURL( u );
			return webBase.getTable( tableName );
			}
		catch( Exception ex )
		{ return null; }
	}
}
