package com.welvevia.buildtools;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Runs the tool as a user does: a child java process of Version.main, working in the calling project's folder.
 * Leading -D arguments are passed to the JVM.
 */
class Run {

	final String output;
	final int exitCode;

	Run(File callingProject, String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		int i = 0;
		// Only leading -D arguments go to the JVM; a -D after the first plain argument reaches
		// Version.main as an ordinary argument.
		while (i < args.length && args[i].startsWith("-D")) {
			command.add(args[i++]);
		}
		command.add(Version.class.getName());
		for (; i < args.length; i++) {
			command.add(args[i]);
		}
		Process process = new ProcessBuilder(command).directory(callingProject).redirectErrorStream(true).start();
		// Reads all output before waitFor, so the child cannot block on a full pipe.
		output = IOUtils.toString(process.getInputStream(), Charset.defaultCharset());
		exitCode = process.waitFor();
	}
}
