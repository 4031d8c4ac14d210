/*
 * Runs an interactive command-line client for a Condor scheduler reached over SOAP. main first
 * asks the collector for scheduler ads that advertise a SOAP interface, takes the ScheddIpAddr
 * found in them and turns it into an HTTP endpoint for a schedd stub. It then reads commands from
 * standard input one line at a time and sends each one, by exact match, to a schedd call or to a
 * SOAPScheddApiHelper method, printing the results. The collector lookup must succeed before the
 * loop starts. The schedd stub and the input reader are shared by every command until a line
 * containing 'q' ends the loop.
 */
package edu.talrenex.utgrid.condorWebServices;

import edu.talrenex.utgrid.condorWebServices.condor.ClassAdStructAndStatus;
import edu.talrenex.utgrid.condorWebServices.condor.ClassAdStructArrayAndStatus;
import edu.talrenex.utgrid.condorWebServices.condor.ClassAdStructAttr;
import edu.talrenex.utgrid.condorWebServices.condor.CondorCollectorServiceLocator;
import edu.talrenex.utgrid.condorWebServices.condor.CondorJob;
import edu.talrenex.utgrid.condorWebServices.condor.CondorScheddServiceLocator;
import edu.talrenex.utgrid.condorWebServices.condor.CondorScheddPortType;
import edu.talrenex.utgrid.condorWebServices.condor.StatusCode;
import edu.talrenex.utgrid.condorWebServices.condor.UniverseType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.rmi.RemoteException;

/**
 * Holds only the static entry point and keeps no instance state.
 */
public class SubmitJob {


    /** connects with the central manager and gets the schedd address.
    *   then connects with the schedd to submit jobs, etc.
    *   the collector's host:port comes from $CONDOR_COLLECTOR when it is set
    **/
    public static void main( String[] argv ) throws Exception {

	System.out.println(
	    "query collector for the schedd address, please be patient ...");

	// Stays null unless some collector ad carries a ScheddIpAddr attribute; the null check after
	// the scan depends on that.
	String scheddAddress = null;
	URL collectorEndPoint = null;
	ClassAdStructAttr[][] ads = null;
	int i, j;

	String collectorAddress = System.getenv("CONDOR_COLLECTOR");
	collectorEndPoint  = new URL("http://" + (collectorAddress != null ? collectorAddress : "203.0.113.22:9618"));
	CondorCollectorServiceLocator ccl = new CondorCollectorServiceLocator();
	// Asks only for schedd ads whose HasSOAPInterface attribute is TRUE, so schedds without SOAP
	// never show up in the array.
	ads = ccl.getcondorCollector(collectorEndPoint)
	    .queryScheddAds("HasSOAPInterface=?=TRUE");

	try {
	    // Checks every attribute of every returned ad, so when several schedds match, each address
	    // is printed and the ScheddIpAddr of the last ad overwrites the earlier ones.
	    for (i=0; i < ads.length; i++) {
		for (j=0; j < ads[i].length; j++) {
		    if ((ads[i][j].getName()).equals("ScheddIpAddr")){
			scheddAddress = ads[i][j].getValue();
			System.out.println("ScheddLocation="+ scheddAddress );
		    }		
		}
	    }

	} catch (java.lang.ArrayIndexOutOfBoundsException ae){
	    System.err.println(
		 "ArrayIndexOutOfBoundsException");
	    }

	// Without a schedd no command can run.
	if (scheddAddress == null) {
	    System.err.println("No schedd with a SOAP interface found");
	    return;
	}
	StringBuffer sb = new StringBuffer();
	sb.append("http://");
	// Drops the first and last character of ScheddIpAddr, so a value such as "<host:port>" becomes
	// "host:port".
	sb.append(scheddAddress.substring(1,(scheddAddress.length()-1)));
	URL scheddEndPoint = new URL( sb.toString() );

	CondorScheddServiceLocator csl = new CondorScheddServiceLocator();
	// Built once and reused by every command in the loop below.
	CondorScheddPortType schedd = csl.getcondorSchedd( scheddEndPoint );

	InputStreamReader inputStreamReader = new InputStreamReader(System.in );
	BufferedReader stdin = new BufferedReader( inputStreamReader );
	
	String jobHandle = null;
	// Starts empty and is replaced by the CondorJob that each submit returns.
	CondorJob job = new CondorJob();

	try {
	    System.out.print (
		"Enter submit, status, jobStatus, hold, release, result,  newCluster, newJob, or removeJob  => " );
	    String option = stdin.readLine();

	    // Any line that contains the letter 'q' anywhere, such as "q" or "quit", ends the session.
	    // Every other line is matched case-sensitively against the command words, so "Submit"
	    // falls through to "Unknown option".
	    while ( option.indexOf('q') < 0 ) {
		
		if( option.equals("submit")){
		    System.out.print("Enter the Job Name => " );
		    String jobName = stdin.readLine();
		    
		    // The only input file sent with the job is the executable itself.
		    String [] inputFiles =
			     {"/home/example/staff/jdoe/mycondor/web/sh_loop"};

		    // Apart from the name typed in, every job attribute is fixed: owner "nobody", the
		    // vanilla universe, the same executable and requirement expression. The printed
		    // handle, cluster and job id come from the CondorJob the helper returns.
		    job = SOAPScheddApiHelper.submitJobHelper(schedd,
				   null,
				   -1,
				   -1,
				   "nobody",
				   jobName,
				   UniverseType.VANILLA,
				   "/home/example/staff/jdoe/mycondor/web/sh_loop",
				   "29",
				   "OpSys==\"LINUX\"",
				   null,                    
				   inputFiles);
		    
		    System.out.println("Job submitted::jobName=" + job.getJobName() +
				       " jobHandle=" + job.getJobHandle() +
				       " cluster=" + job.getClusterId() +
				       " jobId=" + job.getJobId());
		 
		} else if ( option.equals("jobStatus")) {
		
		    System.out.print("Enter the job handle => " );
		    jobHandle = stdin.readLine();

		    // The cluster number is the text before the first "cid.jid" in the handle; for
		    // example, the handle "12cid.jid0" gives "12".
		    int endx = jobHandle.indexOf("cid.jid");
		    String clusterStr = jobHandle.substring(0,endx);

		    System.out.println("CondorJob::clusterStr="+clusterStr);

		    Integer clusterInt = new Integer(clusterStr);	
		    System.out.println("CondorJob::clusterInt="+clusterInt);

		    String status=null;
		    String remoteId = null;
				
		    ClassAdStructAndStatus ca=null;
		    try {
			// Only proc 0 of the entered cluster is fetched, with null as the first argument.
			ca = schedd.getJobAd(null,Integer.parseInt(clusterStr), 0);

			String command = null;
			String args = null;
			String cluster = null;
			String proc = null;

			// When the call does not report SUCCESS, nothing is printed for this command.
			if(ca.getStatus().getCode().equals(StatusCode.SUCCESS)){
			    System.out.println("CondorJob::ClassAdStructAndStatus returned Success!");

			    ClassAdStructAttr[] classAdStructAttr = ca.getClassAd();
			    int proc_id = 0;
			    // Prints every attribute of the ad and keeps the six that go into the summary
			    // line.
			    for( int l=0;l<classAdStructAttr.length;l++){

				System.out.println( "CondorJob::ClassAdName=" + classAdStructAttr[l].getName() + "  Value=" + classAdStructAttr[l].getValue() );

				// Maps JobStatus codes 1 to 5 to their names. Any other code prints a warning and
				// leaves status as it was, which is null at first.
				if( classAdStructAttr[l].getName().equals("JobStatus") ) {
				    switch( (Integer.parseInt(classAdStructAttr[l].getValue()))){
		
				    case 1:
					status= "Idle";
					break;
				    case 2:
					status= "Running";
					break;
				    case 3:
					status= "Removed";
					break;
				    case 4:
					status= "Completed";
					break;
				    case 5:
					status= "Held";
					break;
				    default:
					System.out.println("unknown job status?");
					break;
				    }
				    System.out.println("CondorJob::status="+status);
				} else if( classAdStructAttr[l].getName().equals("JobUniverse") ) {
				    switch( (Integer.parseInt(classAdStructAttr[l].getValue()))){
				    case 1:
					// The handle gets a suffix from the universe code; for example, "12cid.jid0"
					// with JobUniverse 5 becomes "12cid.jid0.VANILLA".
					remoteId = jobHandle + ".STANDARD";
					break;
				    case 4:
					remoteId = jobHandle + ".PVM";
					break;
				    case 5:
					remoteId = jobHandle + ".VANILLA";
					break;
				    case 7:
					remoteId = jobHandle + ".SCHEDULER";
					break;
				    case 8:
					remoteId = jobHandle + ".MPI";
					break;
				    case 9:
					remoteId = jobHandle + ".GLOBUS";
					break;
				    case 10:
					remoteId = jobHandle + ".JAVA";
					break;
				    default:
					System.out.println("unknown universe?");
					break;
				    }
				    System.out.println("CondorJob::remoteId="+remoteId);
				} else if( classAdStructAttr[l].getName().equals("Cmd") ) {
				    command = classAdStructAttr[l].getValue();
				} else if( classAdStructAttr[l].getName().equals("Args") ) {
				    args = classAdStructAttr[l].getValue();
				} else if( classAdStructAttr[l].getName().equals("ClusterId") ) {
				    cluster = classAdStructAttr[l].getValue();
				} else if( classAdStructAttr[l].getName().equals("ProcId") ) {
				    proc = classAdStructAttr[l].getValue();
				}
			    }
			    // one summary line for the job, once all of its attributes are read
			    System.out.println("Cmd="+command+"   Args="+args+"   Status="+status+"   Universe="+remoteId+"   Cluster="+cluster+"   proc="+proc);
			}
		    } catch (java.lang.ArrayIndexOutOfBoundsException ae){
			System.err.println(
			 "ArrayIndexOutOfBoundsException");
		    } catch (RemoteException re){
			System.err.println(
			 "RemoteException");
		    }
		} else if ( option.equals("status")) {
		    System.out.println("Checking status of your job ...");
		    
		    // Selects only job ads whose Cmd equals the fixed executable path, so jobs that run
		    // any other program are not listed.
		    String condition = "Cmd==\"/home/example/staff/jdoe/mycondor/web/sh_loop\""; 
		    ClassAdStructArrayAndStatus xas = schedd.getJobAds(null,condition);
		    // A failure is reported and lists no jobs.
		    if(!xas.getStatus().getCode().equals(StatusCode.SUCCESS)){
			System.err.println("Failed to get Job ClassAds");
			// With the array emptied, the loop below runs zero times.
			xas.setClassAdArray(new ClassAdStructAttr[0][]);
		    }
			    
		    ads = xas.getClassAdArray();
		    String command = null;
		    String args = null;
		    String status = null;
		    String universe = null;
		    String cluster = null;
		    String proc = null;

		 
		    try {
			// Prints one summary line per job ad, using the same JobStatus names as jobStatus but
			// a bare universe name.
			for (i=0; i < ads.length; i++) {
			    for (j=0; j < ads[i].length; j++) {
				if ((ads[i][j].getName()).equals("JobStatus")){
				    switch( (Integer.parseInt(ads[i][j].getValue()))){
				    case 1:
					status= "Idle";
					break;
				    case 2:
					status= "Running";
					break;
				    case 3:
					status= "Removed";
					break;
				    case 4:
					status= "Completed";
					break;
				    case 5:
					status= "Held";
					break;
				    default:
					System.out.println("unknown job status?");
					break;
				    }
				} else if ((ads[i][j].getName()).equals("JobUniverse")){
				    switch( (Integer.parseInt(ads[i][j].getValue()))){
				    case 1:
					universe = "STANDARD";
					break;
				    case 4:
					universe = "PVM";
					break;
				    case 5:
					universe = "VANILLA";
					break;
				    case 7:
					universe = "SCHEDULER";
					break;
				    case 8:
					universe = "MPI";
					break;
				    case 9:
					universe = "GLOBUS";
					break;
				    case 10:
					universe = "JAVA";
					break;
				    default:
					System.out.println("unknown universe?");
					break;
				    }
				} else if ((ads[i][j].getName()).equals("Cmd")){
				    command = ads[i][j].getValue();
				} else if ((ads[i][j].getName()).equals("Args")){
				    args = ads[i][j].getValue();
				} else if ((ads[i][j].getName()).equals("ClusterId")){
				    cluster = ads[i][j].getValue();
				} else if ((ads[i][j].getName()).equals("ProcId")){
				    proc = ads[i][j].getValue();
				}
			    }
			    System.out.println("Cmd="+command+"   Args="+args+"   Status="+status+"   Universe="+universe+"   Cluster="+cluster+"   proc="+proc);
			}
		    } catch (java.lang.ArrayIndexOutOfBoundsException ae){
			System.err.println(
					   "ArrayIndexOutOfBoundsException");
		    }		    
		} else if ( option.equals("result")) {
		  System.out.println("Retrieve Job Results");
		  System.out.print("Enter the Cluster ID => " );
		  String cluster = stdin.readLine();
                  // A cluster or job id that is not a number throws NumberFormatException here.
                  // Only IOException is caught, so such input ends main. The hold, release,
                  // removeJob, removeCluster and newJob commands parse their ids the same way.
                  Integer clusterId = new Integer(cluster);

		  System.out.print("Enter the Job ID => " );
		  String job_id = stdin.readLine();
                  Integer jobId = new Integer(job_id);

                  // req the executable stdout to displayed in context
		  SOAPScheddApiHelper.getFileHelper(schedd,
			       "/home/example/staff/jdoe/mycondor/web/sh_loop.out",
			       null,
			       clusterId,
			       jobId);

		} else if ( option.equals("hold")) {
		    System.out.print("Enter the Cluster ID => " );
		    String cluster = stdin.readLine();
		    Integer clusterId = new Integer(cluster);

		    System.out.print("Enter the Job ID => " );
		    String job_id = stdin.readLine();
		    Integer jobId = new Integer(job_id);

		    // Like release and removeJob, it takes a cluster id and a job id and passes them
		    // unchanged to the matching helper.
		    SOAPScheddApiHelper.holdJobHelper(schedd,clusterId,jobId);
		    System.out.println("holding...");

		} else if ( option.equals("release")) {

		    System.out.print("Enter the Cluster ID => " );
		    String cluster = stdin.readLine();
		    Integer clusterId = new Integer(cluster);

		    System.out.print("Enter the Job ID => " );
		    String job_id = stdin.readLine();
		    Integer jobId = new Integer(job_id);
		    
		    SOAPScheddApiHelper.releaseJobHelper(schedd,clusterId,jobId);
		    System.out.println("releasing...");

		} else if ( option.equals("removeJob")) {

		    System.out.print("Enter the Cluster ID => " );
		    String cluster = stdin.readLine();
		    Integer clusterId = new Integer(cluster);

		    System.out.print("Enter the Job ID => " );
		    String job_id = stdin.readLine();
		    Integer jobId = new Integer(job_id);         

		    SOAPScheddApiHelper.removeJobHelper(schedd,clusterId,jobId);
		    System.out.println("removing job: " + jobId);

		} else if ( option.equals("removeCluster")) {

		    // removeCluster is not listed in the prompts but is still accepted, and it removes the
		    // whole cluster given by a single id.
		    System.out.print("Enter the Cluster ID => " );
		    String cluster = stdin.readLine();
		    Integer clusterId = new Integer(cluster);

		    SOAPScheddApiHelper.removeClusterHelper(schedd,clusterId);
		    System.out.println("removing cluster: " + clusterId);
		
		} else if ( option.equals("newCluster")) {

		    // The new cluster id is only printed; to add a job to it, enter that id when using
		    // newJob.
		    int clusterId =
			SOAPScheddApiHelper.newClusterHelper(schedd);
		    System.out.println("Created Cluster: " + clusterId);

		} else if ( option.equals("newJob")) {

		    System.out.print("Enter the Cluster ID => " );
		    String cluster = stdin.readLine();
		    Integer clusterId = new Integer(cluster);

		    int jobId =
			SOAPScheddApiHelper.newJobHelper(schedd,clusterId);
		    System.out.println("Created Job: " + jobId);
		    
		} else {
		    System.out.println("Unknown option ..?");
		}

		System.out.println("");
		// This repeated prompt is shown after every command, including unknown ones, before the
		// next line is read.
		System.out.print (
		 "Enter submit, status, hold, release, result,  newCluster, newJob, or removeJob  => " );

		// The next line goes back to the 'q' test at the top of the loop.
		option = stdin.readLine();
	    }
	    
	}catch ( IOException e ){
	    // A read error ends the whole session, because the catch sits outside the command loop.
	    System.out.print ("Error readlin input!");
	}
    }
}
