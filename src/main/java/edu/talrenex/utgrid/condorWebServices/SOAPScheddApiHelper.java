/*
 * Runs job commands against a schedd, each inside its own transaction opened by begin and passed
 * to every schedd call of that command. Submission chains newCluster, newJob, createJobTemplate,
 * one sendFile per file and submit, and commits only after all of them report SUCCESS. check and
 * id abort the transaction and throw on a failed status, while the hold, release and remove
 * commands go through report, which commits or aborts and only prints the failure. getFileHelper
 * reads a spool file in fixed-size blocks before committing.
 */
package edu.talrenex.utgrid.condorWebServices;

import edu.talrenex.utgrid.condorWebServices.condor.Base64DataAndStatus;
import edu.talrenex.utgrid.condorWebServices.condor.ClassAdStructAndStatus;
import edu.talrenex.utgrid.condorWebServices.condor.ClassAdStructAttr;
import edu.talrenex.utgrid.condorWebServices.condor.CondorJob;
import edu.talrenex.utgrid.condorWebServices.condor.CondorScheddPortType;
import edu.talrenex.utgrid.condorWebServices.condor.IntAndStatus;
import edu.talrenex.utgrid.condorWebServices.condor.Status;
import edu.talrenex.utgrid.condorWebServices.condor.StatusCode;
import edu.talrenex.utgrid.condorWebServices.condor.Transaction;
import edu.talrenex.utgrid.condorWebServices.condor.UniverseType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job commands against a schedd. Each runs its schedd calls inside one transaction, committed when
 * every call succeeded and aborted on a failure.
 */
public class SOAPScheddApiHelper {

    /** seconds a transaction may stay open */
    private static final int TRANSACTION_DURATION = 60;

    /** bytes asked for by each getFile call */
    private static final int BLOCK_SIZE = 4096;


    /**
     * Submits an unnamed job, as the form with a job name does.
     */
    public static CondorJob submitJobHelper(CondorScheddPortType schedd, String sendingMachine,
					    int bufferSize, int bufferBlockSize, String owner,
					    UniverseType universe, String cmd, String args,
					    String requirements, String inputFile, String[] files)
	throws JobSubmissionException, RemoteException {
	// The empty jobName makes the handle end in the marker, for example "12cid.jid.".
	return submitJobHelper(schedd, sendingMachine, bufferSize, bufferBlockSize, owner, "",
			       universe, cmd, args, requirements, inputFile, files);
    }

    /**
     * Makes a cluster and a job in it, sends each of files from this machine to the job's spool
     * and submits the job with its output in the executable's name plus ".out". The files are read
     * here and sent whole, so sendingMachine, bufferSize and bufferBlockSize are not used.
     */
    public static CondorJob submitJobHelper(CondorScheddPortType schedd, String sendingMachine,
					    int bufferSize, int bufferBlockSize, String owner,
					    String jobName, UniverseType universe, String cmd,
					    String args, String requirements, String inputFile,
					    String[] files)
	throws JobSubmissionException, RemoteException {

	// The cluster must exist before newJob can use its id, and id aborts the transaction if either
	// call fails.
	Transaction transaction = begin(schedd);
	int clusterId = id(schedd, transaction, schedd.newCluster(transaction));
	int jobId = id(schedd, transaction, schedd.newJob(transaction, clusterId));

	ClassAdStructAndStatus template =
	    schedd.createJobTemplate(clusterId, jobId, owner, universe, cmd, args, requirements);
	check(schedd, transaction, template.getStatus());
	// The template ad is copied into an ArrayList because the list from Arrays.asList is
	// fixed-size and the add calls below would throw.
	List<ClassAdStructAttr> jobAd = new ArrayList<ClassAdStructAttr>(Arrays.asList(template.getClassAd()));
	// For example, cmd "/x/sh_loop" gives the output name "/x/sh_loop.out".
	jobAd.add(new ClassAdStructAttr("Out", cmd + ".out"));
	if (inputFile != null) {
	    jobAd.add(new ClassAdStructAttr("In", inputFile));
	}

	for (int i = 0; i < files.length; i++) {
	    byte[] data;
	    try {
		// Each file is read whole into memory and sent in one piece.
		data = Files.readAllBytes(new File(files[i]).toPath());
	    } catch (IOException e) {
		// The transaction is aborted before throwing so that a file that cannot be read leaves no
		// transaction open on the schedd.
		schedd.abortTransaction(transaction);
		throw new JobSubmissionException("cannot read " + files[i] + ": " + e);
	    }
	    // The file is sent under its base name at offset 0, so "/a/b/sh_loop" arrives in the spool
	    // as "sh_loop".
	    check(schedd, transaction,
		  schedd.sendFile(transaction, clusterId, jobId, new File(files[i]).getName(), 0, data));
	}

	// Submit comes after every file has been sent, and the commit only runs once submit reports
	// SUCCESS.
	check(schedd, transaction,
	      schedd.submit(transaction, clusterId, jobId, jobAd.toArray(new ClassAdStructAttr[0])));
	schedd.commitTransaction(transaction);

	CondorJob condorJob = new CondorJob();
	condorJob.setClusterId(String.valueOf(clusterId));
	condorJob.setJobId(String.valueOf(jobId));
	condorJob.setJobName(jobName);
	// The handle holds the cluster id and the job name but not the job id; cluster 42 with name
	// "run" gives "42cid.jid.run", and the cluster id is the text before "cid.jid".
	condorJob.setJobHandle(clusterId + "cid.jid." + jobName);
	return condorJob;
    }

    /**
     * Reads the job's spool file name; prints it when localName is null, else writes it there.
     */
    public static void getFileHelper(CondorScheddPortType schedd, String name, String localName,
				     int clusterId, int jobId) throws GetFileException, IOException {
	Transaction transaction = begin(schedd);
	ByteArrayOutputStream contents = new ByteArrayOutputStream();
	byte[] block;
	// Each request starts at the number of bytes already received and ends the loop on a block
	// shorter than BLOCK_SIZE. A 10000-byte file comes as 4096, 4096 and 1808 bytes; an 8192-byte
	// file needs a third request that returns 0 bytes.
	do {
	    Base64DataAndStatus data =
		schedd.getFile(transaction, clusterId, jobId, name, contents.size(), BLOCK_SIZE);
	    if (!data.getStatus().getCode().equals(StatusCode.SUCCESS)) {
		schedd.abortTransaction(transaction);
		throw new GetFileException("Failed to get " + name + ": " + data.getStatus().getMessage());
	    }
	    block = data.getData();
	    contents.write(block);
	} while (block.length == BLOCK_SIZE);
	schedd.commitTransaction(transaction);

	if (localName == null) {
	    // The bytes are decoded with the platform's default charset.
	    System.out.print(contents.toString());
	} else {
	    // Any existing file at localName is overwritten.
	    FileOutputStream out = new FileOutputStream(localName);
	    contents.writeTo(out);
	    out.close();
	}
    }

    /**
     * A failed hold is only printed by report and does not throw, so the caller's "holding..."
     * message prints either way.
     */
    public static void holdJobHelper(CondorScheddPortType schedd, int clusterId, int jobId)
	throws RemoteException {
	Transaction transaction = begin(schedd);
	report(schedd, transaction, "hold job",
	       schedd.holdJob(transaction, clusterId, jobId, "held by user", false, false, false));
    }

    public static void releaseJobHelper(CondorScheddPortType schedd, int clusterId, int jobId)
	throws RemoteException {
	Transaction transaction = begin(schedd);
	report(schedd, transaction, "release job",
	       schedd.releaseJob(transaction, clusterId, jobId, "released by user", false, false));
    }

    public static void removeJobHelper(CondorScheddPortType schedd, int clusterId, int jobId)
	throws RemoteException {
	Transaction transaction = begin(schedd);
	report(schedd, transaction, "remove job",
	       schedd.removeJob(transaction, clusterId, jobId, "removed by user", false));
    }

    public static void removeClusterHelper(CondorScheddPortType schedd, int clusterId)
	throws RemoteException {
	Transaction transaction = begin(schedd);
	report(schedd, transaction, "remove cluster",
	       schedd.removeCluster(transaction, clusterId, "removed by user"));
    }

    /**
     * The cluster is committed on its own, so its id stays valid for a later newJobHelper call.
     */
    public static int newClusterHelper(CondorScheddPortType schedd)
	throws JobSubmissionException, RemoteException {
	Transaction transaction = begin(schedd);
	int clusterId = id(schedd, transaction, schedd.newCluster(transaction));
	schedd.commitTransaction(transaction);
	return clusterId;
    }

    /**
     * A clusterId that the schedd rejects makes id abort and throw JobSubmissionException.
     */
    public static int newJobHelper(CondorScheddPortType schedd, int clusterId)
	throws JobSubmissionException, RemoteException {
	Transaction transaction = begin(schedd);
	int jobId = id(schedd, transaction, schedd.newJob(transaction, clusterId));
	schedd.commitTransaction(transaction);
	return jobId;
    }


    private static Transaction begin(CondorScheddPortType schedd) throws RemoteException {
	// The transaction may stay open for TRANSACTION_DURATION seconds, and every later call of the
	// command must pass it back.
	return schedd.beginTransaction(TRANSACTION_DURATION).getTransaction();
    }

    /** aborts the transaction and throws when status is not SUCCESS */
    private static void check(CondorScheddPortType schedd, Transaction transaction, Status status)
	throws JobSubmissionException, RemoteException {
	// Aborting first means that a thrown JobSubmissionException leaves no transaction open.
	if (!status.getCode().equals(StatusCode.SUCCESS)) {
	    schedd.abortTransaction(transaction);
	    throw new JobSubmissionException(status.getCode() + ": " + status.getMessage());
	}
    }

    /** the id a newCluster or newJob call answered, checked as check does */
    private static int id(CondorScheddPortType schedd, Transaction transaction, IntAndStatus answer)
	throws JobSubmissionException, RemoteException {
	check(schedd, transaction, answer.getStatus());
	// The integer is read only after its status has passed check.
	return answer.getInteger();
    }

    /** commits on SUCCESS, else aborts and reports the failure on standard error */
    private static void report(CondorScheddPortType schedd, Transaction transaction, String what,
			       Status status) throws RemoteException {
	if (status.getCode().equals(StatusCode.SUCCESS)) {
	    schedd.commitTransaction(transaction);
	} else {
	    schedd.abortTransaction(transaction);
	    System.err.println("Failed to " + what + ": " + status.getMessage());
	}
    }
}
