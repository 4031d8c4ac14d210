package edu.talrenex.utgrid.condorWebServices;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.talrenex.utgrid.condorWebServices.condor.CondorJob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.CondorStandIn;

/**
 * Test support: the stand-in, started once in this JVM on the port that CONDOR_COLLECTOR names,
 * the executable a program submits, and program sessions run on scripted standard input.
 */
public class CondorSession {

    public static final String DEFAULT_PACKAGE_MAIN = "SubmitJob";
    public static final String PACKAGE_MAIN = "edu.talrenex.utgrid.condorWebServices.SubmitJob";
    public static final String DEFAULT_PACKAGE_EXE = "/home/utexas/staff/someuser/mycondor/web/sh_loop";
    public static final String PACKAGE_EXE = "/home/example/staff/jdoe/mycondor/web/sh_loop";

    /** standard error of the last session */
    public static String err;

    private static boolean started = false;

    /** starts the stand-in once and writes at exe a script that prints its argument */
    public static void setUp(String exe) throws Exception {
	if (!started) {
	    String collector = System.getenv("CONDOR_COLLECTOR");
	    CondorStandIn.start(Integer.parseInt(collector.substring(collector.indexOf(':') + 1)), true);
	    started = true;
	}
	File file = new File(exe);
	file.getParentFile().mkdirs();
	Files.write(file.toPath(), "#!/bin/sh\necho \"sh_loop $1\"\n".getBytes());
	file.setExecutable(true);
    }

    /** runs the main of className with input as standard input and returns standard output */
    public static String run(String className, String input) throws Exception {
	InputStream in = System.in;
	PrintStream out = System.out;
	PrintStream error = System.err;
	ByteArrayOutputStream stdout = new ByteArrayOutputStream();
	ByteArrayOutputStream stderr = new ByteArrayOutputStream();
	System.setIn(new ByteArrayInputStream(input.getBytes()));
	System.setOut(new PrintStream(stdout, true));
	System.setErr(new PrintStream(stderr, true));
	try {
	    Class.forName(className).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
	} catch (InvocationTargetException e) {
	    throw (Exception) e.getCause();
	} finally {
	    System.setIn(in);
	    System.setOut(out);
	    System.setErr(error);
	    err = stderr.toString();
	}
	return stdout.toString();
    }

    /** the first group of pattern's first match in text */
    public static String find(String pattern, String text) {
	Matcher matcher = Pattern.compile(pattern).matcher(text);
	assertTrue(pattern + " in " + text, matcher.find());
	return matcher.group(1);
    }

    /** submits a job named name through the packaged SubmitJob and returns its cluster id */
    public static String submit(String name) throws Exception {
	return find("Job submitted::jobName=" + name + " jobHandle=(\\d+)cid\\.jid\\." + name
		    + " cluster=\\1 jobId=0", run(PACKAGE_MAIN, "submit\n" + name + "\nq\n"));
    }

    /** waits until the job of handle has ended, as CondorJob reads it */
    public static void awaitEnd(String handle) throws Exception {
	for (int i = 0; i < 100; i++) {
	    if ("Completed".equals(new CondorJob(null, handle).getCurrentStatus())) {
		return;
	    }
	    Thread.sleep(100);
	}
	fail(handle + " did not end");
    }
}
