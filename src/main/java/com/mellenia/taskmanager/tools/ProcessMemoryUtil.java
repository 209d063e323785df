/*
 * Reports per-process CPU and memory figures from two sources. initPMUtil runs top once and keeps
 * each nine-field row in PMUList, and it must run before any lookup method. The lookups scan that
 * snapshot by process name or pid, parse the CPU or RSS column, and remove the matched row. A
 * second lookup for the same process in one snapshot therefore falls back to zero. The static
 * methods instead read /proc files directly for a single pid or the whole system and need no
 * snapshot.
 */
package com.mellenia.taskmanager.tools;

import android.content.Context;
import android.util.Log;

import com.mellenia.backup.BackupUtils;
import com.mellenia.backup.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProcessMemoryUtil {
    private static final String TAG = "ProcessMemoryUtil";
    private static final boolean DBG = false;

    /**
     * The value String.indexOf returns when the text is absent.
     */
    private static final int INDEX_FIRST = -1;

    /**
     * Column positions in a whitespace-split top row; a row counts only if it has exactly
     * Length_ProcStat fields.
     */
    private static final int INDEX_PID = 0;
    private static final int INDEX_CPU = 1;
    private static final int INDEX_STAT = 2;
    private static final int INDEX_THR = 3;
    private static final int INDEX_VSS = 4;
    private static final int INDEX_RSS = 5;
    private static final int INDEX_PCY = 6;
    private static final int INDEX_UID = 7;
    private static final int INDEX_NAME = 8;
    private static final int Length_ProcStat = 9;

    private static final int INDEX_CRANK_PID = 0;
    private static final int INDEX_CRANK_VSS = 1;
    private static final int INDEX_CRANK_RSS = 2;
    private static final int INDEX_CRANK_PSS = 3;
    private static final int INDEX_CRANK_USS = 4;
    private static final int INDEX_CRANK_NAME = 5;
    private static final int Length_ProcCrank = 6;

    /**
     * Snapshot rows from the last initPMUtil call; null until then, and it shrinks as lookups
     * remove matched rows.
     */
    private List<String[]> PMUList = null;
    private List<String[]> ListMem = null;

    private Context mContext = null;

    public ProcessMemoryUtil(Context context) {
        mContext = context;
    }

    /**
     * Builds a fresh list each time, so calling it again discards the removals made by earlier
     * lookups.
     */
    public void initPMUtil() {
        PMUList = new ArrayList<String[]>();
        String resultString = getProcessRunningInfo();
        parseProcessRunningInfo(resultString);
    }

    private String getProcessRunningInfo() {
        CMDExecute cmdexe = new CMDExecute();
        String result = null;
        try {
            // -n 1 makes top print a single iteration and exit, so run returns once that output
            // ends.
            String[] args = {"/system/bin/top", "-n", "1"};
            result = cmdexe.run(args, "/system/bin/");
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }

    private String getProcessMemoryInfo() {
        CMDExecute cmdexe = new CMDExecute();
        String result = null;
        try {
            String[] args = {"proc/pid/statm"};
            result = cmdexe.run(args, "/system/bin/");
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        return result;
    }

    /**
     * Splits the output into non-empty lines. Each line without the header word is trimmed, split
     * on runs of spaces, and kept only if it has exactly nine fields. Summary lines, and rows
     * whose process name contains spaces, yield another count and are dropped. Empty input yields
     * no rows.
     */
    private int parseProcessRunningInfo(String infoString) {
        String[] rawStrings = infoString.split("[\n]+");
        String[] strings = null;
        String tempString;
        for (int i = 0; i < rawStrings.length; i++) {
            tempString = rawStrings[i];
            // Skip the header line.
            if (tempString.indexOf("PID") != INDEX_FIRST) {
                continue;
            }
            strings = tempString.trim().split("[ ]+");
            if (strings.length == Length_ProcStat) {
                PMUList.add(strings);
            }
        }
        return PMUList.size();
    }

    private int parseProcessMemoryInfo(String infoString) {
        String[] rawStrings = infoString.split("[\n]+");
        String[] strings = null;
        String tempString;
        for (int i = 0; i < rawStrings.length; i++) {
            tempString = rawStrings[i];
            // Skip the header line.
            if (tempString.indexOf("PID") != INDEX_FIRST) {
                continue;
            }
            strings = tempString.trim().split("[ ]+");
            if (strings.length == Length_ProcCrank) {
                ListMem.add(strings);
            }
        }
        return ListMem.size();
    }

    /**
     * Returns the CPU column of the first row whose name equals procName as an integer, or 0 when
     * no row matches.
     */
    public int getCPUInfoByName(String procName) {
        int cpuRate = 0;
        String tempString = "";
        String[] strings = null;
        String byName = null;
        String cpuString = "";

        Iterator<String[]> iterator = PMUList.iterator();
        while (iterator.hasNext()) {
            strings = iterator.next();
            byName = strings[INDEX_NAME];
            if (byName != null && byName.equals(procName)) {
                cpuString = strings[INDEX_CPU];
                iterator.remove();
                break;
            }
        }

        if (cpuString != null && cpuString.length() > 0) {
            // Non-digits become spaces and the ends are trimmed, e.g. "12%" becomes "12" and
            // parses to 12. A value with two digit groups, such as "1.5%", would leave "1 5" and
            // make valueOf throw NumberFormatException.
            tempString = cpuString.replaceAll("[^0-9]", " ").trim();
        } else {
            tempString = "0";
        }
        cpuRate = Integer.valueOf(tempString);
        return cpuRate;
    }

    /**
     * Returns the RSS column of the first row named procName as a number, e.g. "2048K" gives 2048,
     * or 0 when no row matches; unlike getCPUInfoByName, it parses inside the loop.
     */
    public int getMemInfoByName(String procName) {
        int memKBytes = 0;
        String tempString = "";
        String[] strings = null;
        String byName = null;
        String memString = "";

        Iterator<String[]> iterator = PMUList.iterator();
        while (iterator.hasNext()) {
            strings = iterator.next();
            byName = strings[INDEX_NAME];
            if (byName != null && byName.equals(procName)) {
                memString = strings[INDEX_RSS];
                tempString = memString.replaceAll("[^0-9]", " ").trim();
                memKBytes = Integer.valueOf(tempString);
                iterator.remove();
                break;
            }
        }

        return memKBytes;
    }

    /**
     * Builds a display line from the localized CPU and memory labels. The CPU column is used as
     * printed, e.g. "12%", while the RSS digits go through BackupUtils.getMemorySize. When no row
     * matches, the line reads 0% and 0KB.
     */
    public String getCpuMemInfoByName(String procName) {
        String resultString = "";
        String strCpu = mContext.getString(R.string.app_cpu);
        String strMem = mContext.getString(R.string.app_memory);
        String[] strings = null;
        String byName = null;
        String str1 = "";
        String str2 = "";

        Iterator<String[]> iterator = PMUList.iterator();
        while (iterator.hasNext()) {
            strings = iterator.next();
            byName = strings[INDEX_NAME];
            if (byName != null && byName.equals(procName)) {
                str1 = strings[INDEX_CPU];
                str2 = strings[INDEX_RSS];
                str2 = str2.replaceAll("[^0-9]", " ").trim();
                str2 = BackupUtils.getMemorySize(Integer.valueOf(str2));
                resultString = strCpu + " " + str1 + " " + strMem + " " + str2;
                iterator.remove();
                break;
            }
        }

        if (resultString.equals("")) {
            resultString = strCpu + " 0%" + " " + strMem + " 0KB";
        }
        
        return resultString;
    }

    /**
     * Same as getCPUInfoByName but matches the numeric PID column. Every row visited before the
     * match has its PID parsed, so a non-numeric first field there throws NumberFormatException.
     */
    public int getCPUInfoByPid(int procPid) {
        int cpuRate = 0;
        String tempString = "";
        String[] strings = null;
        int listPid = 0;
        String cpuString = "";

        Iterator<String[]> iterator = PMUList.iterator();
        while (iterator.hasNext()) {
            strings = iterator.next();
            listPid = Integer.parseInt(strings[INDEX_PID]);
            if (listPid == procPid) {
                cpuString = strings[INDEX_CPU];
                iterator.remove();
                break;
            }
        }

        if (cpuString != null && cpuString.length() > 0) {
            tempString = cpuString.replaceAll("[^0-9]", " ").trim();
        } else {
            tempString = "0";
        }
        cpuRate = Integer.valueOf(tempString);
        return cpuRate;
    }

    /**
     * Pid counterpart of getMemInfoByName, returning the RSS digits or 0.
     */
    public int getMemInfoByPid(int procPid) {
        int memKBytes = 0;
        String tempString = "";
        String[] strings = null;
        int listPid = 0;
        String memString = "";

        Iterator<String[]> iterator = PMUList.iterator();
        while (iterator.hasNext()) {
            strings = iterator.next();
            listPid = Integer.parseInt(strings[INDEX_PID]);
            if (listPid == procPid) {
                memString = strings[INDEX_RSS];
                tempString = memString.replaceAll("[^0-9]", " ").trim();
                memKBytes = Integer.valueOf(tempString);
                iterator.remove();
                break;
            }
        }
        
        return memKBytes;
    }

    /**
     * Pid counterpart of getCpuMemInfoByName, with the same 0% and 0KB fallback.
     */
    public String getCpuMemInfoByPid(int procPid) {
        String resultString = "";
        String strCpu = mContext.getString(R.string.app_cpu);
        String strMem = mContext.getString(R.string.app_memory);
        String[] strings = null;
        int listPid = 0;
        String str1 = "";
        String str2 = "";

        Iterator<String[]> iterator = PMUList.iterator();
        while (iterator.hasNext()) {
            strings = iterator.next();
            listPid = Integer.parseInt(strings[INDEX_PID]);
            if (listPid == procPid) {
                str1 = strings[INDEX_CPU];
                str2 = strings[INDEX_RSS];
                str2 = str2.replaceAll("[^0-9]", " ").trim();
                str2 = BackupUtils.getMemorySize(Integer.valueOf(str2));
                resultString = strCpu + " " + str1 + " " + strMem + " " + str2;
                iterator.remove();
                break;
            }
        }

        if (resultString.equals("")) {
            resultString = strCpu + " 0%" + " " + strMem + " 0KB";
        }
        
        return resultString;
    }

    /**
     * Reads VmRSS from /proc/<pid>/status and returns it in bytes, e.g. "VmRSS:    1234 kB" keeps
     * 1234 and returns 1263616. A missing or unreadable file, or one with no VmRSS line, gives 0.
     * Works without initPMUtil.
     */
    public static int getMemSizeByPid(int pid) {
        int memerySize = 0;
        String mPid = String.valueOf(pid);
        String sPath = "/proc/" + mPid + "/status";
        try {
            FileReader fr = new FileReader(sPath);
            BufferedReader buf = new BufferedReader(fr, 8192);
            String sLine = "";
            String result = "";

            while ( (sLine = buf.readLine()) != null) {
                if (sLine.indexOf("VmRSS") >= 0) {
                    sLine = sLine.replaceAll("[^0-9]", " ");
                    result = sLine.trim();
                    memerySize = Integer.valueOf(result) * 1024;
                    break;
                }
            }
            buf.close();
        } catch (IOException e) {
            // Unreadable: report zero.
        }
        return memerySize;
    }

    /**
     * Samples the process and total CPU tick counters twice in immediate succession and returns
     * the process share of the elapsed ticks as a whole percent, capped at 100. For example, 5
     * process ticks out of 200 total give 2. If either counter did not advance between the reads,
     * the result is 0.
     */
    public static long getCpuSizeByPid(int pid) {
        long cpuPercent = 0;
        long startSigleCpu = getSingleCpuTime(pid);
        long startTotalCpu = getTotalCpuTime();
        long endSigleCpu = getSingleCpuTime(pid);
        long endTotalCpu = getTotalCpuTime();
        long xTotalCpu = endTotalCpu - startTotalCpu;
        long xProcCpu = endSigleCpu - startSigleCpu;
        if (xTotalCpu > 0 && xProcCpu > 0) {
            cpuPercent = xProcCpu * 100 / xTotalCpu;
            cpuPercent = cpuPercent < 100 ? cpuPercent : 100;
        }
        return cpuPercent;
    }

    /**
     * Sums the numbers on the first /proc/stat line containing "cpu", which is the all-CPU line,
     * giving the total ticks since boot across all states.
     */
    public static long getTotalCpuTime() {
        long totalCpu = 0;
        String sPath = "/proc/stat";
        try {
            FileReader fr = new FileReader(sPath);
            BufferedReader buf = new BufferedReader(fr, 8192);
            String sLine = "";
            String temp[] = null;
            while ( (sLine = buf.readLine()) != null) {
                if (sLine.indexOf("cpu") >= 0) {
                    temp = sLine.split(" ");
                    // That line has two spaces after its label, so splitting on single spaces
                    // leaves an empty token and summing starts at index 2: "cpu  10 20 30" splits
                    // into cpu, empty, 10, 20, 30 and sums to 60.
                    for(int x = 2; x < temp.length; ++x){
                        totalCpu = totalCpu + Long.valueOf(temp[x]);
                    }
                    break;
                }
            }
            buf.close();
        } catch (IOException e) {
            // Unreadable: report what was summed so far.
        }
        return totalCpu;
    }

    /**
     * Sums fields 13 to 16 of /proc/<pid>/stat, which are the process's user and system ticks plus
     * those of its waited-for children; an unreadable file gives 0.
     */
    public static long getSingleCpuTime(int pid) {
        long progressCpu = 0;
        String mProcsess = String.valueOf(pid);
        String sPath = "/proc/" + mProcsess + "/stat";
        try {
            FileReader fr = new FileReader(sPath);
            BufferedReader buf = new BufferedReader(fr, 8192);
            String sLine = "";
            String temp[] = null;
            if ( (sLine = buf.readLine()) != null) {
                temp = sLine.split(" ");
                for(int x = 13; x < 17; ++x){
                    progressCpu =progressCpu + Long.valueOf(temp[x]);
                }
            }
            buf.close();
        } catch (IOException e) {
            // Unreadable: report what was summed so far.
        }
        return progressCpu;
    }

}
