package edu.talrenex.utgrid.condorWebServices;

import static edu.talrenex.utgrid.condorWebServices.CondorSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import edu.talrenex.utgrid.condorWebServices.condor.CondorJob;

import org.junit.Test;

/** CondorJob(GSSCredential, String) on a submitted job's handle. */
public class CondorJobTest {

    @Test
    public void handleFillsClusterNameStatusAndQueueDate() throws Exception {
	CondorSession.setUp(EXE_002);
	long before = System.currentTimeMillis() / 1000;
	String cluster = submit("eighth");
	CondorJob job = new CondorJob(null, cluster + "cid.jid.eighth");
	assertEquals(cluster, job.getClusterId());
	assertEquals("eighth", job.getJobName());
	assertNotNull(job.getCurrentStatus());
	assertTrue(Long.parseLong(job.getQueueDate()) >= before);
    }
}
