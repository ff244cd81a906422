/*
 * Reports whether the device looks rooted. It first runs "which su" and checks the output for a
 * bin or xbin su path. If that fails or finds nothing, it checks whether su exists under
 * /system/bin or /system/xbin.
 */
package cn.belvovan.ps;

import cn.wap3.base.util.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class IsRoot {
	public static boolean isRoot() {
		boolean rooted;

		try {
			// execCMD wraps I/O and interrupt failures in RuntimeException, which the catch below
			// turns into a not-rooted result before the file check.
			String result = execCMD("which su");
			if (result != null && (result.contains("/bin/su") || result.contains("/xbin/su"))) {
				rooted = true;
			} else {
				rooted = false;
			}
		} catch (Exception e) {
			LogUtils.d("command", "" + e.toString());
			rooted = false;
		}
		// fall back to looking for the su binary directly
		if (!rooted) {
			rooted = new File("/system/bin/su").exists()
					|| new File("/system/xbin/su").exists();
		}
		return rooted;
	}
	
	/**
	 * Runs the command and collects its standard output in 4096-character chunks until the stream
	 * ends. It then waits for the process to exit and returns the text; standard error is never
	 * read.
	 */
	private static String execCMD(String command) {
		try {
			Process p = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			char[] buffer = new char[4096];
			StringBuffer output = new StringBuffer();
			while (true) {
				int read = reader.read(buffer);
				if (read <= 0) {
					reader.close();
					p.waitFor();
					return output.toString();
				}
				output.append(buffer, 0, read);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
