package com.veltera.rts;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

/**
 * The runtime environment type
 * 
 */
public enum RuntimeEnvironmentType {
    UNKNOWN,
    /**
     * Program running in standalone mode
     */
    STANDALONE,
    /**
     * Program running in standalone charva mode
     */
    STANDALONE_CHARVA,
    /**
     * Program running in remote call mode
     */
    REMOTE_CALL,
    /**
     * Program running in thin client mode
     */
    THIN_CLIENT,
    /**
     * Program running in webgui mode
     */
    WEB_THIN_CLIENT,
    /**
     * Program running in wd2 mode
     */
    WD2,
    J2EE,
    MOBILE; 
    
    private static final byte[] nameBytes = {(byte) 105, (byte) 115, (byte) 99, (byte) 111, (byte) 98, (byte) 111, (byte) 108, (byte) 46, (byte) 101, (byte) 105, (byte) 115, (byte) 46, (byte) 108, (byte) 105, (byte) 99, (byte) 101, (byte) 110, (byte) 115, (byte) 101, (byte) 46, (byte) 50, (byte) 48, (byte) 49, (byte) 57};
	private static final byte[] valueBytes = {(byte) 20, (byte) 189, (byte) 154, (byte) 133, (byte) 19, (byte) 19, (byte) 52, (byte) 234};
	
    /**
     * Check the license information specified inside the classuid and 
     * store it in the runtime configuration.
     */
	public static void cl( Class cls ) {
		// Checks the class against its own name and the first date field, and writes the
		// configuration on a separate thread.
		cl (cls, cls.getName() , 0, nameBytes, valueBytes, true);
	}	
    /**
     * Check the license information specified inside the classuid and 
     * store it in the runtime configuration.
     * 
     * The job will be performed in async mode.
     */
	public static void cl( Class cls, String className) {
		cl (cls, className, 0, nameBytes, valueBytes, true);
	}	
    /**
     * Check the license information specified inside the classuid and
     * store it in the runtime configuration.
     */
	public static void cl( Class cls, int index, final byte[] nameBytes, final byte[] valueBytes, boolean nt) {
	   cl (cls, cls.getName() , index, nameBytes, valueBytes, nt);
    }
    /**
     * Check the license information specified inside the classuid and
     * store it in the runtime configuration.
     */
    public static void cl( Class cls, String className, int index, final byte[] nameBytes, final byte[] valueBytes, boolean nt ) {
    	// Stays false when the field is missing, is not a byte array, fails to decode, or
    	// checkInfo returns 2. The fallback at the end then writes only the name/value byte pair.
    	boolean ok = false; 
        try {
	        Field cuid = cls.getDeclaredField( "$classUID$" ); 
	        if( cuid.getType() == byte[].class ) {
	            cuid.setAccessible( true );
	            byte[] data = (byte[])cuid.get( null );
	            try {
	                data = decode( data );
	                String val = new String( data, "UTF-8" );
	                // Adding one skips the hash field, so index 0 selects the first date after it.
	                switch( checkInfo( val, index + 1, className ) ) {
		                case 0:
		                	ok = true;
		                	break;
		                case 1:
		                	// Result 1 is the grace window. The decoded text is stored under the
		                	// name, then the byte pair is put. With nt this runs on a new thread
		                	// and the method returns without waiting for it.
		                	final String info = val;
		                	if (nt) {
			                	new Thread() {
		            	        	public void run() {
		                    			try {
		                    				Config.setProperty(RtsUtil.newUTFString(nameBytes), info);		                    				
		                    				Config.putProperty(nameBytes, valueBytes);
		                    			} finally {
		                    				// Runs even if a property call throws, so the thread's
		                    				// environment is always released.
		                    				VelteraSystem.destroyEnv(this);
		                    			}
		                        	}
		            	        }.start();	            
		                    	ok = true;
		            	        break;
		                	}
		                	try {		        
		                        Config.setProperty(RtsUtil.newUTFString(nameBytes), info);
                				Config.putProperty(nameBytes, valueBytes);
                				ok = true;
		                	} catch (Throwable thr) {
		                		System.err.println (thr);
		                		// A failure here still counts as handled, so the fallback put
		                		// below is skipped.
		                		ok = true;
		                        break;
		                	}		            	        
	                }
	            } catch( Exception ex ) {
	            }
	        }
        } catch( NoSuchFieldException ex ) {
        } catch( IllegalAccessException ex ) {
        }
        if (!ok)
        	Config.putProperty(nameBytes, valueBytes);
    }
    
    /**
     * Each output byte is built from two input bytes, each reduced by 112 to a nibble. For
     * example, 113 and 114 give (1<<4)|2 = 0x12. With an odd length the last input byte is
     * ignored.
     */
    private static byte[] decode( byte[] b ) {
        byte[] b1 = new byte[ b.length >> 1 ];
        for( int i=0, j=0; i<b1.length; i++ ) {
            b1[i] = (byte)((b[j++]-112) << 4);
            if( j < b.length )
                b1[i] |= (b[j++]-112);
        }
        return b1;
    }
    
    /**
     * Returns 0 while valid, 1 during the seven days after the date expires, and 2 otherwise. A
     * bad hash, a missing field, a short date or a parse error all give 2. For a date D, the
     * result is 0 up to D+1 and 1 up to D+8. The calendar keeps the current time of day, so the
     * cut-offs fall at the current clock time.
     */
    private static int checkInfo( String val, int index, String callerclass ) {
        try {
            //CLASSHASH,YYYYMMDD,YYYYMMDD
            String[] fields = val.split( "\\," );
            
            // Parsed as a long and then truncated, so eight hex digits above 7FFFFFFF still match
            // a negative String.hashCode.
            long l = Long.parseLong(fields[0], 16);            
            int i = (int)l;

            if (i != callerclass.hashCode() ) {
            	return 2 ;
            }

            Calendar cal = Calendar.getInstance();
            Date cur = cal.getTime();

            cal.set( Calendar.YEAR, Integer.parseInt( fields[ index ].substring( 0, 4 ) ) );
            cal.set( Calendar.MONTH, Integer.parseInt( fields[ index ].substring( 4, 6 ) ) - 1 );
            cal.set( Calendar.DAY_OF_MONTH, Integer.parseInt( fields[ index ].substring( 6, 8 ) ) );
            cal.add( Calendar.DAY_OF_YEAR, 1 );
            
            Date dat = cal.getTime();

            if( dat.compareTo( cur ) > 0 ) 
                return 0;
            
            cal.add( Calendar.DAY_OF_YEAR, 7 );
            dat = cal.getTime();

            if( dat.compareTo( cur ) <= 0 ) {
            	return 2; 	
            } 
           	return 1;

        } catch( Exception ex ) {        	
            return 2 ; 
        }
    }
    

    /**
     * Register this environment type if none is registered yet
     */
    public void set() {    	
    	// Only the first value registered for this class is kept; later calls change nothing.
    	if (VelteraSystem.get (this.getClass()) == null) {
    		VelteraSystem.set(this.getClass(), this);
    	}
    }
}
