/*
 * Interactive console client for a Condor scheduler reached over SOAP. It asks the collector for
 * schedd ads that advertise a SOAP interface, takes the address from the last one found and builds
 * a single schedd port from it. It then reads commands from standard input until it gets a line
 * containing 'q'. Each command prompts for cluster and job IDs as needed and passes them, with
 * that port, to SOAPScheddApiHelper or to getJobAds. The classAd array is reused: first for schedd
 * ads, then for job ads on each status request.
 */
import edu.talrenex.utgrid.condorWebServices.SOAPScheddApiHelper;
import edu.talrenex.utgrid.condorWebServices.condor.ClassAdStructArrayAndStatus;
import edu.talrenex.utgrid.condorWebServices.condor.ClassAdStructAttr;
import edu.talrenex.utgrid.condorWebServices.condor.CondorCollectorServiceLocator;
import edu.talrenex.utgrid.condorWebServices.condor.CondorCollectorPortType;
import edu.talrenex.utgrid.condorWebServices.condor.CondorJob;
import edu.talrenex.utgrid.condorWebServices.condor.CondorScheddServiceLocator;
import edu.talrenex.utgrid.condorWebServices.condor.CondorScheddPortType;
import edu.talrenex.utgrid.condorWebServices.condor.StatusCode;
import edu.talrenex.utgrid.condorWebServices.condor.UniverseType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class SubmitJob {

    public static void main(String[] args)throws Exception {
	
	// Stays null unless some schedd ad carries ScheddIpAddr, and it is checked before any schedd
	// call is made.
	String scheddIp = null;

	
	System.out.println("query collector for the schedd address, please be patient ...");
	/* query central manager/collector for a list of schedds */
	// the collector's host:port comes from $CONDOR_COLLECTOR when it is set
	String collectorAddress = System.getenv("CONDOR_COLLECTOR");
	URL collectorURL = new URL("http://" + (collectorAddress != null ? collectorAddress : "203.0.113.10:9618"));
	CondorCollectorServiceLocator collectorFactory = new CondorCollectorServiceLocator();
	CondorCollectorPortType collector = collectorFactory.getcondorCollector(collectorURL);
	String constraint = "HasSOAPInterface=?=TRUE"; //only schedds that expose a SOAP interface
	// Returns one attribute array per matching schedd ad.
	ClassAdStructAttr[][] classAd = collector.queryScheddAds(constraint);   
	try
	    {
		// Every ad is scanned and each match overwrites scheddIp, so with several SOAP schedds the
		// last one listed is used.
		for (int i=0;i<classAd.length;i++)
		    {
			for (int j=0;j<classAd[i].length;j++)
			    {
				if (classAd[i][j].getName().equals("ScheddIpAddr"))
				    {
					scheddIp = classAd[i][j].getValue(); 
					System.out.println("ScheddLocation="+scheddIp);
				    }
			    }
		    }
	    }
	catch ( ArrayIndexOutOfBoundsException io )
	    {
		// Only index errors raised while scanning are caught here; scheddIp keeps whatever was
		// found before the error.
		System.err.println("ArrayIndexOutOfBoundsException");
	    }

	// without a schedd no command can run
	if (scheddIp == null)
	    {
		System.err.println("No schedd with a SOAP interface found");
		return;
	    }

	// strip the surrounding brackets from the schedd address
	String scheddLocation = "http://" + scheddIp.substring(1,scheddIp.length()-1);


	/* create schedd interface */
	URL scheddURL = new URL(scheddLocation);
	CondorScheddServiceLocator scheddFactory = new CondorScheddServiceLocator();
	// This one port serves every command in the loop below.
	CondorScheddPortType scheddPort = scheddFactory.getcondorSchedd(scheddURL);

	/* get user input from console */
	InputStreamReader isr = new InputStreamReader (System.in);
	BufferedReader br = new BufferedReader (isr);
	    
	String buff = null;
	// Replaced by the result of each submit; the other commands read their IDs from the console
	// instead.
	CondorJob jobinfo = new CondorJob();

	
	    
	try {
	    System.out.print("Enter submit, status, result, hold, release, newCluster, newJob, or removeJob  => ");
	    buff = br.readLine();
	    // Any line containing a lowercase 'q' ends the loop, not only "q"; every other line must
	    // match a command exactly, case included.
	    while (buff.indexOf('q')<0) {

		// handle user options
		if (buff.equals("submit"))
		    {		
			//status constraint is any job whose command is this file (sh_loop)
			String exe = "/home/utexas/staff/someuser/mycondor/web/sh_loop";

			String[] files = new String[1];
			files[0] = exe;

			String exeArgs = "29";
			String requirements = "OpSys==\"LINUX\"";
			String user = "nobody";
			UniverseType universe = UniverseType.VANILLA;

			// Null sending machine and -1 buffer sizes go to the helper unchanged; files holds
			// only the executable path and is passed alongside exe.
			jobinfo = SOAPScheddApiHelper.submitJobHelper(
						       scheddPort,  
						       null,   //sendingMachine
						       -1,     //bufferSize
						       -1,     //bufferBlockSize 
						       user,
						       universe,
						       exe,
						       exeArgs,
						       requirements,
						       null,  // input file
						       files);

			// These are the IDs to type later for result, hold, release and removeJob.
			System.out.println("Job submitted::cluster="+jobinfo.getClusterId()+"  jobId="+jobinfo.getJobId());

		    } // end submit a job
		else if (buff.equals("status")) {

		    System.out.println("Checking status of your job ...");
		    // The null first argument is passed as given; the constraint returns only jobs whose
		    // Cmd equals the submit path.
		    ClassAdStructArrayAndStatus resultclassadarray = 
			scheddPort.getJobAds(null, "Cmd==\"/home/utexas/staff/someuser/mycondor/web/sh_loop\"");
		    // Swapping in an empty array makes the loop below run zero times instead of reading a
		    // failed result.
		    if (!resultclassadarray.getStatus().getCode().equals(StatusCode.SUCCESS)) {
			System.err.println("Failed to get Job ClassAds");
			// a failed query lists no jobs
			resultclassadarray.setClassAdArray(new ClassAdStructAttr[0][]);
		    }
		    classAd = resultclassadarray.getClassAdArray();

		    
		    // Declared outside the per-ad loop, so an ad that lacks an attribute, or has an
		    // unmapped code, prints the value left from the previous ad.
		    String jobExe = null;
		    String jobArgs = null;
		    String jobCluster = null;
		    String jobProc = null;
		    String jobStatus = null;
		    String jobUniverse = null;

		    try
			{
			    for (int i=0;i<classAd.length;i++)
				{

				    for (int j=0;j<classAd[i].length;j++)
					{
 					    if (classAd[i][j].getName().equals("JobStatus"))
						{
						    // parseInt throws NumberFormatException on a non-integer value, and
						    // the handler below catches only index errors, so that exception
						    // leaves main.
						    switch ( Integer.parseInt(classAd[i][j].getValue()) )
							{
							case 1:
							    jobStatus = "Idle";
							    break;
							case 2:
							    jobStatus = "Running";
							    break;
							case 3:
							    jobStatus = "Removed";
							    break;
							case 4:
							    jobStatus = "Completed";
							    break;
							case 5:
							    jobStatus = "Held";
							    break;
							default:
							    System.out.println("unknown job status?");
						    
							}
						}

					    else if (classAd[i][j].getName().equals("JobUniverse"))
						{
						    // Codes not listed here, such as 2, 3 or 6, hit default and leave
						    // jobUniverse unchanged.
						    switch ( Integer.parseInt(classAd[i][j].getValue()) )
							{
							case 1:
							    jobUniverse = "STANDARD";
							    break;
							case 4:
							    jobUniverse = "PVM";
							    break;
							case 5:
							    jobUniverse = "VANILLA";
							    break;
							case 7:
							    jobUniverse = "SCHEDULER";
							    break;
							case 8:
							    jobUniverse = "MPI";
							    break;
							case 9:
							    jobUniverse = "GLOBUS";
							    break;
							case 10:
							    jobUniverse = "JAVA";
							    break;
							default:
							    System.out.println("unknown universe?");
							}
						}
					    
 					    else if (classAd[i][j].getName().equals("Cmd"))
						{
						    jobExe = classAd[i][j].getValue();
						}
					    else if (classAd[i][j].getName().equals("Args"))
						{
						    jobArgs = classAd[i][j].getValue();
						}
					    else if (classAd[i][j].getName().equals("ClusterId"))
						{
						    jobCluster = classAd[i][j].getValue();
						}
					    else if (classAd[i][j].getName().equals("ProcId"))
						{
						    jobProc = classAd[i][j].getValue();
						}
					}

				    // Prints one line per job ad once all of that ad's attributes have been read.
				    System.out.println("Cmd="+jobExe+ "   Args="+jobArgs+"   Status="+jobStatus+
						       "   Universe="+jobUniverse+"   Cluster="+jobCluster+"   proc="+jobProc);
				}
			}
		    catch ( ArrayIndexOutOfBoundsException io )
			{
			    System.err.println("ArrayIndexOutOfBoundsException");
			}
		} //end of check job status
		else if (buff.equals("result")) //get the contents of a queried job ('output file')
		    {
			System.out.println("Retrieve Job Results");
			System.out.print("Enter the Cluster ID => ");
			String q = br.readLine(); 
			// new Integer throws NumberFormatException for non-numeric input; only IOException is
			// caught around this loop, so it ends main.
			Integer clusterId = new Integer(q);			    
			System.out.print("Enter the Job ID => ");
			String c = br.readLine(); 
			Integer jobId = new Integer(c);

			/* retrieve result output */

			SOAPScheddApiHelper.getFileHelper(scheddPort, "/home/utexas/staff/someuser/mycondor/web/sh_loop.out",
									      null, clusterId, jobId);

		    }

		else if (buff.equals("hold")) {
		    System.out.print("Enter the Cluster ID => ");
		    String q = br.readLine(); 
		    Integer clusterId = new Integer(q);			    
		    System.out.print("Enter the Job ID => ");
		    String c = br.readLine(); 
		    Integer jobId = new Integer(c);
      
		    // hold the instance
		    SOAPScheddApiHelper.holdJobHelper(scheddPort, clusterId, jobId );
		    // Printed once the helper call has returned.
		    System.out.println("holding...");

		}
		else if (buff.equals("release")) { 
		    System.out.print("Enter the Cluster ID => ");
		    String q = br.readLine(); 
		    Integer clusterId = new Integer(q);			    
		    System.out.print("Enter the Job ID => ");
		    String c = br.readLine(); 
		    Integer jobId = new Integer(c);

		    SOAPScheddApiHelper.releaseJobHelper(scheddPort, clusterId, jobId);
		    System.out.println("releasing...");
		}
		else if (buff.equals("removeJob")) {
		    System.out.print("Enter the Cluster ID => ");
		    String q = br.readLine(); 
		    Integer clusterId = new Integer(q);
		    
		    System.out.print("Enter the Job ID => ");
		    String c = br.readLine(); 
		    Integer jobId = new Integer(c);

		    // Removes one job; removeCluster below removes every job in the cluster.
		    SOAPScheddApiHelper.removeJobHelper(scheddPort, clusterId, jobId);
		    System.out.println("removing job: " + jobId );

		}
		else if (buff.equals("removeCluster")) {
		    System.out.print("Enter the Cluster ID => ");
		    String q = br.readLine(); 
		    Integer clusterId = new Integer(q);

		    SOAPScheddApiHelper.removeClusterHelper(scheddPort, clusterId);
		    // This command works even though the prompt does not list it.
		    System.out.println("removing cluster: " + clusterId );

		}
		else if (buff.equals("newCluster")) { 
		    // get a new cluster id
		    int newCluster = SOAPScheddApiHelper.newClusterHelper(scheddPort);
		    // The number printed can be entered at newJob, which asks the schedd for a job ID
		    // inside that cluster.
		    System.out.println( "Created Cluster: " +  newCluster);
		}
		else if (buff.equals("newJob")) {
		    System.out.print("Enter the Cluster ID => ");
		    String q = br.readLine(); 
		    Integer clusterId = new Integer(q);			    
		    int newJob = SOAPScheddApiHelper.newJobHelper(scheddPort, clusterId);
		    System.out.println( "Created Job: " +  newJob);
		}	
		else {
		    System.out.println("Unknown option ..?");
		} 
    
		System.out.println("");
		System.out.print("Enter submit, status, result, hold, release, newCluster, newJob, or removeJob  => ");
		// The new line is tested by the loop condition before any command runs.
		buff = br.readLine();
	    }
	} catch (IOException e) {
	    // Reached when reading the console fails; main then returns.
	    System.out.print("Error readlin input!");
	    
	}
	
    } // end main
}
