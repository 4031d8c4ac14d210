package edu.talrenex.utgrid.condorWebServices;

import static edu.talrenex.utgrid.condorWebServices.CondorSession.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The packaged SubmitJob, one session a command. */
public class SubmitJobTest {

    @Before
    public void setUp() throws Exception {
	// This rewrites the job script, which a test elsewhere deletes.
	CondorSession.setUp(PACKAGE_EXE);
    }

    /** the status line of cluster's job */
    private static String line(String status, String cluster) {
	// Builds the status line the program prints for proc 0, in the same format the status command
	// uses.
	return "Cmd=" + PACKAGE_EXE + "   Args=29   Status=" + status + "   Universe=VANILLA   Cluster=" + cluster + "   proc=0";
    }

    @Test
    public void startUpFindsTheSchedd() throws Exception {
	// Answering q at once ends the session right after the schedd lookup.
	String out = run(PACKAGE_MAIN, "q\n");
	assertTrue(out.startsWith("query collector for the schedd address, please be patient ..."));
	assertTrue(out.contains("ScheddLocation=<" + System.getenv("CONDOR_COLLECTOR") + ">"));
    }

    @Test
    public void submitPrintsNameHandleClusterAndJobId() throws Exception {
	// submit fails through find unless the full submit line appears.
	submit("first");
    }

    @Test
    public void jobStatusReadsTheAdOfTheHandlesCluster() throws Exception {
	String cluster = submit("second");
	// jobStatus takes a whole handle rather than separate cluster and job ids.
	String out = run(PACKAGE_MAIN, "jobStatus\n" + cluster + "cid.jid.second\nq\n");
	assertTrue(out.contains("CondorJob::ClassAdName=ClusterId  Value=" + cluster + "\n"));
	assertTrue(out.contains("CondorJob::remoteId=" + cluster + "cid.jid.second.VANILLA"));
    }

    @Test
    public void statusListsTheJob() throws Exception {
	String cluster = submit("third");
	// The status word is left open, since the job may still be running or have finished. find
	// needs a group, so the line is wrapped in one.
	find("(" + line("\\w+", cluster) + ")", run(PACKAGE_MAIN, "status\nq\n"));
    }

    @Test
    public void resultPrintsTheOutputOfTheEndedJob() throws Exception {
	String cluster = submit("fourth");
	// The job's output file is complete only after its process exits.
	awaitEnd(cluster + "cid.jid.fourth");
	String out = run(PACKAGE_MAIN, "result\n" + cluster + "\n0\nq\n");
	assertTrue(out.contains("Enter the Job ID => sh_loop 29\n"));
    }

    @Test
    public void holdThenRelease() throws Exception {
	String cluster = submit("fifth");
	String out = run(PACKAGE_MAIN, "hold\n" + cluster + "\n0\nstatus\nrelease\n" + cluster + "\n0\nstatus\nq\n");
	int held = out.indexOf(line("Held", cluster));
	assertTrue(out.indexOf("holding...") >= 0 && held > out.indexOf("holding..."));
	// Release sets JobStatus back to 1, which is printed as Idle. It is searched for after the
	// Held line.
	assertTrue(out.indexOf(line("Idle", cluster), held) > out.indexOf("releasing..."));
    }

    @Test
    public void removeJob() throws Exception {
	String cluster = submit("sixth");
	String out = run(PACKAGE_MAIN, "removeJob\n" + cluster + "\n0\nstatus\nq\n");
	assertTrue(out.contains("removing job: 0"));
	// removeJob sets JobStatus 3, printed as Removed.
	assertTrue(out.contains(line("Removed", cluster)));
    }

    @Test
    public void removeCluster() throws Exception {
	String cluster = submit("seventh");
	// removeCluster marks every proc of the cluster as Removed.
	String out = run(PACKAGE_MAIN, "removeCluster\n" + cluster + "\nstatus\nq\n");
	assertTrue(out.contains("removing cluster: " + cluster));
	assertTrue(out.contains(line("Removed", cluster)));
    }

    @Test
    public void newClusterThenNewJob() throws Exception {
	String cluster = find("Created Cluster: (\\d+)", run(PACKAGE_MAIN, "newCluster\nq\n"));
	String out = run(PACKAGE_MAIN, "newJob\n" + cluster + "\nnewJob\n" + cluster + "\nq\n");
	// A new cluster starts at proc 0, so two newJob calls get 0 and then 1.
	assertTrue(out.contains("Created Job: 0\n") && out.contains("Created Job: 1\n"));
    }

    @Test
    public void unknownWordIsReportedAndALineWithQEnds() throws Exception {
	// The program ends the session on "quit", so "submit" is never read and its name prompt never
	// appears.
	String out = run(PACKAGE_MAIN, "foo\nquit\nsubmit\n");
	assertTrue(out.contains("Unknown option ..?"));
	assertFalse(out.contains("Enter the Job Name"));
    }
}
