/*
 * Loads the native SentinelKeysJDK library when the class is initialized and exposes its functions
 * as native instance methods that each return an int status code. The static block derives an
 * architecture folder name from os.arch and a platform-specific library file name, then reads the
 * dongle.debug property. Only on non-64-bit architectures does it try System.loadLibrary and then
 * per-OS subfolders of the working directory and of each class path entry. debugLog gates all
 * diagnostic output on that property. errorName maps a status code back to the name of a matching
 * int constant by reflection over this class's own fields, so the constant block at the end also
 * serves as its lookup table.
 */
package Drametix;

import com.velsavia.platform.Platform;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Wrapper class for Sentinel Keys library.
 */
public class SentinelKeys {

	/**
	 * Any os.arch value containing "64" is replaced by this name, so "x86_64" and "amd64" both
	 * become "amd64".
	 */
	private static final String archName= "amd64";
	/**
	 * Set once in the static block; it names the last folder of the path searched for the library.
	 */
	public static final String archFolderName;
	public static final String libraryBaseName = "SentinelKeysJDK";
	/**
	 * Not final, but assigned only in the static block: ".jnilib" form on macOS,
	 * System.mapLibraryName otherwise.
	 */
	public static String libraryFileName;
	
	/**
	 * True only when the dongle.debug system property equals "true", ignoring case; any other
	 * value or no property leaves debugging off.
	 */
	private static final boolean debugEnabled;

    static {
    	
    	// A missing os.arch property falls back to "x86", which takes the 32-bit loading path
    	// below.
    	String arch = System.getProperty("os.arch");
    	if (arch == null) {
    		arch = "x86";
    	}
		
    	if (arch.contains("64")) {	
    		arch = archName;
    	}
    	
    	archFolderName = arch;
    	
		debugLog("arch folder name is " + archFolderName);
		
    	if(Platform.isMacOSX()) {
    		// On macOS the name is built by hand with the ".jnilib" suffix rather than the one
    		// System.mapLibraryName would produce.
    		libraryFileName =  "lib".concat(libraryBaseName).concat(".jnilib");
    	}
    	else {
    		// For example "libSentinelKeysJDK.so" on Linux or "SentinelKeysJDK.dll" on Windows.
    		libraryFileName = (String)System.mapLibraryName(libraryBaseName);
    	}
    	
    	boolean enabled = System.getProperty("dongle.debug") != null && System.getProperty("dongle.debug").equalsIgnoreCase("true");
    	debugEnabled = enabled;  	

    	// only 32-bit architectures load the library here
    	if (!archFolderName.contains("64")) {
	    	try {
	    		debugLog("loading Dongle Java library.");	
	    		debugLog("trying standard library locations.");
	    		// Searches java.library.path; on failure the catch block falls back to directories
	    		// derived from the working directory and the class path.
	    		System.loadLibrary(libraryBaseName);
	    		debugLog("library loaded successfully.");
	    	}
	    	catch (UnsatisfiedLinkError usle) {
	    		debugLog("WARNING: " + usle.getMessage());
	    		debugLog("library not in standard path; trying locations relative to CLASSPATH.");
	    		
	            // Search order is the working directory first, then class path directories in
	            // class path order; contains() checks keep each directory once.
	            List paths = new LinkedList();
	
	            Collections.addAll(paths, new File[] { new File(System.getProperty("user.dir")) });
	
	            String classPath = System.getProperty("java.class.path");
	            if (classPath != null) {
	                // Used as a regex by split below; ":" and ";" contain no regex metacharacters,
	                // so they split literally.
	                String pathSep = System.getProperty("path.separator"); // can return null
	                if (pathSep == null || pathSep.isEmpty()) {
	                	pathSep = ":";
		                if (Platform.isWindows())
		                    pathSep = ";";
	                }            
	
	                // collect existing class path directories, or the directories of existing class path files
	                String[] tokenArray = classPath.split(pathSep);
	                for (int u = 0; u < tokenArray.length; ++u) {
	                    // Relative entries resolve against the working directory; entries that do
	                    // not exist on disk are skipped.
	                    File token = new File(tokenArray[u]).getAbsoluteFile();
	                    if (token.exists())
	                        if (token.isDirectory()) {
	                            if (!paths.contains(token))
	                                paths.add(token);
	                        } else {
	                            // A jar or other file entry contributes its parent directory, so
	                            // "lib/app.jar" adds the "lib" folder.
	                            File tokenDirectory = token.getParentFile();
	                            if (tokenDirectory != null && !paths.contains(tokenDirectory))
	                                paths.add(tokenDirectory);
	                        }
	                }
	            }
	
	            debugLog("paths are:");
	            for (Iterator itr = paths.iterator(); itr.hasNext(); ) {
	    			File p = (File) itr.next();
	        		debugLog("  " + p.toString());
	            }
	    		
	            // Stops at the first directory whose library loads; a failure only logs a warning
	            // and moves to the next directory. If every attempt fails, no exception leaves the
	            // static block, and a later call to a native method throws UnsatisfiedLinkError.
	            for (Iterator itr = paths.iterator(); itr.hasNext(); ) {
	            	File libraryDirectory;
	    			File directory = (File) itr.next();
	    			try {
		                if (Platform.isLinux()) {
		    				libraryDirectory = new File(directory, "Linux");
		                } else if (Platform.isWindows()) {
		    				libraryDirectory = new File(directory, "Windows");
		                } else if (Platform.isMacOSX()) {
		                    // Thrown inside the try, so the catch below logs it for each directory
		                    // and the loop continues without loading anything.
		                    throw new UnsatisfiedLinkError("32-bit dongle library not available for OS " + Platform.getOSName());
		                } else {
			                throw new UnsatisfiedLinkError("32-bit dongle library not available for OS " + Platform.getOSName());
		                }
			    		File libDirectory = new File(libraryDirectory, "lib");
			    		File archDirectory = new File(libDirectory, archFolderName);
		                // Example: on Linux with directory /opt/app and arch folder "x86", this is
		                // /opt/app/Linux/lib/x86/libSentinelKeysJDK.so.
		                File nativeLibraryPath = new File(archDirectory, libraryFileName);
		                debugLog("trying " + nativeLibraryPath.toString());
		                System.load(nativeLibraryPath.toString());
				    	debugLog("library loaded successfully.");
				    	break;
	        		} catch (UnsatisfiedLinkError ule) {
			    		debugLog("WARNING: " + ule.getMessage());
	        		}     	
	    		}
	    	}
    	}
    }

    /**
     * Get error name for the given error code.
     * @param error The error code
     * @return The name of the first int constant with that value, or UNKNOWN_ERROR
     */
    public static String errorName(final int error) {
        // Only int fields are compared, so String, boolean and long fields such as CONST_MINUS1_1
        // never match. getDeclaredFields promises no order, so a code held by several fields, such
        // as 512 in CONST_512_1 and ERROR_512, or 1 in each CONST_1_n, yields whichever of them is
        // listed first. For example, errorName(305) returns "ERROR_305", and errorName(999)
        // returns "UNKNOWN_ERROR".
        Field[] declaredFields = SentinelKeys.class.getDeclaredFields();
        try {
            for (int i = 0; i < declaredFields.length; i++) {
                Field field = declaredFields[i];
                // The argument to getInt is ignored for static fields, and every int field here is
                // static.
                if (field.getType() == int.class
                        && field.getInt(field) == error) {
                    return field.getName().replaceFirst("SP_ERR_", "");
                }
            }
        } catch (IllegalAccessException e) {
            // fail silently
        }
        
        return "UNKNOWN_ERROR";
    }

    /**
     * These are instance methods, so callers need a SentinelKeys object. Each int result can be
     * passed to errorName to get a constant name.
     */
    public native int SFNTGetLicense(long arg0, byte[] arg1, long arg2, long arg3, int[] arg4);
    public native int SFNTQueryFeature(int arg0, long arg1, long arg2, byte[] arg3, int arg4, byte[] arg5, int arg6);
    public native int SFNTReadString(int arg0, long arg1, StringBuffer arg2, long arg3);
    public native int SFNTWriteString(int arg0, long arg1, String arg2, long arg3);
    public native int SFNTReadInteger(int arg0, long arg1, long[] arg2);
    public native int SFNTWriteInteger(int arg0, long arg1, long arg2, long arg3);
    public native int SFNTReadRawData(int arg0, long arg1, byte[] arg2, long arg3, long arg4);
    public native int SFNTWriteRawData(int arg0, long arg1, byte[] arg2, long arg3, long arg4, long arg5);
    public native int SFNTCounterDecrement(int arg0, long arg1, long arg2);
    public native int SFNTEncrypt(int arg0, long arg1, byte[] arg2, byte[] arg3);
    public native int SFNTDecrypt(int arg0, long arg1, byte[] arg2, byte[] arg3);
    public native int SFNTVerify(int arg0, byte[] arg1, byte[] arg2, long arg3, byte[] arg4);
    public native int SFNTSign(int arg0, long arg1, byte[] arg2, long arg3, byte[] arg4);
    public native int SFNTSetHeartbeat(int arg0, long arg1);
    public native int SFNTGetLicenseInfo(int arg0, LicenseInfo arg1);
    public native int SFNTGetFeatureInfo(int arg0, long arg1, FeatureInfo arg2);
    public native int SFNTGetDeviceInfo(int arg0, DeviceInfo arg1);
    public native int SFNTGetServerInfo(int arg0, ServerInfo arg1);
    public native int SFNTReleaseLicense(int arg0);
    public native int SFNTSetContactServer(String arg0);
    public native int SFNTEnumerateServer(long arg0, long arg1, long arg2, EnumServerInfo[] arg3, byte[] arg4);

    /**
     * Prints a time-stamped message to standard error when dongle debugging is enabled.
     * @param message The message
     */
    public static void debugLog(String message) {
        if (debugEnabled) {
            // A new formatter per call, because SimpleDateFormat is not thread-safe and must not
            // be shared. The printed line reads "Debug.Dongle day/month/year hour:minute:second:
            // message".
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            System.err.println("Debug.Dongle " + format.format(new Date()) + ": " + message);
        }
    }
    
    /**
     * The trailing comments give each power-of-two value as a left shift of one, for example 1024
     * as 0x01<<10. Several names repeat the same value, which affects what errorName returns for
     * that value.
     */
    public static final int CONST_1_1 = 1;			/*(0x01<<0)*/
    public static final int CONST_2_1 = 2;			/*(0x01<<1)*/
    public static final int CONST_4_1 = 4;			/*(0x01<<2)*/
    public static final int CONST_32_1 = 32;		/*(0x01<<5)*/
    public static final int CONST_64_1 = 64;		/*(0x01<<6)*/
    public static final int CONST_128_1 = 128;		/*(0x01<<7)*/
    public static final int CONST_1024_1 = 1024; 	/*(0x01<<10)*/
    public static final int CONST_2048_1 = 2048;	/*(0x01<<11)*/
    
    public static final int CONST_1_2 = 1;			/*(0x01<<0)*/
    public static final int CONST_4_2 = 4;			/*(0x01<<2)*/
    public static final int CONST_10_1 =10;
    
    public static final int CONST_1_3 = 1;			/*(0x01<<0)*/
    public static final int CONST_0_1 = 0;
    public static final int CONST_1_4 = 1;			/*(0x01<<0)*/
    public static final int CONST_2_2 = 2;			/*(0x01<<1)*/
    public static final int CONST_4_3 = 4;			/*(0x01<<2)*/
    
    public static final int CONST_8_1 = 8;	  		/*(0x01<<3)*/
    public static final int CONST_16_1 = 16;		/*(0x01<<4)*/
    public static final int CONST_32_2 = 32;		/*(0x01<<5)*/
    public static final int CONST_512_1 = 512;		/*(0x01<<9)*/
    
    public static final int CONST_32_3 = 32;		/*(0x01<<5)*/
    public static final int CONST_16_2 = 16;		/*(0x01<<4)*/
    public static final int CONST_4_4 = 4;			/*(0x01<<2)*/
    
    public static final int CONST_2_3 = 2;			/*(0x01<<1)*/
    public static final int CONST_1_5 = 1;			/*(0x01<<0)*/
    public static final int CONST_128_2 = 128;		/*(0x01<<7)*/
    
    public static final int CONST_1_6 = 1;			/*(0x01<<0)*/
    public static final int CONST_2_4 = 2;			/*(0x01<<1)*/
    public static final int CONST_3_1 = 3;
    public static final int CONST_4_5 = 4;			/*(0x01<<2)*/
    public static final int CONST_5_1 = 5;
    public static final int CONST_6_1 = 6;
    public static final int CONST_7_1 = 7;
    public static final int CONST_8_2 = 8;
    public static final int CONST_9_1 = 9;
    public static final int CONST_2592000_1 = 2592000;
    public static final int CONST_60_1 = 60;
    /**
     * Declared long, so errorName, which reads only int fields, never reports it.
     */
    public static final long CONST_MINUS1_1 = -1;

    public static final int CONST_42_1 = 42;
    
    public static final int CONST_112_1 = 112;

    public static final int CONST_112_2 = 112;

    public static final int CONST_256_1 = 256;		/*(0x01<<8)*/

    public static final int CONST_256_2 = 256;		/*(0x01<<8)*/

    public static final int CONST_0_2 = 0;

    public static final int CONST_1_7 = 1;			/*(0x01<<0)*/

    public static final int CONST_100_1 = 100;
    public static final int CONST_200_1  = 200;
    public static final int CONST_300_1 = 300;
    public static final int CONST_400_1 = 400;
    public static final int CONST_500_1 = 500;

    public static final int CONST_0_3 = 0;

    public static final int CONST_1_8 = 1;
    
    /**
     * Error codes run 201 to 228, 301 to 310, 401 to 418 and 501 to 512. Most names map one to one
     * through errorName, but 512 is also held by CONST_512_1.
     */
    public static final int ERROR_201 = 201;
    public static final int ERROR_202 = 202;
    public static final int ERROR_203 = 203;
    public static final int ERROR_204 = 204;
    public static final int ERROR_205 = 205;
    public static final int ERROR_206 = 206;
    public static final int ERROR_207 = 207;
    public static final int ERROR_208 = 208;
    public static final int ERROR_209 = 209;
    public static final int ERROR_210 = 210;
    public static final int ERROR_211 = 211;
    public static final int ERROR_212 = 212;
    public static final int ERROR_213 = 213;
    public static final int ERROR_214 = 214;
    public static final int ERROR_215 = 215;
    public static final int ERROR_216 = 216;
    public static final int ERROR_217 = 217;
    public static final int ERROR_218 = 218;
    public static final int ERROR_219 = 219;
    public static final int ERROR_220 = 220;
    public static final int ERROR_221 = 221;
    public static final int ERROR_222 = 222;
    public static final int ERROR_223 = 223;
    public static final int ERROR_224 = 224;
    public static final int ERROR_225 = 225;
    public static final int ERROR_226 = 226;
    public static final int ERROR_227 = 227;
    public static final int ERROR_228 = 228;
    public static final int ERROR_301 = 301;
    public static final int ERROR_302 = 302;
    public static final int ERROR_303 = 303;
    public static final int ERROR_304 = 304;
    public static final int ERROR_305 = 305;
    public static final int ERROR_306 = 306;
    public static final int ERROR_307 = 307;
    public static final int ERROR_308 = 308;
    public static final int ERROR_309 = 309;
    public static final int ERROR_310 = 310;
    public static final int ERROR_401 = 401;
    public static final int ERROR_402 = 402;
    public static final int ERROR_403 = 403;
    public static final int ERROR_404 = 404;
    public static final int ERROR_405 = 405;
    public static final int ERROR_406 = 406;
    public static final int ERROR_407 = 407;
    public static final int ERROR_408 = 408;
    public static final int ERROR_409 = 409;
    public static final int ERROR_410 = 410;
    public static final int ERROR_411 = 411;
    public static final int ERROR_412 = 412;
    public static final int ERROR_413 = 413;
    public static final int ERROR_414 = 414;
    public static final int ERROR_415 = 415;
    public static final int ERROR_416 = 416;
    public static final int ERROR_417 = 417;
    public static final int ERROR_418 = 418;

    public static final int ERROR_501 = 501;
    public static final int ERROR_502 = 502;
    public static final int ERROR_503 = 503;
    public static final int ERROR_504 = 504;
    public static final int ERROR_505 = 505;
    public static final int ERROR_506 = 506;
    public static final int ERROR_507 = 507;
    public static final int ERROR_508 = 508;
    public static final int ERROR_509 = 509;
    public static final int ERROR_510 = 510;
    public static final int ERROR_511 = 511;
    public static final int ERROR_512 = 512;
    
}
