package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.StringMisc;

import java.io.IOException;

/**
 * A utility to diff / analyze DB Meta Data.
 *
 */
public class DBMDUtil
{
	private static boolean	g_debug				= false;
	private static boolean 	g_verbose			= false;
	private static boolean 	g_analyzePublication 	= false;
	private static boolean 	g_subtractMeta 		= false;
	private static boolean  g_syncDB				= false; 
	
	private static String   g_subtrahendFile	= null;
	private static String   g_minuendFile		= null;
	private static String   g_outFile	 		= null;
	private static String 	g_srcDB			= null;
	private static String 	g_destDB		= null;
	
	private static void dp(String str) { System.out.println(str); }
	private static void vdp(String str) 
	{ 
		if (g_verbose) 
			System.out.println(str); 
	}
	
	/**
	 * Dump the given AgMetaData to the given file.
	 */
	private static void dumpMeta(AgMetaData m, String file)
	{
		try
		{
			MetaDataStreamer.toFile(m, file);
		}
		catch (Exception x)
		{
			dp("** Exception while dumping AgMetaData : " + x.getClass().getName() + " : " + x);
		}
	}
	
	/**
	 * Determine whether the given meta is a Database Meta.
	 */
	public static final boolean isDatabaseMeta (AgMetaData meta)
	{
		return (null == meta) ? false : isDatabaseType (meta.getType());
	}
	
	/**
	 * Determine whether the given meta is a Table Meta.
	 */
	public static final boolean isTableMeta (AgMetaData meta)
	{
		return (null == meta) ? false : isTableType (meta.getType());
	}

	/**
	 * Determine whether the given meta is an Index Meta.
	 */
	public static final boolean isIndexMeta (AgMetaData meta)
	{
		return (null == meta) ? false : isIndexType (meta.getType());
	}

	/**
	 * Determine whether the given meta is a Column Meta.
	 */
	public static final boolean isColumnMeta (AgMetaData meta)
	{
		return (null == meta) ? false : isColumnType (meta.getType());
	}

	/**
	 * Determine whether the given meta is a Primary/Candidate Key Meta.
	 */
	public static final boolean isPrimaryKeyMeta (AgMetaData meta)
	{
		return (null == meta) ? false : isPrimaryKeyType (meta.getType());
	}

	/**
	 * Determine whether the given meta is a Foreign Key Meta.
	 */
	public static final boolean isForeignKeyMeta (AgMetaData meta)
	{
		return (null == meta) ? false : isForeignKeyType (meta.getType());
	}

	/**
	 * Determine whether the given meta is a Database type meta.
	 */
	public static final boolean isDatabaseType (String type)
	{
		return (null == type) ? false : "DATABASE".equalsIgnoreCase(type);
	}
	
	/**
	 * Determine whether the given meta is a Table type meta.
	 */
	public static final boolean isTableType (String type)
	{
		return (null == type) ? false : "TABLE".equalsIgnoreCase(type);
	}

	/**
	 * Determine whether the given meta is an Index type meta.
	 */
	public static final boolean isIndexType (String type)
	{
		return (null == type) ? false : "INDEX".equalsIgnoreCase(type);
	}

	/**
	 * Determine whether the given meta is a View type meta.
	 */
	public static final boolean isViewType (String type)
	{
		return (null == type) ? false : "VIEW".equalsIgnoreCase(type);
	}

	/**
	 * Determine whether the given meta is a Column type meta.
	 */
	public static final boolean isColumnType (String type)
	{
		return (null == type) ? false : "COLUMN".equalsIgnoreCase(type);
	}

	/**
	 * Determine whether the given meta is a Primary Key type meta.
	 */
	public static final boolean isPrimaryKeyType (String type)
	{
		return (null == type) ? false : "PRIMARYKEY".equalsIgnoreCase(type);
	}

	/**
	 * Determine whether the given meta is a ForeignKey type meta.
	 */
	public static final boolean isForeignKeyType (String type)
	{
		return (null == type) ? false : "FOREIGNKEY".equalsIgnoreCase(type);
	}
	
	/**
	 * Determine whether the given meta is a database schema type meta.
	 */
	public static boolean isDBType (String type)
	{
		if (null != type)
			if (("DATABASE".equalsIgnoreCase(type))		||
			    ("TABLE".equalsIgnoreCase(type))		||
			    ("VIEW".equalsIgnoreCase(type))			||
				("COLUMN".equalsIgnoreCase(type))		||
				("FOREIGNKEY".equalsIgnoreCase(type))	||
			    ("PRIMARYKEY".equalsIgnoreCase(type))	)
				return true;
		
		return false;
	}

	/**
	 * Compare two strings or two String[]'s ignoring case; anything else is compared with equals.
	 *
	 * @return true if the objects are equal, false otherwise.
	 */
	public static boolean equalsIgnoreCase (Object obj1, Object obj2)
	{
		if ((obj1 instanceof String) && (obj2 instanceof String))
			return ((String)obj1).equalsIgnoreCase ((String)obj2);
		else if ((obj1 instanceof String[]) && (obj2 instanceof String[]))
			return StringMisc.equalsIgnoreCase ((String[])obj1, (String[])obj2);					
		else
			return obj1.equals (obj2);
	}
	
	/** 
	 * Find a child named only with the given type in the given meta data.
	 */
	private static AgMetaData findNoNameMeta (AgMetaData meta, String type)
	{
		for (AgMetaData m = meta.getFirstChild(); null != m; m = m.getNextMetaData())
		{
			if (type.equalsIgnoreCase (m.getType()))
			{
				if (null == m.getNameProperty())
					return m;
			}
		}
		return null;
	}
	
	/** 
	 * Remove a given property from the tree
	 */
	public static void removePropFromTree (AgMetaData meta, String prop)
	{
		// get rid of the property here, then in all children
		meta.deleteProperty (prop);
		for (AgMetaData child = meta.getFirstChild(); null != child; child = child.getNextMetaData())
			removePropFromTree (child, prop); 
	}
	
	/** 
	 * Remove all State properties from the tree
	 */
	public static final void removeState(AgMetaData meta)
	{
		removePropFromTree (meta, "State");
	}
	
	/**
	 * Iterate through the DatabaseSchema meta data <code>dbSchema</code> and fetch out all foreign key meta data
	 * objects and place them in the DatabaseSchema object as child itself.
	 */
	public static AgMetaData shiftFKeyMetaAsPeers (AgMetaData dbSchema)
	{
		// iterate through table metadata
		for (AgMetaData table = dbSchema.getFirstChild(); null != table; table = table.getNextMetaData())
		{
			if ("TABLE".equalsIgnoreCase (table.getType()))
			{
				AgMetaData meta = table.getFirstChild();
				while (null != meta)
				{
					// Capture the next sibling before any move, because remove() unlinks the node
					// and would end the walk early.
					AgMetaData fKey = meta;
					meta = meta.getNextMetaData();
					if ("FOREIGNKEY".equalsIgnoreCase (fKey.getType()))
					{
						// Moved foreign keys go to the head of the schema, so the outer table
						// walk, already past the head, does not visit them again.
						fKey.remove();
						dbSchema.appendHead (fKey);
					}
				}
			}
		}		
		return dbSchema;
	}
	
	/**
	 * Iterate through the DatabaseSchema meta data <code>dbSchema</code> and find
	 * all foreign key meta data objects and place them as children of the table specified in the foreign
	 * key meta data using the _Table property.  If that table does not exist, create a new
	 * table meta with database, owner, and tablename properties set from <code>normalizedSchema</code>
	 */
	public static AgMetaData shiftFKeyMetaAsChildren (AgMetaData dbSchema, AgMetaData normalizedSchema)
	{
		// iterate through db schema children 
		AgMetaData meta = dbSchema.getFirstChild();
		while (null != meta)
		{
			// The next sibling is read before the node is detached, so the walk survives removal
			// of the current child.
			AgMetaData fKey = meta;
			meta = meta.getNextMetaData();

			String type = fKey.getType();
			if ("FOREIGNKEY".equalsIgnoreCase (type))
			{	// pull out the foreign key
				fKey.remove();

				// drop foreign keys that carry no state
				if (-1 == fKey.getIntValue ("State", -1))
					continue;

				// find the table in global db schema - must create if doesn't exist
				String tableName = fKey.getStringValue("_Table");
				// The owning table is looked up by the _Table property ignoring case; a missing
				// table is created as a stub so that the key always has a parent.
				AgMetaData table = dbSchema.findChildIgnoreCase ("TABLE", "Name", tableName);
				if (null == table)
				{
					table = new AgMetaData("TABLE");
					table.setValue ("Name", tableName);
					// With a null normalizedSchema, as sortForeignKeyCreation passes, the stub
					// table carries only its Name.
					if (null != normalizedSchema)
					{
						AgMetaData tableMeta = normalizedSchema.findChildIgnoreCase("TABLE", "Name", tableName);
						// copy over additional table properties
						if (null != tableMeta)
						{
							String _dbname = tableMeta.getStringValue ("_DbName", null);
							if (null != _dbname)
							{
								// TableName and Owner are copied only when _DbName is present;
								// without _DbName the stub keeps only its Name.
								table.setValue ("_DbName", _dbname);
							
								String _tabname = tableMeta.getStringValue ("TableName", null);
								if (null != _tabname)
									table.setValue ("TableName", _tabname);
								
								String _owner = tableMeta.getStringValue ("Owner", null);
								if (null != _owner)
									table.setValue ("Owner", _owner);
							}
						}
					}
					// A new stub goes to the head, so the forward walk, which already holds the
					// next sibling, does not revisit it.
					dbSchema.appendHead (table);
				}
				
				// place the fkey as a child of this table
				table.appendTail (fKey);
				
				// set tables as being modified if needed
				if (-1 == table.getIntValue ("State", -1))
					table.setValue ("State", AgMetaData.g_Modified);
			}	
		}		
		return dbSchema;
	}
	
	/** 
	 * Compare two Primary or Candidate Keys for equality.  This comparison is done using the _Columns
	 * property that holds the column names that participate in the unique constraint.
	 */
	private static boolean isPrimaryKeyMetaEqual (AgMetaData minuend, AgMetaData subtrahend)
	{
		// _Columns may hold a single String or a String[]; a one-element array matches a plain
		// String of the same name, ignoring case.
		Object objOne = minuend.getObjectValue ("_Columns");
		Object objTwo = subtrahend.getObjectValue ("_Columns");
		
		// A _Columns value that is neither a String nor a String[], including null, never counts
		// as equal.
		if (objOne instanceof String)
		{
			// Check if only one column in subtrahend
			if (objTwo instanceof String[])
			{
				String[] obj = (String[])objTwo;
				if (obj.length == 1)
					return ((String)objOne).equalsIgnoreCase(obj[0]);
			}

			// Otherwise their must be only one column in subtrahend
			if ((objTwo instanceof String) && ((String)objOne).equalsIgnoreCase((String)objTwo))
				return true;
			else			
				return false;
		}
		else if (objOne instanceof String[])
		{
			// Check if only one column in subtrahend
			if (objTwo instanceof String)
			{
				String[] obj = (String[])objOne;
				if (obj.length == 1)
					return obj[0].equalsIgnoreCase((String)objTwo);
			}
	
			// Otherwise their must be only and equal number of columns
			if ((objTwo instanceof String[]) && (((String[])objOne).length == ((String[])objTwo).length))
			{
				if (StringMisc.equalsIgnoreCase((String[])objOne, (String[])objTwo))
					return true;
				else
					return false;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Compares one node's own properties, not its children. Returns null when every property of
	 * minuend has an equal value in subtrahend, otherwise a new node of minuend's type holding its
	 * Name and each differing property. Properties found only in subtrahend are ignored, so the
	 * subtraction is one-sided.
	 */
	public static AgMetaData subtractMeta (AgMetaData minuend, AgMetaData subtrahend)
	{
		AgMetaData diff = null;

		// handle primary/candidate keys differently because of possibility
		// of system generated name differences
		if (isPrimaryKeyMeta(minuend))
		{
			if (isPrimaryKeyMetaEqual(minuend, subtrahend))
			{
				return null;
			}
			else
			{
				return (AgMetaData)minuend.clone();
			}			 
		}
	
		// default algorithm
	
		// for each property in minuend, check the same in subtrahend
		// if the value is different, add it to the diff.
		// anything in minuend and not subtrahend is still different.
		int	max = minuend.getValueCount();
		for (int i = 0; i < max; i++)
		{
			String mProp	= minuend.getName(i);
			Object mVal		= minuend.getValue(i);
			vdp("[m] "+mProp+" = "+mVal);
		
			// A property missing from subtrahend always counts as a difference, even when its
			// minuend value would otherwise match.
			Object sVal = subtrahend.getObjectValue(mProp);
			if (null == sVal)
			{
				vdp("[s] ** no such property : "+mProp);
			}
			
			if ((null == sVal) || (!equalsIgnoreCase(mVal, sVal)))
			{	// these meta data props are different
				if (null == diff)
				{
					// The diff node is created lazily, so a node with no differing property costs
					// no allocation and returns null.
					diff = new AgMetaData (minuend.getType());
					diff.setProperty ("Name", minuend.getNameProperty());
				}
				diff.setProperty (mProp, mVal);
				vdp("[d] adding diff prop="+mProp);
			}
		}
		return diff;
	}
	
	/**
	 * Return the difference between two sets of DB or Table AgMetaData, minuend and subtrahend.
	 *
	 * @return Anything in minuend but not subtrahend (difference), null if none.
	 */
	public static AgMetaData subtract (AgMetaData minuend, AgMetaData subtrahend)
	{
		AgMetaData diff = null;
		
		// subtract property/value pairs of this meta itself (so that name property makes it in)
		diff = subtractMeta (minuend, subtrahend);
	
		//
		// each child of minuend, see if there is same in subtrahend ...
		//
		for (AgMetaData mChild = minuend.getFirstChild(); null != mChild; mChild = mChild.getNextMetaData())
		{
			AgMetaData sChild = null;				
			String type = mChild.getType();
			String name = mChild.getNameProperty();
			
			// lookup the appropriate child meta in subtrahend, use the special 
			// PrimaryKey lookup for primary keys
			if (isPrimaryKeyType (type))
				sChild = subtrahend.getTypedMetaData ("PRIMARYKEY", false);
			else if (null != name)
				sChild = subtrahend.findChild(type, "Name", name);
			else
				sChild = findNoNameMeta (subtrahend, type);
			
			if (null == sChild)
			{	// no matching meta child in SUBTRAHEND, 
				// Creating the diff here gives the parent a Name even when none of its own
				// properties differ, so the child keeps a path back to its owner.
				if (null == diff)
				{
					diff = new AgMetaData (minuend.getType());
					diff.setProperty ("Name", minuend.getNameProperty());
				}
			
				// append child meta from minuend to the difference
				diff.appendTail ((AgMetaData)mChild.clone());
				vdp("[d] ++ adding new meta : "+mChild.getNameProperty());
			}
			else
			{	// else compare them
				AgMetaData m;
				if (null != (m = subtract (mChild, sChild)))
				{
					if (null == diff)
					{
						diff = new AgMetaData (minuend.getType());
						diff.setProperty ("Name", minuend.getNameProperty());
					}
					diff.appendTail (m);
				}
			}
		}

		// return difference, or null if none
		return ((null == diff) || (0 == diff.getChildEntryCount()) && (0 == diff.getValueCount())) 
			   ? null : diff;
	}

	/**
	 * Merge the two differences, recipient & publisher difference.
	 */
	private static AgMetaData mergeDiff (AgMetaData prDiff, AgMetaData rpDiff)
	{
 		// With one side null, a clone of the other is returned, so the caller never shares nodes
 		// with its input.
 		if (null == prDiff) 
 			return (null == rpDiff) ? null : (AgMetaData)rpDiff.clone();

		if (null == rpDiff) 
 			return (null == prDiff) ? null : (AgMetaData)prDiff.clone();
			
		//
		// for any child of rpDiff, see if there is same in prDiff
		// and merge.
		//
		for (AgMetaData rpChild = rpDiff.getFirstChild(); null != rpChild; rpChild = rpChild.getNextMetaData())
		{
			// Children are matched by type and Name; unmatched children of rpDiff are copied into
			// prDiff. prDiff is changed in place and returned.
			AgMetaData m = prDiff.findChild(rpChild.getType(), "Name", rpChild.getNameProperty());
			if (null == m)
			{	// no matching meta child in prDiff, add copy from rpDiff 
				prDiff.appendTail ((AgMetaData)rpChild.clone());
			}
			else
			{	// else merge them
				// The recursive result is dropped because the matched child m is merged in place.
				mergeDiff (m, rpChild);
			}
		}

		// return difference
		return prDiff;
	}
	
	/** 
	 * Recursively sets the state property of the given meta and its children
	 */
	private static void setMetaState (AgMetaData meta, Integer state, boolean recurse)
	{
		// Overwrites State on every node in the subtree when recurse is true.
		meta.setProperty ("State", state);
		if (recurse)
		{
			for (AgMetaData m = meta.getFirstChild(); null != m; m = m.getNextMetaData())
				setMetaState (m, state, recurse);
		}
	}

	/** 
	 * Recursively sets the state property to g_Delete of elements in the recipient
	 * diff that do not appear in the publisher schema.  Elements that also appear in
	 * the publisher schema are set to modify and recursed into.
	 */
	private static AgMetaData setDeleteState (AgMetaData rpDiff, AgMetaData pMeta)
	{
		//
		// set the state of the parent 
		//
		rpDiff.setProperty ("State", AgMetaData.g_Modified);

		//
		// for any child of rpDiff, see if there is same in pMeta;
		// if none is found, set it recursively to g_Delete, otherwise recurse.
		//
		for (AgMetaData rpChild = rpDiff.getFirstChild(); null != rpChild; rpChild = rpChild.getNextMetaData())
		{
			// A child missing from the publisher is marked for deletion together with its whole
			// subtree, so the recipient drops it completely.
			AgMetaData pChild = pMeta.findChild(rpChild.getType(), "Name", rpChild.getNameProperty());
			if (null == pChild)
				// no matching meta child in pMeta, set recursively to g_Delete
				setMetaState (rpChild, AgMetaData.g_Delete, true); 
			else
				// else recurse
				setDeleteState (rpChild, pChild);
		}

		// return difference
		return rpDiff;
	}

	/** 
	 * Recursively sets the state property of the given meta and its children.
	 * The prDiff difference is the meta in publisher but not recipient and 
	 * the recipient meta is used for lookup to determine new items.  If 
	 * no match is found, that publisher meta and all its children are recursively set to new.
	 */
	private static AgMetaData setModifyState (AgMetaData prDiff, AgMetaData rMeta)
	{
		//
		// set the parent state of the difference to modify
		//
		prDiff.setProperty ("State", AgMetaData.g_Modified);
		
		//
		// for any child of prDiff, see if there is same item in rMeta;
		// if a match is found, recurse, otherwise set to create
		//
		for (AgMetaData prChild = prDiff.getFirstChild(); null != prChild; prChild = prChild.getNextMetaData())
		{
			// A child absent from the recipient is new along with its whole subtree; a matched
			// child is modified and examined further.
			AgMetaData rChild = rMeta.findChild(prChild.getType(), "Name", prChild.getNameProperty());
			if (null == rChild)
			{	// no matching meta child in rMeta, set recursively indicating new
				setMetaState (prChild, AgMetaData.g_New, true);
			}
			else
			{	// else check that modify recursively
				setModifyState (prChild, rChild);
			}
		}
		//
		// return difference
		//
		return prDiff;
	}
    
   /**
	* Sets up the publication such that all foreign key constraints are created after all tables have been created.
 	* <p>
 	* For each table that needs creation, its foreign keys are moved into a new TABLE meta
 	* (state modified) which is attached at the end of the publication, so the constraints
	* are created after all of the tables in the given pubSchema are created.
   	* <p>
 	* @param pubSchema the summarized difference between the publisher's dbSchema and the recipients dbSchema
 	* 		  which includes what changes need to be made for the recipient given the publisher table list.
 	* @return the rearranged pubSchema
 	**/	
	public static AgMetaData sortForeignKeyCreation (AgMetaData pubSchema)
	{
		// Only a DATABASE root is rearranged; any other root is returned as is.
		if (!isDatabaseType (pubSchema.getType()))
			return pubSchema;

		// move fkey constraints under their tables
		shiftFKeyMetaAsChildren (pubSchema, null);

		// iterate through db AgMetaData and remove each foreign key child
		// of newly created tables and apply to a new table as children to create the constraints
		AgMetaData table = pubSchema.getFirstChild();
		while (null != table)
		{
			// iterate through newly created tables in database
			if (!isTableType(table.getType()) || (1 != table.getIntValue ("State", -1)))
			{
				table = table.getNextMetaData();
				continue;
			}
			
			//
			// gets the first child of type fk.  If we find one, extract the foreign
			// key and add it in as a child of the new table.  If there are more, 
			// keep going until none exist.
		 	//
		 	AgMetaData fKeys = table.findChild ("FOREIGNKEY", null, null);
		 	if (null != fKeys)
		 	{
			 	// A second TABLE entry of the same name, marked modified and appended at the tail,
			 	// carries the constraints so they are created after every table exists.
			 	AgMetaData t = new AgMetaData("TABLE");
			 	t.setValue ("Name", table.getNameProperty());
				t.setValue ("State", AgMetaData.g_Modified);
				
				// preserve the access rights meta need to check read permission.
				Object rights = table.getObjectValue("AccessRights");
				// AccessRights is copied so the read-permission check still sees this entry.
				if (null != rights)
					t.setValue ("AccessRights", rights);
				
			 	while (null != fKeys)
			 	{
				 	AgMetaData victim = fKeys;
				 	// The next foreign key is found before the current one is detached; findChild
				 	// returns the first match, which is still the victim, so the loop ends only
				 	// once no key remains on the table.
				 	fKeys = table.findChild ("FOREIGNKEY", null, null);
				 	victim.remove();
				 	t.appendTail (victim);
			 	}
			 	// The new entry goes to the tail; the walk will later reach it, but its State is
			 	// modified, so it is skipped.
			 	pubSchema.appendTail (t);
		 	}

			// get next table
			table = table.getNextMetaData();
		}
		return pubSchema;		
	}
	
	/**
	 * Analyze the publication between the given two AgMetaData, the publisher and the recipient.  
	 *
	 * @return The AgMetaData returned, if any, comprises the MODIFY, NEW, or DELETE META 
	 		   DATA objects for the recipient.
	 **/		
	public static AgMetaData analyzePublication (AgMetaData publisher, AgMetaData recipient, boolean syncDB)
	{
		AgMetaData analysis  = null; 
		
		// remove ALL State properties recursively on all meta data
		removeState (publisher);
		removeState (recipient);
	
		//
		// NOW subtract the recipient from the publisher to get the difference - all 
		// differences in publisher not in recipient or differing 'somehow' are added
		// this difference is marked as MODIFY, NEW, DELETE when comparing with the 
		// recipient!  
		//
		AgMetaData prDiff = subtract (publisher, recipient);
		// Differences in publisher-not-recipient become new or modified items.
		if (null != prDiff)
			setModifyState (prDiff, recipient);
		if (syncDB)
		{
			// Only in sync mode is the reverse difference taken, to find recipient items to
			// delete.
			AgMetaData rpDiff = subtract (recipient, publisher);
			
			if (null != rpDiff)
				setDeleteState (rpDiff, publisher);
				
			// Publisher changes take precedence; recipient-only items are merged into prDiff.
			analysis = mergeDiff (prDiff, rpDiff);
		}
		else
		{
			analysis = prDiff;
		}
		//
		// sort the created tables with properly stubbed out description of old tables 
		// needing foreign key constraints added
		//
		if (null != analysis)
			sortForeignKeyCreation (analysis);
			
    	return (analysis);
	}

	/**
	 * Analyze the publication between the given two AgMetaData, the publisher and the recipient.  
	 *
	 * @return The AgMetaData returned, if any, comprises the MODIFY, NEW, or DELETE META 
	 		   DATA objects for the recipient.
	 **/		
	public static AgMetaData analyzePublication (AgMetaData publisher, AgMetaData recipient)
	{
		
		return analyzePublication (publisher, recipient, false);
	}
	
	/**
	 * Print out a description of the differences between src and destination
	 * databases.
	 */
	public static String describeAnalysis (AgMetaData analysis)
	{
		if (null == analysis)
			return "No difference found in analysis. No change required!!";
		
		StringBuffer description = new StringBuffer ();
		
		AgMetaData first = analysis.getFirstChild();
		if (null == first)
			description.append ("\nNo Modifications Required. The two databases are in sync.");
		
		// iterate through top level children in the AgMetaData difference between two DATABASES
		// or the difference between database tables
		for (AgMetaData m = first; null != m; m = m.getNextMetaData())
		{
			String type = m.getType();
			if (isTableType (type))
				describeTableAnalysis (m, description);
			else if (isViewType(type))
				description.append ("\nView \""+m.getNameProperty()+"\" will be ignored - view creation is not supported.");
			else
			{
				// RELATIONSHIP is shown in friendlier wording, and RELSLAYOUT entries are left out
				// of the description.
				if ("RELATIONSHIP".equals (type))
					type = "Relationship";
				else if ("RELSLAYOUT".equals (type))
					continue;
				
				String name = m.getNameProperty();
				// States 1, 2 and 3 read as added, deleted and modified; any other value,
				// including -1 when State is absent, adds nothing.
				int state = m.getIntValue ("State", -1);
				if (1 == state)
					description.append ("\nNew "+type+" named \""+name+"\" will be added.");
				else if (2 == state)
					description.append ("\n"+type+" named \""+name+"\" will be deleted.");
				else if (3 == state)
					description.append ("\n"+type+" named \""+name+"\" will be modified.");
			}
		}
		
		return description.toString();
	}

	/**
	 * Remove from the top level of the analysis the versioned tables and the views, index
	 * and information meta data that are not published.
	 */
	public static AgMetaData subtractIgnoredMeta (AgMetaData analysis)
	{
		AgMetaData meta = analysis.getFirstChild();
		while (null != meta)
		{
			// Keep the next sibling first, because the victim may be unlinked below.
			AgMetaData victim = meta;
			meta = meta.getNextMetaData();
			
			String type = victim.getType();
			// A table with a non-empty ^VersionBaseName is a version of another table and is
			// dropped from the analysis.
			if ("TABLE".equalsIgnoreCase(type)) 
			{ 
				// remove tables that are versions of a versioned table
				String baseName = (String)(victim.getProperty ("^VersionBaseName"));
				if ((null != baseName) && !("".equals (baseName)))
					victim.remove();
			}
			else if (("VIEW".equalsIgnoreCase(type)) ||
					 ("INFORMATION".equalsIgnoreCase(type)) ||
					 ("RESTRICTIONS".equalsIgnoreCase(type)) ||
					 ("SUPPORTED".equalsIgnoreCase(type)) ||
					 ("INDEX".equalsIgnoreCase(type)))
			{	//...remove and ignore views, indexes and information meta
				victim.remove();
			}
		}
		
		return analysis;
	}

	private static void describeColumnAnalysis (AgMetaData column, StringBuffer description)
	{				
		String name = column.getNameProperty();
		int state = column.getIntValue ("State", -1);
		if (1 == state)
			description.append ("\n    Column \""+name+"\" of type "+column.getStringValue("_ColType")+" will be added.");
		else if (2 == state)
			description.append ("\n    Column \""+name+"\" will be deleted.");
		else if (3 == state)
			description.append ("\n    Column \""+name+"\" will be modified.");
		else
			description.append ("\n    An error occurred while analyzing column \""+name+"\".");
		
	}
	
	private static void describeForeignKeyAnalysis (AgMetaData fKey, StringBuffer description)
	{				
		String name = fKey.getNameProperty();
		int state = fKey.getIntValue ("State", -1);
		if (1 == state)
			description.append ("\n    New Relationship \""+name+"\" will be added.");
		else if (2 == state)
			description.append ("\n    Relationship \""+name+"\" will be deleted.");
		else if (3 == state)
			description.append ("\n    Relationship \""+name+"\" will be modified.");
		else
			description.append ("\n    An error occurred while analyzing Foreign Key \""+name+"\".");
	}
	
	private static void describeTableAnalysis (AgMetaData table, StringBuffer description)
	{				
		String name = table.getNameProperty();
		int state = table.getIntValue ("State", -1);
		if (1 == state)
		{
			description.append ("\nNew Table \""+name+"\" will be added.");
		}
		else if (2 == state)
		{
			description.append ("\nTable \""+name+"\" will be deleted.");
		}
		else if (3 == state)
		{
			description.append ("\nTable \""+name+"\" will be modified:");
		
			// iterate through children and check column meta data
			for (AgMetaData m = table.getFirstChild(); null != m; m = m.getNextMetaData())
			{
				String type = m.getType();
				if (isColumnType(type))
					describeColumnAnalysis (m, description);
				else if (isPrimaryKeyType (type))
				{
					// primary key modifications are not described
				}
				else if (isForeignKeyType (type))
				{
					describeForeignKeyAnalysis (m, description);
				}
					
			}
		}
		else
			description.append ("\nAn error occurred while analyzing table \""+name+"\".");
	}
	
   /**
	* Remove all meta given in deltaMeta for which the source database doesn't have
	* read permission.
	 **/	
	public static AgMetaData checkTableReadAccessPermission (AgMetaData srcMeta, AgMetaData deltaMeta)
	{
		// iterate through db AgMetaData and remove each table whose source
		// doesn't provide read access
		AgMetaData meta = deltaMeta.getFirstChild();
		while (null != meta)
		{
			// Capture the next sibling before a possible remove().
			AgMetaData table = meta;			
			meta = meta.getNextMetaData();
			
			// check meta against permission
			String type = table.getType();
			if ("TABLE".equalsIgnoreCase(type)) 
			{
				AgMetaData srcTable = srcMeta.findChild ("TABLE", "Name", table.getNameProperty());
				// Tables unknown to the source are kept, since their rights cannot be checked.
				if (null == srcTable)
					continue;
				
				// A missing AccessRights defaults to 0, which means no read bit, so the table is
				// removed. For example, a rights value of 6 lacks bit 1 and is dropped, while 5 is
				// kept.
				int rights = srcTable.getIntValue ("AccessRights", 0);
				// bit 1 is the read right
				if (0 == (rights & 1))
					table.remove();				
			}
		}
		return deltaMeta;
	}

	private static void usage ()
	{
		dp ("");
		dp ("Usage :");
		dp ("\t-v                   - verbose");
		dp ("\t-d                   - get difference between meta data");
		dp ("\t-a                   - analyze publication (must also use -m and -s)");
		dp ("\t-D                   - DEBUG Output");
		dp ("\t-S                   - Sync destination DB to be 100% the same as source DB");
		dp ("\t-o <out file>        - send the resulting AgMetaData to this file");
		dp ("\t-m <minuend file>    - minuend ('from') AgMetaData (file)");
		dp ("\t-s <subtrahend file> - subtrahend AgMetaData (file)");
		dp ("\t-F <Source DB>       - publish from this db - requires SilverServer");
		dp ("\t-T <Destination DB>  - publish to this db - requires SilverServer");
		dp ("\t-?                   - print this message");
	}
	
	/**
	 * Parse the command line application arguments.
	 */
	static void parseArgs (String[] args)
	{
		String	str;
		
		// The first string lists flag switches and the second lists switches that take a value.
		AgoCmdLine cmdline = AgoCmdLine.getCmdLine(args, "?advDS", "mosFT");
		if (cmdline.hasSwitch('v'))
		{
			g_verbose = true;
			dp ("-v=verbose on");
		}
		if (cmdline.hasSwitch('a'))
		{
			g_analyzePublication = true;
			dp ("-a=analyze AgMetaData Publication");
		}
		if (cmdline.hasSwitch('d'))
		{
			g_subtractMeta = true;
			dp ("-d=subtract AgMetaData");
		}
		if (cmdline.hasSwitch ('D'))
		{
			g_debug = true;
			dp ("-D=DEBUG Output ON");
		}
		if (cmdline.hasSwitch ('S'))
		{
			g_syncDB = true;
			dp ("-S=Force Sync DB ON");
		}
		if (null != (str = cmdline.getSwitchString('s')))
		{
			g_subtrahendFile = str;
			dp ("-s="+g_subtrahendFile);
		}
		if (null != (str = cmdline.getSwitchString('m')))
		{
			g_minuendFile = str;
			dp ("-m="+g_minuendFile);
		}
		if (null != (str = cmdline.getSwitchString('o')))
		{
			g_outFile = str;
			dp ("-o="+g_outFile);
		}
		if (null != (str = cmdline.getSwitchString('F')))
		{
			g_srcDB = str;
			dp ("-F="+g_srcDB);
		}
		if (null != (str = cmdline.getSwitchString('T')))
		{
			g_destDB = str;
			dp ("-T="+g_destDB);
		}
		if (cmdline.hasSwitch('?'))
		{
			usage ();
			System.exit (0);
		}
		
		// did they specify neccessary args? 
		if (((null == g_subtrahendFile) || (null == g_minuendFile)) && (null == g_srcDB) && (null == g_destDB))
		{
			dp ("** Must specify source and destination AgMetaData");
			usage ();
			System.exit (1);
		}
	
		if ((null == g_srcDB) && (null != g_destDB))
		{
			dp ("** Destination Database specified, must specify Source DB (-F)");
			usage ();
			System.exit (2);
		}
				
		if ((null != g_srcDB) && (null == g_destDB))
		{
			dp ("** Source Database specified, must specify Destination DB (-T)");
			usage ();
			System.exit (3);
		}
			
		// did they specify neccessary args? 
		if (g_analyzePublication && ((null == g_subtrahendFile) || (null == g_minuendFile)))
		{
			dp ("** Must specify source and destination AgMetaData for analysis");
			usage ();
			System.exit (4);
		}
	}	

	/**
	 * Main.
	 * @param args Command line arguments.
	 */
	public static void main (String[] args)
	{
		AgMetaData	subtrahend = null;
		AgMetaData	minuend = null;
		int			flags = 65536;
		
		parseArgs (args);
		
	try {
		// read meta data from file(s)
		if (null != g_subtrahendFile)
			subtrahend = MetaDataParser.fromFileNE (g_subtrahendFile);
		if (null != g_minuendFile) 
			minuend = MetaDataParser.fromFileNE (g_minuendFile);
	
		// get and dump differences
		// -d needs both files; with only -F and -T it is skipped
		if (g_subtractMeta && null != g_minuendFile && null != g_subtrahendFile)
		{
			dp ("Subtracting...");
			AgMetaData diff = subtract (minuend, subtrahend);
		
			if (null == g_outFile)
			{	
				// dump to the console
				dp ("...results :\n");
				if (null == diff)
					dp ("==> NO Difference Between METADATA! <==");
				else
					diff.DEBUGDump();
			}
			else 
			{
				dp ("... saving results to : "+g_outFile);
				MetaDataStreamer.toFile (diff, g_outFile, null, flags);
			}
		}
		
		// perform the publication analysis and dump/save results
		if (g_analyzePublication)
			analyze (minuend, subtrahend);
		
		// publish between two database servers
		if (null != g_srcDB)
			publish (g_srcDB, g_destDB);
	}
	catch (Exception x)
	{
		dp ("** Unexpected Exception : "+x.getClass().getName()+"\n\t"+x.getMessage());
		x.printStackTrace();
	}
	}
		
	/**
	 * Analyze the publication between two AgMetaData, perform read access check and return results.
	 */
	public static void analyze (AgMetaData publisher, AgMetaData recipient) throws IOException
	{
		dp ("\nAnalyzing...");	
		AgMetaData analysis = analyzePublication (publisher, recipient, g_syncDB);
			
		String description;
		dp ("... analysis :\n");	
		if (null == analysis)
		{
			dp ("++> Publisher and Recipient AgMetaData are the same! <++");
		}
		else
		{
			if (g_verbose)
			{
				dp ("\n=============> AgMetaData <=============");
				analysis.DEBUGDump();
				dp ("======================================\n");
			}
			// Ignored and versioned meta are removed before the permission check, and both change
			// the analysis in place before it is described.
			description = describeAnalysis (
					checkTableReadAccessPermission (
					publisher, subtractIgnoredMeta (analysis)));
			dp (description);
		}
		
		if (null != g_outFile)
		{
			dp ("... saving analysis AgMetaData to : "+g_outFile);
			// The analysis is saved after the ignore and permission passes have already removed
			// entries from it. It may be null when the two sides are the same.
			MetaDataStreamer.toFile (analysis, g_outFile, null, 65536);
		} 
	}

	private static String kS3MetaTablesPath = 
		AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Tables", "SilverStream/Meta/Tables/");
	private static String kS3LocalHostTablesPath = "http://localhost/"+kS3MetaTablesPath+"?access-mode=text";

	/**
	 * Retrieve the DB Meta Data from the given DB Server.
	 */
	private static AgMetaData getDBMeta (String dbname) throws Exception
	{
		String urlStr = null;
		
		// The name "localhost" uses the default tables path; a name without '/' is a database on
		// the local host; any other name is taken as host/database.
		if (dbname.equalsIgnoreCase("localhost"))
			urlStr = kS3LocalHostTablesPath;
		else if (-1 == dbname.indexOf('/')) 
			urlStr = "http://localhost/"+dbname+"/"+kS3MetaTablesPath+"?access-mode=text";
		else
			urlStr = "http://"+dbname+"/"+kS3MetaTablesPath+"?access-mode=text";
				
		return MetaDataParser.fromURL (AgoURLHelper.createAgHttpURL (urlStr));
	}
	
	/**
	 * Publish between the given two databases.
	 */
	public static void publish (String srcDB, String destDB) throws Exception
	{
		dp ("\nPublishing from "+srcDB+" to "+destDB);
		
		//
		// Get and process Meta Data from the source Meta Data db server.
		//
		AgMetaData srcMeta = getDBMeta (srcDB);
		if (null == srcMeta)
			throw new Exception ("Failed to get DB Meta from source : "+srcDB);
		
		//
		// Get and process Meta Data from the recipient.
		//
		AgMetaData destMeta = getDBMeta (destDB);			
		if (null == destMeta)
			throw new Exception ("Failed to get DB Meta from destination : "+destDB);
		
		//
		// Save the resulting AgMetaData 
		//
		if (g_debug)
		{
			int flags = 65536;
			
			String s = null;
			int idx = -1;
			
			// The file name is the part of the Name after its last ':', and the whole Name when
			// there is no ':'. Name must not be null.
			s = srcMeta.getNameProperty();
			idx = s.lastIndexOf(':');
			if (-1 != idx)
				s = s.substring(++idx);
			
			MetaDataStreamer.toFile (srcMeta, s+".sdl", null, flags);

			s = destMeta.getNameProperty();
			idx = s.lastIndexOf(':');
			if (-1 != idx)
				s = s.substring(++idx);
			MetaDataStreamer.toFile (destMeta, s+".sdl", null, flags);
		}
				
		//
		// Analyze the publication
		//
		analyze (srcMeta, destMeta);
	}
	
}
