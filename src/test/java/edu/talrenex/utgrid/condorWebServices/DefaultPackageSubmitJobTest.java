/*
 * Runs the default-package SubmitJob in two sessions. The first submits a job; after that job
 * completes, the second session drives every command. The second session's output must hold each
 * expected piece, in the order listed.
 */
package edu.talrenex.utgrid.condorWebServices;

import static edu.talrenex.utgrid.condorWebServices.CondorSession.*;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The default-package SubmitJob over its own loop. */
public class DefaultPackageSubmitJobTest {

    @Test
    public void sessionRunsEachCommand() throws Exception {
	CondorSession.setUp(DEFAULT_PACKAGE_EXE);
	String cluster = find("Job submitted::cluster=(\\d+)  jobId=0", run(DEFAULT_PACKAGE_MAIN, "submit\nq\n"));
	// The default program prints no job name, so the handle ends in "cid.jid." with nothing after
	// it. awaitEnd polls up to 100 times, 100 ms apart.
	awaitEnd(cluster + "cid.jid.");
	// These are the answers to the cluster and job id prompts; the submitted job is always proc 0
	// of its new cluster.
	String ids = cluster + "\n0\n";
	String out = run(DEFAULT_PACKAGE_MAIN, "status\nresult\n" + ids + "hold\n" + ids + "status\nrelease\n" + ids
			 + "removeJob\n" + ids + "status\nnewCluster\nnewJob\n" + cluster + "\nq\n");
	String line = "Cmd=" + DEFAULT_PACKAGE_EXE + "   Args=29   Status=%s   Universe=VANILLA   Cluster=" + cluster + "   proc=0";
	String[] steps = {"Enter submit, status, result, hold, release, newCluster,", String.format(line, "Completed"),
			  "sh_loop 29\n", "holding...", String.format(line, "Held"), "releasing...", "removing job: 0",
			  String.format(line, "Removed"), "Created Cluster: ", "Created Job: 1\n"};
	int at = 0;
	for (String step : steps) {
	    // Each search starts where the last match was found, so a step printed out of order gives
	    // -1.
	    at = out.indexOf(step, at);
	    assertTrue(step + " in order in " + out, at >= 0);
	}
    }
}
