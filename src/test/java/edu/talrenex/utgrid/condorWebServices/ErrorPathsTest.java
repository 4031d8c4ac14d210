package edu.talrenex.utgrid.condorWebServices;

import static edu.talrenex.utgrid.condorWebServices.CondorSession.*;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/** Failures the job commands meet, through 002's SubmitJob. */
public class ErrorPathsTest {

    @Before
    public void setUp() throws Exception {
	CondorSession.setUp(EXE_002);
    }

    @Test(expected = GetFileException.class)
    public void resultOfAFileTheSpoolLacks() throws Exception {
	run(MAIN_002, "result\n99999\n0\n");
    }

    @Test(expected = JobSubmissionException.class)
    public void newJobOfAClusterNeverMade() throws Exception {
	run(MAIN_002, "newJob\n99999\n");
    }

    @Test(expected = JobSubmissionException.class)
    public void submitWithTheExecutableMissing() throws Exception {
	new File(EXE_002).delete();
	run(MAIN_002, "submit\nlost\n");
    }

    @Test
    public void holdOfAJobTheScheddLacksIsReported() throws Exception {
	String out = run(MAIN_002, "hold\n99999\n0\nq\n");
	assertTrue(out.contains("holding..."));
	assertTrue(err.contains("Failed to hold job"));
    }
}
