/*
 * Holds a description of a machine: vendor, processor and OS names, core counts, clock speed and
 * memory size. The six-argument constructor delegates to the seven-argument one with a memory size
 * of 0, and the copy constructor duplicates every field. equals and hashCode both use all seven
 * fields, so equal objects hash alike. toString builds a colon-separated key=value line.
 */
package com.alderia.util.sysinfo;

public class PGSystemInfo {

	/**
	 * The fields are package-private and not final, so code in this package can change them after
	 * construction, which also changes equals and hashCode results.
	 */
	String manufacturer;
	String processorName;
	String osPlatform;
	int coresPerSocket;
	int totalCores;
	int mhz;
	long memorySize;

	public PGSystemInfo( String manufacturer,
						 String processorName,
						 String osPlatform,
						 int    coresPerSocket,
						 int    totalCores,
						 int    mhz ) {
		// Call the master constructor
		
		this( manufacturer,
			  processorName,
			  osPlatform,
			  coresPerSocket,
			  totalCores,
			  mhz,
			  0 );
	}
	public PGSystemInfo	( String manufacturer,
						  String processorName,
						  String osPlatform,
						  int coresPerSocket,
						  int totalCores,
						  int mhz,
                          long memorySize ) {

		this.manufacturer  = manufacturer;
		this.processorName = processorName;
		this.osPlatform    = osPlatform;

		this.coresPerSocket = coresPerSocket;
		this.totalCores     = totalCores;
		this.mhz            = mhz;
        this.memorySize     = memorySize;
	}
	/**
	 * Copies field by field; the strings are shared references, and String is immutable. A null
	 * argument throws NullPointerException on the first field read.
	 */
	public PGSystemInfo( PGSystemInfo sysInfo ) {
		this.manufacturer  = sysInfo.manufacturer;
		this.processorName = sysInfo.processorName;
		this.osPlatform	   = sysInfo.osPlatform;
		
		this.coresPerSocket = sysInfo.coresPerSocket;
		this.totalCores     = sysInfo.totalCores;
		this.mhz            = sysInfo.mhz;
		this.memorySize     = sysInfo.memorySize;
	}
	/**
	 *  Keep consistent with the equals method.
     */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + coresPerSocket;
		result = prime * result + ( ( manufacturer == null ) ? 0 : manufacturer.hashCode() );
		// Folds the 64-bit memory size into 32 bits by XORing its high half into its low half, the
		// same mixing Long.hashCode uses.
		result = prime * result + (int) (memorySize ^ (memorySize >>> 32) );
		result = prime * result + mhz;
		result = prime * result + ( ( osPlatform == null ) ? 0 : osPlatform.hashCode() );
		result = prime * result + ( ( processorName == null ) ? 0 : processorName.hashCode() );
		result = prime * result + totalCores;
		return result;
	}

	/**
	 *  Keep consistent with the hashCode method.
     */
    @Override
	public boolean equals(Object obj) {
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		// Comparing with getClass rather than instanceof means an instance of a subclass never
		// equals a plain PGSystemInfo, even with identical fields.
		if ( getClass() != obj.getClass() )
			return false;
		PGSystemInfo other = (PGSystemInfo) obj;
		if ( coresPerSocket != other.coresPerSocket )
			return false;
		// Null-tolerant comparison: two nulls are equal, null and non-null are not. The same
		// pattern repeats for osPlatform and processorName.
		if ( manufacturer == null ) {
				if ( other.manufacturer != null )
					return false;
			}
			else
				if ( ! manufacturer.equals( other.manufacturer ) )
					return false;
		if ( memorySize != other.memorySize )
			return false;
		if ( mhz != other.mhz )
			return false;
		if ( osPlatform == null ) {
			if ( other.osPlatform != null )
				return false;
		}
		else
			if ( ! osPlatform.equals( other.osPlatform ) )
				return false;
		if ( processorName == null ) {
			if ( other.processorName != null )
				return false;
		}
		else
			if ( ! processorName.equals( other.processorName ) )
				return false;
		if ( totalCores != other.totalCores )
			return false;
		return true;
	}
	public String getManufacturer() {
		return manufacturer;
	}
	public String getProcessorName() {
		return processorName;
	}
	public String getOsPlatform() {
		return osPlatform;
	}
	public int getCoresPerSocket() {
		return coresPerSocket;
	}

	public int getTotalCores()
	{
		return totalCores;
	}
	public int getMhz() {
		return mhz;
	}
	public long getMemorySize() {
		return memorySize;
	}
	/**
	 * The memory size is only included when it is non-zero.
	 * 
	 * @return string representation of this object
	 */
	@Override
	public String toString() {


		String myString = new String( "manufacturer=" + manufacturer +
				                      ":processorName=" + processorName +
				                      ":osPlatform=" + osPlatform +
				                      ":coresPerSocket=" + coresPerSocket +
				                      ":totalCores=" + totalCores +
				                      ":mhz=" + mhz );
        // With the values in main, memorySize is 0, so the string ends at mhz=2992. A memory size
        // of 2048 would append :memorySize=2048.
        if ( memorySize != 0 ) {
        	myString += ":memorySize=" + memorySize;
        }
		return myString;
	}
	
	public static void main( String[] args ) {
		
		int coresPerSocket = 2;
		int totalCores = 4;
		
		int mhz = 2992;

		// Uses the six-argument constructor, so memorySize is 0 and does not appear in the printed
		// line.
		PGSystemInfo sysInfo = new PGSystemInfo( "GenuineIntel",
									         "core2-64",
									          "linux86-64",
									          coresPerSocket,
									          totalCores,
									          mhz );
		System.out.println( "System Info: " + sysInfo );
	}
}
