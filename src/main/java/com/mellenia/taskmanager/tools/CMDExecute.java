/*
 * Runs external commands through ProcessBuilder and returns their combined output as one string;
 * also reads the SIM country and serial values from TelephonyManager.
 */
package com.mellenia.taskmanager.tools;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CMDExecute {
    /**
     * Starts cmd in workdirectory and reads its output to the end in 1024-byte chunks. A null
     * workdirectory returns an empty string without running anything. Any exception is printed and
     * whatever was read so far is returned, so callers get text rather than an IOException. Calls
     * on one instance run one at a time.
     */
    public synchronized String run(String[] cmd, String workdirectory)
            throws IOException{
        String result = "";

        if(workdirectory != null) {
            try {
                // Set up the command and parameter.
                ProcessBuilder builder = new ProcessBuilder(cmd);

                // Set up the working directory.
                builder.directory(new File(workdirectory));
                // Merging stderr into stdout lets one stream drain all output.
                builder.redirectErrorStream(true);

                // Execute the command.
                Process process = builder.start();

                // Consume the "stdout"
                InputStream is = process.getInputStream();
                if (is != null) {
                    byte[] buff = new byte[1024];
                    int nRead = 0;

                    while((nRead = is.read(buff)) > 0) {
                        result += new String(buff, 0, nRead);
                    }
                    is.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

	public String getSIMCountryIso(Context context) {

		//Identify the SIM country.
		String strSIMCountryIso=null;
		
		TelephonyManager telManager=
			(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		strSIMCountryIso = telManager.getSimCountryIso();
		
		return strSIMCountryIso;
	}
	
	public String getSimSerialNumber(Context context) {
		//Get SIM Card identifier.
		String strSIMSerialNum = null;
		
		TelephonyManager telManager=
		(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		strSIMSerialNum = telManager.getSimSerialNumber();
		
		return strSIMSerialNum;
	}
	
}
