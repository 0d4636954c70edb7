package com.belvolix.hxreaderid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a shell command and keeps what it printed for getOutput().
 */
public class ShellExe {

	private static String sOutput = null;

	/**
	 * Returns the command's exit code; an IOException when the program cannot be started.
	 */
	public static int execCommand(String[] cmd) throws IOException {
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buffer = new byte[1024];
		int size;
		while ((size = in.read(buffer)) > 0) {
			out.write(buffer, 0, size);
		}
		sOutput = out.toString();
		try {
			return process.waitFor();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	public static String getOutput() {
		return sOutput;
	}
}
