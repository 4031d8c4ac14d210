/*
 * Drives the packaged SubmitJob into failures. run rethrows whatever main throws, so the first
 * three tests expect that exception type. The last test expects the session to carry on and report
 * the failure on standard error.
 */
package edu.talrenex.utgrid.condorWebServices;

import static edu.talrenex.utgrid.condorWebServices.CondorSession.*;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/** Failures the job commands meet, through the packaged SubmitJob. */
public class ErrorPathsTest {

    @Before
    public void setUp() throws Exception {
	CondorSession.setUp(PACKAGE_EXE);
    }

    @Test(expected = GetFileException.class)
    public void resultOfAFileTheSpoolLacks() throws Exception {
	run(PACKAGE_MAIN, "result\n99999\n0\n");
    }

    @Test(expected = JobSubmissionException.class)
    public void newJobOfAClusterNeverMade() throws Exception {
	run(PACKAGE_MAIN, "newJob\n99999\n");
    }

    @Test(expected = JobSubmissionException.class)
    public void submitWithTheExecutableMissing() throws Exception {
	// The @Before method writes the script again, so this deletion lasts only for this test.
	new File(PACKAGE_EXE).delete();
	run(PACKAGE_MAIN, "submit\nlost\n");
    }

    @Test
    public void holdOfAJobTheScheddLacksIsReported() throws Exception {
	String out = run(PACKAGE_MAIN, "hold\n99999\n0\nq\n");
	assertTrue(out.contains("holding..."));
	assertTrue(err.contains("Failed to hold job"));
    }
}
