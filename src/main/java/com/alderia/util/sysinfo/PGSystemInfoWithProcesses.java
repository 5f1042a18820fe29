/*
 * Pairs one PGSystemInfo with a sorted set of process numbers. The first constructor takes an
 * existing PGSystemInfo and one process; the other two build the PGSystemInfo from its fields and
 * start with an empty set. The getters return copies of both the info and the set, so callers
 * cannot alter internal state through them. add is the only way to grow the set.
 */
package com.alderia.util.sysinfo;

import com.alderia.util.PGStringUtil;

import java.util.TreeSet;

public class PGSystemInfoWithProcesses
{
	PGSystemInfo sysInfo;
	TreeSet<Integer> processes;
	
	// Three constructors; no default one 
	
	public PGSystemInfoWithProcesses( PGSystemInfo sysInfo, int process ) {
		// Stores the caller's object itself, not a copy, so changes the caller later makes to it
		// show through here. It may also be null, which getSysInfo handles.
		this.sysInfo = sysInfo;
		processes = new TreeSet<Integer>();
		processes.add( process );
	}
	
	public PGSystemInfoWithProcesses( String manufacturer,
			                  String processorName,
			                  String osPlatform,
			                  int coresPerSocket,
			                  int totalCores,
							  int mhz ) {
		
		sysInfo = new PGSystemInfo( manufacturer,
                					processorName,
                					osPlatform,
                					coresPerSocket,
                					totalCores,
                					mhz );
		processes = new TreeSet<Integer>();
	}
	
	public PGSystemInfoWithProcesses( String manufacturer,
                                  String processorName,
                                  String osPlatform,
                                  int coresPerSocket,
                                  int totalCores,
                                  int mhz,
                                  long memorySize ) {
		sysInfo = new PGSystemInfo( manufacturer,
				                    processorName,
				                    osPlatform,
				                    coresPerSocket,
				                    totalCores,
				                    mhz,
				                    memorySize );
		processes = new TreeSet<Integer>();
	}
	// Simple wrapper for processes.add()
	
	public boolean add( Integer process )
	{
		// Returns false and leaves the set unchanged when the number is already present. A null
		// throws NullPointerException, because the TreeSet uses natural ordering.
		return processes.add( process );
	}
	public PGSystemInfo getSysInfo()
	{
		// Only the first constructor can leave sysInfo null. The copy constructor would throw on
		// null, so null is checked first.
		if ( sysInfo == null )
		{
			return null;
		}
		return new PGSystemInfo( sysInfo );
	}
	public TreeSet<Integer> getProcesses()
	{
		return new TreeSet<Integer>( processes );
	}
	public String getProcessString()
	{
		// Passes the live set, which iterates in ascending order.
		return PGStringUtil.createIntListString( processes );
	}

	public static void main(String[] args) {
		PGSystemInfoWithProcesses processes;
		PGSystemInfo sysInfo;
		Integer[] integers = { 0,1,2,3,5,7,8,9 };
		int coresPerSocket = 2;
		int totalCores = 4;
		int mhz = 2992;

		processes = new PGSystemInfoWithProcesses( "GenuineIntel",
				                           "core2-64",
				                           "linux86-64",
				                           coresPerSocket,
				                           totalCores,
				                           mhz );
		// The set keeps the numbers unique and ascending, so the string is built from 0, 1, 2, 3,
		// 5, 7, 8, 9 in that order whatever the order of the add calls.
		for ( int i = 0; i < integers.length; i++ ) {
			processes.add( integers[i] );
		}
		System.out.println( "Processes: " + processes.getProcessString() );
		sysInfo = processes.getSysInfo();
		System.out.println( "System Info: " + sysInfo );
	}
}
