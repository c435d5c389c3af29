package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.DataCursor;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class provides helper utility functions for the other classes in com.syrorio.rts.rtsutil.
 **/ 
public class DesObjectInfoHelper
{

// Helper methods

   /**
    * Provide a content-type string, this method will provide a string corresponding
    * to one of the types used by the Designer (Forms, Views, etc).
    *
    * @param url The URL of the object in question.
    * @param contentType The MIME content type of the object.
    **/
   public static String getTypeFromURL( URL url, String contentType ) {
	  try {
         DesObjectInfo info = new DesObjectInfo( url, contentType, false );
         return info.determineType();
	  }
	  catch ( Exception e ) {
		 // Any failure while building the info or determining its type, checked or unchecked,
		 // comes out as an AgoApplicationException that wraps the cause.
		 throw new AgoApplicationException( e, "determineType() returned an Exception." );
	  }
   }
   
   /** 
    * Creates a URL with agHTTP as a protocol.  Calls
    * @see AgoURLStreamHandlerFactory#getURLStreamHandler
    *
    * @param webbaseURL The webbase URL (of the form <protocol>://<host>/webdir/)
    * @param spec The portion of the URL beyond the webbase
    **/
   private static URL makeAgHttpURL( URL webbaseURL, String spec )
      throws MalformedURLException
   {
	   // The handler is picked by the webbase protocol, so the new URL keeps that scheme's stream
	   // handling rather than the JVM default; spec is resolved relative to webbaseURL.
	   return new URL( webbaseURL, spec, 
		  AgoURLStreamHandlerFactory.getURLStreamHandler( webbaseURL.getProtocol() ) );
   }

   /**
    * Get the URL of a given type of object.  For types Package and all above,
    * the URL will always be a directory (i.e., ends in a "/").
    *
    * @param type The desired type.
    * @param webbaseURL The webbase URL (of the form <protocol>://<host>/webdir/)
    * @param name The name of the object in question, if item-specific.
    * @param pkg The package of the object in question, if applicable.  Dots are
    *    converted to "/" and a trailing "/" is added if missing.
    *
    * @see #makeAgHttpURL( URL, String )
    **/
   public static URL getURLFromType( String type, URL webbaseURL, String name, String pkg ) 
      throws MalformedURLException
   {
      // A null pkg stays null and is concatenated as the text "null" by the "Package" and
      // "Application Object" branches, so callers of those types must pass a package.
      if ( pkg != null ) {
         // Normalize package info.
         pkg = pkg.replace('.', '/');
         // An empty package gets no slash, so "Application Object" with pkg "" yields
         // "SilverStream/Meta/Agents/Types/" + name. Example: "com.acme" becomes "com/acme/".
         if ( (pkg.length() > 0) && !pkg.endsWith( "/" ) ) {
            pkg = pkg + "/";
         }
      }
      // Type names are matched case-sensitively and exactly; plural group types return fixed
      // directories and ignore name and pkg.
      if ( type.equals("Forms") ) {
         return makeAgHttpURL( webbaseURL, "SilverStream/Meta/Forms/" );
      }
      if ( type.equals("Views") ) {
         return makeAgHttpURL( webbaseURL, "SilverStream/Meta/Views/" );
      }
      if ( type.equals("Pages") ) {
         return makeAgHttpURL( webbaseURL, "SilverStream/Pages/" );
      }
      if ( type.equals("EJB JARs & Media") ) {
         return makeAgHttpURL( webbaseURL, "SilverStream/Objectstore/" );
      }
      if ( type.equals("Jars") ) {
         return makeAgHttpURL( webbaseURL, "SilverStream/Objectstore/Jars/" );
      }
      if ( type.equals("JavaBeans") ) {
         return makeAgHttpURL( webbaseURL, "SilverStream/Objectstore/JavaBeans/" );
      }
      if ( type.equals("Images") ) {
         return makeAgHttpURL( webbaseURL, "SilverStream/Objectstore/Images/" );
      }
      if ( type.equals("Sounds") ) {
         return makeAgHttpURL( webbaseURL, "SilverStream/Objectstore/Sounds/" );
      }
      if ( type.equals("General") ) {
         return makeAgHttpURL( webbaseURL, "SilverStream/Objectstore/General/" );
      }
      
      if ( type.equals("Objects") ) {
         return makeAgHttpURL( webbaseURL, "SilverStream/Meta/Agents/Types/" );
      }
      if ( type.equals("Package") ) {
         return makeAgHttpURL( webbaseURL, "SilverStream/Meta/Agents/Types/" + pkg );
      }
      // Item types append name as given; a null name is concatenated as the text "null".
      if ( type.equals("Form") ) {
         return makeAgHttpURL( webbaseURL, "SilverStream/Meta/Forms/" + name );
      }
      if ( type.equals("View") ) {
         return makeAgHttpURL( webbaseURL, "SilverStream/Meta/Views/" + name );
      }
      if ( type.equals("Page") ) {
         return makeAgHttpURL( webbaseURL, "SilverStream/Pages/" + name );
      }
      if ( type.equals("JAR") ) {
         return makeAgHttpURL( webbaseURL, "SilverStream/Objectstore/Jars/" + name );
      }
      if ( type.equals("Java Bean") ) {
         return makeAgHttpURL( webbaseURL, "SilverStream/Objectstore/JavaBeans/" + name );
      }
      if ( type.equals("Image") ) {
         return makeAgHttpURL( webbaseURL, "SilverStream/Objectstore/Images/" + name );
      }
      if ( type.equals("Sound") ) {
         return makeAgHttpURL( webbaseURL, "SilverStream/Objectstore/Sounds/" + name );
      }
      if ( type.equals("General element") ) {
         return makeAgHttpURL( webbaseURL, "SilverStream/Objectstore/General/" + name );
      }
      if ( type.equals("Application Object") ) {
		 return makeAgHttpURL( webbaseURL, "SilverStream/Meta/Agents/Types/" + pkg + name );
	  }
      
      // Every unrecognized type string ends here, so a new type needs its own branch above.
      throw new IllegalArgumentException("DesObjectInfoHelper unknown type: " + type);
   }
   
   /** 
    * Determine the designer type of a byte array that's known to be an image, sound,
    * jar, or generic object.
    *
    * @param contentType The MIME content type of the object blob.
    * @return One of "Image", "Sound", "General element", or "JAR".
    **/
   public static String getMediaType( String contentType ) {
	  // If it's a JAR...
	  if ( "application/zip".equals( contentType ) 
		   || "application/jar".equals( contentType )
		   || "application/x-jar".equals( contentType )
		   || "application/x-jar-file".equals( contentType ) 
		   ) 
	  {
		 // The four zip/jar MIME types are checked before the major-type split, so application/zip
		 // is reported as a JAR and not as a general element.
		 return "JAR";
	  }
	  // If image or sound, return the corresponding type; if neither, then general.
	  int index = ( contentType == null ) ? -1 : contentType.indexOf('/');
	  if (index != -1) {
		 // Only the part before the slash is compared, so "image/png" gives "Image" and
		 // "audio/wav" gives "Sound".
		 String type = contentType.substring(0, index);
		 if ("image".equals(type)) {
			return "Image";
		 } else if ("audio".equals(type)) {
			return "Sound";
		 }
	  }
	  return "General element";	
   }

   /**
    * Utility to test if two URLs are equal.  Since there's some normalization of trailing
    * "/", I don't use the URL.sameFile() method.
    *
    * @return true if the partial URLs are equal.
    **/
   public static boolean urlsEqual( URL u1, URL u2 ) {
	  // Both URLs must be non-null; comparison is done on their full string forms.
	  return pathsEqual( u1.toString(), u2.toString() );
   }

   /**
    * Utility for urlsEqual().
    *
    * @return true if the partial URLs are equal.
    **/
   public static boolean pathsEqual( String p1, String p2 ) {
	  if ( p1.endsWith("/") ) {
		 p1 = p1.substring( 0, p1.length() - 1 );
	  }
	  if ( p2.endsWith("/") ) {
		 p2 = p2.substring( 0, p2.length() - 1 );
	  }
      return p1.equalsIgnoreCase( p2 );
   }

   /**
    * Given a URL & content type, this method provides a collection of URLs
    * describing the parts of the object in the Designer.
    *
    * @param url The URL of the given objectstore item.
    * @return All URLs (except the provided URL) associated with that Objectstore item,
    *    or null if there are no parts or the lookup was interrupted.
    **/
   public static URL[] getAssociatedURLs( URL url, String contentType ) 
      throws Exception
   {
	  try {
         // This four-argument constructor may throw IllegalStateException, which is caught below
         // and reported as null.
         DesObjectInfo info = new DesObjectInfo( url, contentType, true, true );
         int count = info.getPartsCount();
         // A zero part count gives null, not an empty array; callers must check for null.
         if ( count == 0 ) return null;
         Vector v = new Vector();
         for ( int i = 0; i < count; i++ ) {
            DesObjectInfoPart part = info.getPart(i);
            URL partURL = part.getURL();
            // The object's own URL is left out using the slash- and case-insensitive comparison.
            if ( !urlsEqual( url, partURL ) ) v.addElement( partURL );
         }
         URL[] result = new URL[v.size()];
         v.copyInto( result );
         return result;
	  } catch ( IllegalStateException e ) {
         return null;
	  }
   }

   /**
    * This method provides a collection of the URLs of the class, beans, JAR and
    * media object parts of the given URL.
    **/
   public static URL[] getJarContentsURLs( URL url, String contentType ) 
      throws Exception
   {
      // Unlike getAssociatedURLs, an empty result here is an empty array, and
      // IllegalStateException is not caught.
      DesObjectInfo info = new DesObjectInfo( url, contentType, true );
      int count = info.getPartsCount();
      Vector v = new Vector();
      for ( int i = 0; i < count; i++ ) {
         DesObjectInfoPart part = info.getPart(i);
		 String kind = part.getKind();		
	     // Directory, HTML, DesignMeta and other design meta parts are left out.
	     if ( 
			kind.equals( DesObjectInfoPart.PART_CLASS_FILE )
			|| kind.equals( DesObjectInfoPart.PART_BEANS_FILE )
		    || kind.equals( DesObjectInfoPart.PART_JAR_FILE )
		    || kind.equals( DesObjectInfoPart.PART_MEDIA_OBJECT )
	       ) 
		 {
			v.addElement( part.getURL() );
		 }
      }
	  URL[] result = new URL[v.size()];
      v.copyInto( result );
      return result;
   }

   /**
    * Return a string array enumerating the internal class names associated with the
    * class with the provided name in the given DesignMeta object.  If the name is
    * null, then the internal names of all associated classes will be returned.
    *
    * @param meta The AgMetaData containing descriptions of potential classes.
    * @param className The simple name of the class in question, or null for all classes.
    *
    * @return The associated class names; if none are found, the class name itself
    *    (or, for a null className, the package-qualified name from the meta data).
    **/		
   public static String[] getAssociatedClassNames( AgMetaData meta, String className ) {
      // A null meta skips the search, but the fallback below then dereferences meta when className
      // is null.
      if ( meta != null ) {
		 AgMetaData classList = meta.findChild( "ClassList", null, null );
		 if ( classList != null ) {
			// Whether the className is null or not depends on how we search through the
			// class list.
			if ( className != null ) {
			   // Find the entry with Name = className.
			   AgMetaData classEntry = classList.findChild( "Class", "Name", className );
			   if ( classEntry != null ) {
				  String[] list = classEntry.getStringArrayValue( "InternalClassNames" );
				  // An empty list counts as not found, so the method falls back to returning the
				  // class name itself.
				  if ( !Misc.isEmpty( list ) ) {
					 return list;
				  }
			   }
			} else {
			   Vector v = new Vector();
			   // Every node in the depth-first walk that carries InternalClassNames contributes,
			   // in walk order.
			   Enumeration enumeration = classList.depthFirstElements();
			   while ( enumeration.hasMoreElements() ) {
				  AgMetaData classEntry = (AgMetaData)enumeration.nextElement();
				  String[] list = classEntry.getStringArrayValue( "InternalClassNames" );
				  if ( !Misc.isEmpty( list ) ) {
					 for ( int ndx = 0; ndx < list.length; ndx++ ) {
						v.addElement( list[ndx] );
					 }
				  }
			   }
			   if ( v.size() > 0 ) {
				  return (String[])Misc.vectorToArray( v, String.class );
			   } 
			}
		 }
      }
         
      if ( className == null ) {
	     // With an empty package the result is just the Name value; otherwise it is "pkg.Name".
	     className = meta.getStringValue( "PackageName", "" );
	  	 if ( !StringMisc.isEmpty( className ) )
	  	 	className += '.';
	  	 className += meta.getStringValue( "Name" );
	  }
      // The fallback result is a single-element array.
      return StringMisc.toStringArray( className );
   }
		
   /**
    * Associate the given <code>String</code> array names (fully-qualified internal
    * names) with the class in the class list named by the first of those names,
    * creating the class list and class entry if needed.
    *
    * @param meta The AgMetaData containing descriptions of potential classes.
    * @param classNames The new fully-qualified names (in internal form) of the class;
    *   the first entry names the class entry.
    * @param resetList True if the existing class list is to be cleared first.
    **/
   public static void storeAssociatedClassNames( AgMetaData meta, String[] classNames, boolean resetList ) {
      // meta and classNames must be non-null, and classNames must have at least one element; its
      // first entry is the key.
      AgMetaData classList = meta.findChild( "ClassList", null, null );
      if ( classList == null ) {
         classList = new AgMetaData( "ClassList" );            
         meta.addChildIfNotPresent( classList );
      } else if ( resetList ) {
 		 // resetList only affects a list that already exists; a newly created list is empty
 		 // anyway.
 		 classList.clear();
      }

      // Find the entry with Name = className.
      AgMetaData classEntry = classList.findChild( "Class", "Name", classNames[0] );
      if ( classEntry == null ) {
         classEntry = new AgMetaData( "Class" );
         classEntry.setValue( "Name", classNames[0] );
         classList.addChildIfNotPresent( classEntry );   		
      }
      // The whole array, including the first name, is stored, and any previous list for that entry
      // is replaced.
      classEntry.setValue( "InternalClassNames", classNames );      	
   }
		
   /** 
    * Remove an association for a class with the given simple class name from
    * the provided meta data, or all associations for all classes.
    *
    * @param meta The DesignMeta meta data from which to remove the connection.
    * @param className The simple class name of the class in question, or null for all classes.
    **/
   public static void clearAssociatedClassNames( AgMetaData meta, String className ) {
      if ( meta == null ) return;

	  AgMetaData classList = meta.findChild( "ClassList", null, null );
	  // Having nothing to clear is not an error.
	  if ( ( classList == null ) ) return;

      if ( className == null ) {
		 classList.remove();
      } else {
         // Find the entry with Name = className.
         AgMetaData classEntry = classList.findChild( "Class", "Name", className );
   	     if ( classEntry != null ) {
			// If neither previous nor next sibling, remove the whole class list.
			if ( classEntry.getPrev() == null && classEntry.getNext() == null ) {
			   classList.remove();
			} else {
			   classEntry.remove();
			}
   	     }
      }
   }


   /**
    * Delete the given item.
    *
    * @param url The URL of the item to delete.
    * @exception IllegalArgumentException If the item is a package.
    * @return true if the DesignMeta or media object part was deleted, false if otherwise
    **/
   public static boolean deleteItem( URL url ) 
      throws Exception
   {
	  DesObjectInfo info = new DesObjectInfo(url, true);
	  boolean result = false;
	  // Packages go through deletePackageRecursively so their contents are walked first.
	  if (info.getType().equals("Package")) {
      	throw new IllegalArgumentException("Use deletePackageRecursively() for packages.");
	  }
      for (int i = 0; i < info.getPartsCount(); i++) {
		 DesObjectInfoPart part = info.getPart(i);
		 URL partURL = part.getURL();
		 // Every part is deleted no matter what kind it is; only the return value is limited to
		 // certain kinds.
		 boolean deleted = deleteURL(partURL);
		 String kind = part.getKind();		
   	     // Only the DesignMeta or MediaObject parts decide the result.
		 if (kind.equals(DesObjectInfoPart.PART_DESIGN_META) || kind.equals(DesObjectInfoPart.PART_MEDIA_OBJECT)) {
		    // If several DesignMeta or MediaObject parts exist, the last one processed decides the
		    // result.
		    result = deleted;
		 }
      }
      return result;
   }

   /**
    * Delete the given package.
    *
    * @param url The URL of the package to delete.
    * @return true if any item was deleted. 
    * @exception IllegalArgumentException If the item is not a package.
    *
    * @see DesObjectInfoHelper#deleteItem(URL)
    **/
   public static boolean deletePackageRecursively( URL url ) 
     throws Exception
   {
	  DesObjectInfo info = new DesObjectInfo( url, true );

	  boolean deletedSomething = false;
	  if ( !info.getType().equals( "Package" ) ) {
			throw new IllegalArgumentException( "Use deleteItem() for individual items." );
	  }
	  for ( int i = 0; i < info.getPartsCount(); i++ ) {
		 DesObjectInfoPart part = info.getPart( i );
		 URL partURL = part.getURL();
		 if ( part.getKind().equals( DesObjectInfoPart.PART_DESIGN_META ) ) {
         // The DesignMeta part of a package is deleted directly; other parts are directory trees
         // and are emptied first.
         if ( deleteURL( partURL ) ) 
         {
            deletedSomething = true;
         }
       } else {
         // Integer.MAX_VALUE is passed so the store is not cut off at a fixed depth.
         RecursiveMDStore ds = new RecursiveMDStore( partURL, null, null, Integer.MAX_VALUE );
         // The directory itself is deleted only if every child deletion succeeded, because &&
         // short-circuits.
         if ( deleteChildrenClasses( ds.getCursor() ) && deleteURL( partURL ) ) 
         {
            deletedSomething = true;
         }
       }
	  }
	  return deletedSomething;
   }

   /**
    * An internal recursive routine, used by deletePackageRecursively(), to delete all 
	* child classes in the provided DataCursor, and return the value of those deletes.
    *
    * @return The results of the accumulation of the delete results.
    **/
    private static boolean deleteChildrenClasses( DataCursor parentCursor ) 
	   throws Exception
	{
	   boolean allDeleted = true;
	   // A copy is used so that moving through children leaves the caller's cursor position
	   // unchanged.
	   DataCursor cursor = parentCursor.copyCursor();
	   if ( cursor.gotoChild() ) {
	      do {
		     URL childURL = (URL)cursor.getProperty( "URL" );

         	 // Class files in com.syrorio.gen are not deleted.
		     if ( childURL.toString().indexOf( "com/syrorio/gen" ) <= 0 && deleteChildrenClasses( cursor ) ) {
			    // The delete runs before the && so that later children are still tried after an
			    // earlier failure.
			    allDeleted = deleteURL( childURL ) && allDeleted;
		     } else {
		    	allDeleted = false;
		     }
	      } while ( cursor.gotoNext() );
	   }
	   return allDeleted;
	}

   /**
    * Delete the file with the provided URL data (file or directory).
    *
    * @param url The file in question.
    * @return True if the file was deleted.
    **/
    private static boolean deleteURL ( URL url ) 
      throws Exception
   { 
	  // Both files and directories pass through here with the flag set to true.
	  return AgoURLHelper.deleteURL( url, true );
   }

   /**
    * Fill array with IDL classes associated with MetaInfo given.  
    *
    * @param webbaseURL The webbase URL.
    * @param meta The AgMetaData for the remote object in question.
    *
    * @return A URL[] containing the IDL classes for the given AgMetaData.
    **/
   public static URL[] getIDLClasses( URL webbaseURL, AgMetaData meta )
      throws MalformedMetaDataException, IOException, AgoUnrecoverableSystemException,
      AgoSecurityException, AgoException
   {
	  return AgoURLHelper.getIDLClasses( webbaseURL, meta );
   }

}
