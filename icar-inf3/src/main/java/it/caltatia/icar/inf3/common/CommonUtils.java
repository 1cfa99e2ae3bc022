/*
 * Static helpers that convert a Date to a Calendar and back, find a class file or classpath
 * resource as a filesystem-style path, read a whole file or resource into a byte array, and
 * collect the certificates in a KeyStore. The methods share no state. Each overload that takes an
 * Object, or no root at all, delegates to the Class-based variant, using the object's runtime
 * class or CommonUtils itself.
 */
package it.caltatia.icar.inf3.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;

public class CommonUtils {
	
	private static final Logger logger = Logger.getLogger(CommonUtils.class);
	
	/**
	 * The calendar uses the default time zone and locale; only the instant comes from the date.
	 */
	public static Calendar DateToCalendar(Date date) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);
		return gc;
	}	
	
	public static Date CalendarToDate(Calendar calendar) {
	       return calendar.getTime();
	
	}

    /**
     * Returns the path of the .class file of the given class, without its first character.
     *
     * @param className fully qualified class name
     */
	 public static String getClassDir(String className) {
		 // The slash is added before the dots are replaced, so getResource treats the name as
		 // absolute instead of relative to this package.
		 if (!className.startsWith("/")) {
			 className = "/" + className;
		 }
		 className = className.replace('.', '/');
		 className = className + ".class";
		 // e.g.: "the.pck.MyClass" -> "/the/pck/MyClass.class"
		 java.net.URL classUrl = CommonUtils.class.getResource(className);
		 if (classUrl != null) {
			 System.out.println( "\nClass '" + className + "' found in \n'" +
					 classUrl.getFile() + "'" );
		 } else {
			 System.out.println( "\nClass '" + className + "' not found in \n'" +
					 System.getProperty("java.class.path") + "'" );
		 }
		// URL java.net.URL.getPath()
		// Gets the path part of this URL.
		// Returns
		//the path part of this URL, or an empty string if one does not exist

		String path = classUrl.getPath();
		 // Drops the leading slash of the URL path: a URL of file:/a/b/C.class gives the path
		 // /a/b/C.class and returns a/b/C.class.
		 return path.substring(1);
	 }
	 
	public String getTempDirPath(String className, String relativePath) {
		 // Joins relativePath to the parent directory of the class file of this object's runtime
		 // class.
		 return new File(new File(getClassDir(getClass().getName())).getParent()+"/"+relativePath).getPath();
	 }

	// get absolute path of resource at path given relative to a root class instance;
	// returns null if the class loader can't find the resource
	public static String getPathForResource(Class cl, String filename) {
		// The class loader resolves filename from the classpath root, not relative to the class's
		// package.
		ClassLoader loader = cl.getClassLoader();
		URL url = loader.getResource(filename);
		String path = null;
		if (url != null) {
			path = url.getFile();
		}
		return path;
	}

    public static String getPathForResource(Object obj, String filename) {
        return getPathForResource(obj.getClass(),filename);
    }

	public static String getPathForResource(String filename) {
		return getPathForResource(CommonUtils.class,filename);
	}
	
	
	/**
	 * Buffer of 16384 bytes used for each read by both raw-byte readers.
	 */
	private static final int READ_CHUNK_SIZE = 16 * 1024;

	public static byte[] readRawBytesFromFilename(String filename)
	throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream is = new FileInputStream (filename);
		try {
			byte[] buf = new byte[CommonUtils.READ_CHUNK_SIZE];
			int len = 0;
			// read returns -1 at end of stream, which ends the loop; the whole content is held in
			// memory.
			while ((len =  is.read(buf)) > 0) {
				out.write(buf,0,len);
			}
		} finally {
			is.close();
		}
		return out.toByteArray();
	}
	
	public static byte[] readRawBytesFromResource(Class rootClass, String relativeResourcePath)
	throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A path without a leading slash is resolved against rootClass's package, and a missing
		// resource yields null.
		InputStream is = rootClass.getResourceAsStream(relativeResourcePath);
		if (is == null) {
			throw new FileNotFoundException("Resource not found: " + relativeResourcePath);
		}
		try {
			byte[] buf = new byte[CommonUtils.READ_CHUNK_SIZE];
			int len = 0;
			while ((len =  is.read(buf)) > 0) {
				out.write(buf,0,len);
			}
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return out.toByteArray();
	}

    public static byte[] readRawBytesFromResource(Object rootObj, String relativeResourcePath)
    throws Exception {
        return readRawBytesFromResource(rootObj.getClass(),relativeResourcePath);
    }

	public static List getCertificatesFromKeystore(KeyStore keystore) throws KeyStoreException {
		List certificateList = new java.util.ArrayList();
		// Aliases for which getCertificate returns null are skipped, so the list can be shorter
		// than the number of aliases.
		for(Enumeration e = keystore.aliases(); e.hasMoreElements(); ) {
			String alias = e.nextElement().toString();
			Certificate cert = keystore.getCertificate(alias);
			if(cert != null) {
				certificateList.add(cert);
			}
		}
		
		return certificateList;
	}
	
}
