/*
 * Runs sh, which prints x and exits with 3; execCommand must return the exit code, and getOutput
 * must keep stdout with its newline.
 */
package com.belvolix.hxreaderid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShellExeTest {
	@Test
	public void keepsExitCodeAndOutput() throws Exception {
		assertEquals(3, ShellExe.execCommand(new String[] {"sh", "-c", "echo x; exit 3"}));
		assertEquals("x\n", ShellExe.getOutput());
	}
}
