/*
 * Gathers raw system information by running cat on /proc files, plus df and netcfg, through one
 * CMDExecute and returning the command output unparsed. calculateCpu is the only computed figure.
 * It reads /proc/stat, busy-waits one second, reads it again, and turns the tick differences into
 * percentages.
 */
package com.mellenia.taskmanager.tools;

import java.io.IOException;
import java.util.StringTokenizer;

public class SystemInfo {
	
	private static final String SYSTEM_BIN	= "/system/bin/";
	
	private static final String SYSTEM_NET	= SYSTEM_BIN + "netcfg";
	
	private static final String SYSTEM_CAT = SYSTEM_BIN + "cat";
	
	private static final String SYSTEM_CDF = SYSTEM_BIN + "df";
	
	private static final String PROC_VERSION = "/proc/version";
	
	private static final String PROC_CPUINFO = "/proc/cpuinfo";
	
	private static final String PROC_STAT = "/proc/stat";
	
	private static final String PROC_MEMINOF = "/proc/meminfo";

	private CMDExecute mCMD			= new CMDExecute();

    /**
     * Each getter returns run's output, which is an empty string if the command could not be
     * started.
     */
    public String getVersionInfo() {
    	if (mCMD == null) return null;
    	
    	String strResult = null;
    	
    	String[] arrCmd = {SYSTEM_CAT, PROC_VERSION};
    	
		try {
			strResult = mCMD.run(arrCmd, SYSTEM_BIN);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
    	
    	return strResult;
    }

    public String getCpuInfo() {
    	if (mCMD == null) return null;
    	
    	String strResult = null;
    	
    	String[] arrCmd = {SYSTEM_CAT, PROC_CPUINFO};
    	
		try {
			strResult = mCMD.run(arrCmd, SYSTEM_BIN);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
    	
    	return strResult;
    }

    public String getCpuRateInfo() {
    	if (mCMD == null) return null;
    	
    	String strResult = null;
    	
    	String[] arrCmd = {SYSTEM_CAT, PROC_STAT};
    	
		try {
			strResult = mCMD.run(arrCmd, SYSTEM_BIN);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
    	
    	return strResult;
    }
    
    /**
     * Fills cpu[0..5] with the six numbers after the first token of /proc/stat, which is the
     * all-CPU label. StringTokenizer merges repeated spaces, so no empty tokens appear. Unparsable
     * numbers become 0, and cpu needs at least six slots. When strInfo is empty, cpu is left
     * unchanged.
     */
    public void getCpuStatFromFile(long[] cpu) {
    	String strInfo = getCpuRateInfo();
    	if (strInfo != null) {
        	StringTokenizer st = new StringTokenizer(strInfo," ");
        	String[] strToken = new String[st.countTokens()];
        	int c = 0, j = 0;
        	while(st.hasMoreTokens())
        	{
	        		strToken[c] = st.nextToken();
	        		if (c != 0)
	        		{
		        		try {
		        			cpu[j] = Long.parseLong(strToken[c]);
		        		} catch (NumberFormatException e) {
		        			cpu[j] = 0;
		        		}
	        			j++;
		        		// Stopping at token 6 reads only the first six counters of the line.
		        		if (c == 6)	break;
	        		}
	        		c++;
        	}
    	}
    }
    
    /**
     * Returns five percentages, one per leading counter (user, nice, system, idle, iowait in
     * /proc/stat order), each as its share of the summed tick differences over one second. For
     * example, differences 30, 0, 10, 60, 0 give a total of 100 and values 30.0, 0.0, 10.0, 60.0,
     * 0.0. If no ticks elapsed, total is 0 and every value is NaN.
     */
    public double[] calculateCpu() {
    	long[] prev_cpu = new long[10];
    	long[] cur_cpu = new long[10];
    	long[] calc_cpu = new long[5];
    	double[] value = new double[5];
    	
    	long total = 0;
    	getCpuStatFromFile(prev_cpu);
    	MatrixTime(1000);
    	getCpuStatFromFile(cur_cpu);
    	int k = 0;
    	for (k = 0; k < 5; k++) {
    		calc_cpu[k] = (cur_cpu[k] - prev_cpu[k]);
    		total += calc_cpu[k];
    	}
    	
    	for (k = 0; k < 5; k++) {
    		long calc_val = calc_cpu[k] * 100;
    		value[k] = ((double)calc_val / total);
    	}
    	
    	return value;
    }
    
    /**
     * Blocks by polling the clock in a tight loop until delayTime milliseconds pass, keeping the
     * calling thread busy rather than sleeping.
     */
    public void MatrixTime(int delayTime) {
    	long saveMili = System.currentTimeMillis();
    	long currMili = 0;
    	do {
    		currMili = System.currentTimeMillis();
    	} while ( (currMili - saveMili) < delayTime);
    }

    public String getMemoryInfo() {
    	if (mCMD == null) return null;
    	
    	String strResult = null;
    	
    	String[] arrCmd = {SYSTEM_CAT, PROC_MEMINOF};
    	
		try {
			strResult = mCMD.run(arrCmd, SYSTEM_BIN);
		} catch (IOException ex) {
			ex.printStackTrace();
		}

    	return strResult;
    }

    public String getDiskInfo() {
    	if (mCMD == null) return null;
    	
    	String strResult = null;
    	
    	String[] arrCmd = {SYSTEM_CDF};
    	
		try {
			strResult = mCMD.run(arrCmd, SYSTEM_BIN);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
    	
    	return strResult;
    }
    

    public String getNetcfgInfo() {
    	if (mCMD == null) return null;
    	
    	String strResult = null;
    	
    	String[] arrCmd = {SYSTEM_NET};
    	
		try {
			strResult = mCMD.run(arrCmd, SYSTEM_BIN);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
    	
    	return strResult;
    }
}
