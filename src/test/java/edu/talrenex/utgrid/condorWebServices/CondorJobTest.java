package edu.talrenex.utgrid.condorWebServices;

import static edu.talrenex.utgrid.condorWebServices.CondorSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import edu.talrenex.utgrid.condorWebServices.condor.CondorJob;

import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.Test;

import standin.CondorStandIn;

/** CondorJob(GSSCredential, String) on a submitted job's handle. */
public class CondorJobTest {

    @Test
    public void handleFillsClusterNameStatusAndQueueDate() throws Exception {
	CondorSession.setUp(PACKAGE_EXE);
	long before = System.currentTimeMillis() / 1000;
	String cluster = submit("eighth");
	CondorJob job = new CondorJob(null, cluster + "cid.jid.eighth");
	assertEquals(cluster, job.getClusterId());
	assertEquals("eighth", job.getJobName());
	assertNotNull(job.getCurrentStatus());
	assertTrue(Long.parseLong(job.getQueueDate()) >= before);
    }

    @Test
    public void handleFindsItsJobWhenTheCollectorListsAnotherScheddLast() throws Exception {
	CondorSession.setUp(PACKAGE_EXE);
	String cluster = submit("ninth");
	SimpleAxisServer other = CondorStandIn.start(0, true);
	try {
	    assertNotNull(new CondorJob(null, cluster + "cid.jid.ninth").getCurrentStatus());
	} finally {
	    // Once its socket is closed, the collector skips this server, so later tests see only the
	    // first schedd.
	    other.getServerSocket().close();
	}
    }
}
