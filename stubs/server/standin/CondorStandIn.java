/*
 * Stand-in for a Condor pool, not Condor: a plain collector and schedd on one port of this machine,
 * served by Axis 1.4's SimpleAxisServer with stubs/condor.wsdd, answering the calls this client
 * makes from what it was sent. Jobs run at once on this machine, each in its own spool folder
 * under a temporary folder. Constraints are only the single comparison the client sends,
 * Attr==value or Attr=?=value, with a quoted string or a bare literal such as TRUE.
 * Each start is one more schedd of the pool, which every collector here lists until its port closes.
 * Axis reads this class's bytecode for parameter names: release 8, and no lambdas here.
 */
package standin;

import edu.talrenex.utgrid.condorWebServices.condor.Base64DataAndStatus;
import edu.talrenex.utgrid.condorWebServices.condor.ClassAdStructAndStatus;
import edu.talrenex.utgrid.condorWebServices.condor.ClassAdStructArrayAndStatus;
import edu.talrenex.utgrid.condorWebServices.condor.ClassAdStructAttr;
import edu.talrenex.utgrid.condorWebServices.condor.CondorCollectorPortType;
import edu.talrenex.utgrid.condorWebServices.condor.CondorScheddPortType;
import edu.talrenex.utgrid.condorWebServices.condor.IntAndStatus;
import edu.talrenex.utgrid.condorWebServices.condor.Status;
import edu.talrenex.utgrid.condorWebServices.condor.StatusCode;
import edu.talrenex.utgrid.condorWebServices.condor.Transaction;
import edu.talrenex.utgrid.condorWebServices.condor.TransactionAndStatus;
import edu.talrenex.utgrid.condorWebServices.condor.UniverseType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.axis.configuration.FileProvider;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.http.SimpleAxisServer;

public class CondorStandIn implements CondorCollectorPortType, CondorScheddPortType {

    private static final Status OK = new Status(StatusCode.SUCCESS, null);

    /** the servers started in this JVM; the collector lists those still open as its pool's schedds */
    private static final List<SimpleAxisServer> servers = new CopyOnWriteArrayList<SimpleAxisServer>();

    private final File spoolRoot;
    private int lastTransaction = 0;
    private int lastCluster = 0;
    /** next proc id of each cluster made */
    private final Map<Integer, Integer> nextProc = new HashMap<Integer, Integer>();
    /** queued job ads by "cluster.proc" */
    private final Map<String, Map<String, String>> jobs = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, Process> running = new HashMap<String, Process>();

    public CondorStandIn() throws IOException {
	spoolRoot = Files.createTempDirectory("condor-spool").toFile();
    }

    /**
     * serves collector and schedd on port, 0 for any free one; with daemon true only daemon threads
     * are left. Each server has its own engine, so its own schedd.
     */
    public static SimpleAxisServer start(int port, boolean daemon) throws Exception {
	final AxisServer engine = new AxisServer(new FileProvider(new FileInputStream("stubs/condor.wsdd")));
	SimpleAxisServer server = new SimpleAxisServer() {
	    public AxisServer getAxisServer() {
		return engine;
	    }
	};
	server.setServerSocket(new ServerSocket(port));
	server.start(daemon);
	servers.add(server);
	return server;
    }

    public static void main(String[] args) throws Exception {
	start(args.length > 0 ? Integer.parseInt(args[0]) : 9618, false);
	System.out.println("Condor stand-in serving on port " + servers.get(0).getServerSocket().getLocalPort());
    }

    // collector

    public ClassAdStructAttr[][] queryScheddAds(String constraint) {
	List<ClassAdStructAttr[]> ads = new ArrayList<ClassAdStructAttr[]>();
	for (SimpleAxisServer server : servers) {
	    ServerSocket socket = server.getServerSocket();
	    if (socket.isClosed()) {
		continue;
	    }
	    Map<String, String> ad = new LinkedHashMap<String, String>();
	    ad.put("Name", "standin" + socket.getLocalPort() + "@127.0.0.1");
	    ad.put("MyType", "Scheduler");
	    ad.put("ScheddIpAddr", "<127.0.0.1:" + socket.getLocalPort() + ">");
	    ad.put("HasSOAPInterface", "TRUE");
	    if (matches(ad, constraint)) {
		ads.add(classAd(ad));
	    }
	}
	return ads.toArray(new ClassAdStructAttr[0][]);
    }

    // schedd

    public synchronized TransactionAndStatus beginTransaction(int duration) {
	return new TransactionAndStatus(OK, new Transaction(++lastTransaction));
    }

    public Status commitTransaction(Transaction transaction) {
	return OK;
    }

    public Status abortTransaction(Transaction transaction) {
	return OK;
    }

    public synchronized IntAndStatus newCluster(Transaction transaction) {
	nextProc.put(++lastCluster, 0);
	return new IntAndStatus(OK, lastCluster);
    }

    public synchronized IntAndStatus newJob(Transaction transaction, int clusterId) {
	Integer proc = nextProc.get(clusterId);
	if (proc == null) {
	    return new IntAndStatus(new Status(StatusCode.UNKNOWNCLUSTER, "no cluster " + clusterId), -1);
	}
	nextProc.put(clusterId, proc + 1);
	return new IntAndStatus(OK, proc);
    }

    public ClassAdStructAndStatus createJobTemplate(int clusterId, int jobId, String owner,
						    UniverseType type, String cmd, String args,
						    String requirements) {
	Map<String, String> ad = new LinkedHashMap<String, String>();
	ad.put("ClusterId", String.valueOf(clusterId));
	ad.put("ProcId", String.valueOf(jobId));
	ad.put("Owner", owner);
	// VANILLA, the one universe the WSDL holds, is universe 5
	ad.put("JobUniverse", "5");
	ad.put("Cmd", cmd);
	ad.put("Args", args);
	ad.put("Requirements", requirements);
	ad.put("JobStatus", "1");
	ad.put("QDate", String.valueOf(now()));
	return new ClassAdStructAndStatus(OK, classAd(ad));
    }

    public Status sendFile(Transaction transaction, int clusterId, int jobId, String name, int offset,
			   byte[] data) throws RemoteException {
	try {
	    RandomAccessFile file = new RandomAccessFile(spoolFile(clusterId, jobId, name), "rw");
	    file.seek(offset);
	    file.write(data);
	    file.close();
	} catch (IOException e) {
	    throw new RemoteException("sendFile " + name, e);
	}
	return OK;
    }

    /** queues the ad and runs the spooled Cmd with Args, its output in the spool file Out */
    public synchronized Status submit(Transaction transaction, int clusterId, int jobId,
				      ClassAdStructAttr[] jobAd) throws RemoteException {
	final Map<String, String> ad = new LinkedHashMap<String, String>();
	for (int i = 0; i < jobAd.length; i++) {
	    ad.put(jobAd[i].getName(), jobAd[i].getValue());
	}
	File exe = spoolFile(clusterId, jobId, ad.get("Cmd"));
	exe.setExecutable(true);
	List<String> command = new ArrayList<String>();
	command.add(exe.getPath());
	String args = ad.get("Args") == null ? "" : ad.get("Args").trim();
	if (args.length() > 0) {
	    command.addAll(Arrays.asList(args.split("\\s+")));
	}
	final String key = clusterId + "." + jobId;
	final Process process;
	try {
	    process = new ProcessBuilder(command).directory(exe.getParentFile())
		.redirectOutput(spoolFile(clusterId, jobId, ad.get("Out"))).start();
	} catch (IOException e) {
	    throw new RemoteException("submit " + key, e);
	}
	final long started = now();
	ad.put("JobStatus", "2");
	ad.put("JobStartDate", String.valueOf(started));
	jobs.put(key, ad);
	running.put(key, process);
	new Thread() {
	    public void run() {
		try {
		    int exitCode = process.waitFor();
		    finished(key, ad, exitCode, now() - started);
		} catch (InterruptedException e) {
		    // the stand-in is ending
		}
	    }
	}.start();
	return OK;
    }

    private synchronized void finished(String key, Map<String, String> ad, int exitCode, long seconds) {
	running.remove(key);
	// a job held or removed while it ran keeps that status
	if ("2".equals(ad.get("JobStatus"))) {
	    ad.put("JobStatus", "4");
	    ad.put("ExitCode", String.valueOf(exitCode));
	    ad.put("RemoteWallClockTime", String.valueOf(seconds));
	}
    }

    public synchronized ClassAdStructArrayAndStatus getJobAds(Transaction transaction, String constraint) {
	List<ClassAdStructAttr[]> ads = new ArrayList<ClassAdStructAttr[]>();
	for (Map<String, String> ad : jobs.values()) {
	    if (matches(ad, constraint)) {
		ads.add(classAd(ad));
	    }
	}
	return new ClassAdStructArrayAndStatus(OK, ads.toArray(new ClassAdStructAttr[0][]));
    }

    public synchronized ClassAdStructAndStatus getJobAd(Transaction transaction, int clusterId, int jobId) {
	Map<String, String> ad = jobs.get(clusterId + "." + jobId);
	if (ad == null) {
	    return new ClassAdStructAndStatus(unknownJob(clusterId, jobId), null);
	}
	return new ClassAdStructAndStatus(OK, classAd(ad));
    }

    public Base64DataAndStatus getFile(Transaction transaction, int clusterId, int jobId, String name,
				       int offset, int length) throws RemoteException {
	File spooled = spoolFile(clusterId, jobId, name);
	if (!spooled.isFile()) {
	    return new Base64DataAndStatus(new Status(StatusCode.UNKNOWNFILE, "no file " + spooled.getName()), null);
	}
	try {
	    RandomAccessFile file = new RandomAccessFile(spooled, "r");
	    byte[] data = new byte[(int) Math.max(0, Math.min(length, file.length() - offset))];
	    file.seek(offset);
	    file.readFully(data);
	    file.close();
	    return new Base64DataAndStatus(OK, data);
	} catch (IOException e) {
	    throw new RemoteException("getFile " + name, e);
	}
    }

    public Status holdJob(Transaction transaction, int clusterId, int jobId, String reason,
			  boolean emailUser, boolean emailAdmin, boolean systemHold) {
	return setJobStatus(clusterId, jobId, "5");
    }

    public Status releaseJob(Transaction transaction, int clusterId, int jobId, String reason,
			     boolean emailUser, boolean emailAdmin) {
	return setJobStatus(clusterId, jobId, "1");
    }

    public Status removeJob(Transaction transaction, int clusterId, int jobId, String reason,
			    boolean forceRemoval) {
	return setJobStatus(clusterId, jobId, "3");
    }

    public synchronized Status removeCluster(Transaction transaction, int clusterId, String reason) {
	if (!nextProc.containsKey(clusterId)) {
	    return new Status(StatusCode.UNKNOWNCLUSTER, "no cluster " + clusterId);
	}
	for (int proc = 0; proc < nextProc.get(clusterId); proc++) {
	    setJobStatus(clusterId, proc, "3");
	}
	return OK;
    }

    /** sets JobStatus; any status but 1 (Idle) stops the job's process */
    private synchronized Status setJobStatus(int clusterId, int jobId, String jobStatus) {
	String key = clusterId + "." + jobId;
	if (!jobs.containsKey(key)) {
	    return unknownJob(clusterId, jobId);
	}
	jobs.get(key).put("JobStatus", jobStatus);
	if (!jobStatus.equals("1") && running.containsKey(key)) {
	    running.remove(key).destroy();
	}
	return OK;
    }

    /** the file with name's base name in the job's spool folder, which is made when missing */
    private File spoolFile(int clusterId, int jobId, String name) {
	File spool = new File(spoolRoot, clusterId + "." + jobId);
	spool.mkdirs();
	return new File(spool, new File(name).getName());
    }

    private static boolean matches(Map<String, String> ad, String constraint) {
	String[] sides = constraint.split("=\\?=|==", 2);
	String value = sides[1].trim();
	if (value.startsWith("\"") && value.endsWith("\"")) {
	    value = value.substring(1, value.length() - 1);
	}
	return value.equals(ad.get(sides[0].trim()));
    }

    private static ClassAdStructAttr[] classAd(Map<String, String> ad) {
	List<ClassAdStructAttr> attrs = new ArrayList<ClassAdStructAttr>();
	for (Map.Entry<String, String> attr : ad.entrySet()) {
	    attrs.add(new ClassAdStructAttr(attr.getKey(), attr.getValue()));
	}
	return attrs.toArray(new ClassAdStructAttr[0]);
    }

    private static Status unknownJob(int clusterId, int jobId) {
	return new Status(StatusCode.UNKNOWNJOB, "no job " + clusterId + "." + jobId);
    }

    private static long now() {
	return System.currentTimeMillis() / 1000;
    }
}
