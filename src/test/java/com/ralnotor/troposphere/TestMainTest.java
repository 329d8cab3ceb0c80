/*
 * Runs main of a class named TEST with no arguments and compares its trimmed standard output with
 * 6002.
 */
package com.ralnotor.troposphere;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;

public class TestMainTest {
	@Test
	public void mainStripsNonDigits() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer));
		try {
			// The cast passes the empty array as main's single argument instead of spreading it as
			// the varargs of invoke.
			Class.forName("TEST").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("6002", buffer.toString().trim());
	}
}
