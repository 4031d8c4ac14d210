/*
 * Builds a snapshot of one Condor job from a job handle string by querying Condor's SOAP services.
 * The handle-taking constructor first finds SOAP-enabled schedds through the collector, then asks
 * them in turn for the job ad of the handle's cluster, and copies selected attributes into string
 * fields. The no-argument constructor and the setters let callers fill a job by hand instead. Each
 * field is independent state read through plain accessors; nothing is fetched after construction.
 */
package edu.talrenex.utgrid.condorWebServices.condor;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.rpc.ServiceException;

import org.ietf.jgss.GSSCredential;

public class CondorJob {
	
	private String jobHandle;
	private String jobId;
	private String jobName;
	private String currentStatus;
	private String exitStatus;
	/**
	 * The dates and wall-clock time hold the raw ClassAd values as text, with no parsing or
	 * conversion.
	 */
	private String queueDate;
	private String startDate;
	private String clockTime;
	private String clusterId;
   	
		
	/**
	 * Leaves every field null, so a job built this way carries only what callers later set.
	 */
	public CondorJob(){
		
		this.jobHandle = null;
		this.jobName = null;
		this.currentStatus = null;
		this.exitStatus = null;
		this.queueDate = null;
		this.startDate = null;
		this.clockTime = null;
		this.clusterId = null;
		this.jobId = null;
		
	}
	
	/**
	 * Any of the four caught exception types only prints its name to stderr, so a failed query
	 * yields a job whose status fields are still null rather than a thrown error.
	 */
	public CondorJob(GSSCredential proxy, String jobHandle){
		
		 try{
			 
			 this.jobHandle = jobHandle;
			 // The job id is fixed at "0", matching process 0 requested from each schedd below.
			 this.jobId = "0";
			 
			 int index = jobHandle.lastIndexOf(".");

			 //the job name is whatever follows the last '.' in the handle
			 String jobName = jobHandle.substring(index+1, jobHandle.length());

			 System.out.println("CondorJob::jobName="+jobName);

			 this.jobName = jobName;

			 
			 String hostName = "203.0.113.22";
			 int port = 9618;


			 // $CONDOR_COLLECTOR (host:port) names the collector when it is set
			 String collectorAddress = System.getenv("CONDOR_COLLECTOR");
			 URL collectorURL = new URL("http://" + (collectorAddress != null ? collectorAddress : hostName + ":" + port));

			 CondorCollectorService ccollector = new CondorCollectorServiceLocator();
			 CondorCollectorPortType collector = ccollector.getcondorCollector(collectorURL);

			 //ask the collector for the schedds that offer a SOAP interface
			 ClassAdStructAttr[][] scheddAds = collector.queryScheddAds("HasSOAPInterface=?=TRUE");  

			 // Every ad's ScheddIpAddr, the last one first: that is the schedd SubmitJob uses.
			 List<String> scheddAddresses = new ArrayList<String>();
			 for(int i=0;i<scheddAds.length;i++)
			 {
				 for(int j=0;j<scheddAds[i].length;j++)
			    {
				 		if(scheddAds[i][j].getName().equals("ScheddIpAddr"))
				 		{
			                scheddAddresses.add(0, scheddAds[i][j].getValue());
				 		}
			    }
			 }

		    // The cluster id is the handle text before "cid.jid"; for a handle such as
		    // "12cid.jid0.myjob" this gives "12", while the job name above becomes "myjob".
		    String myClusterID = jobHandle.substring(0, jobHandle.indexOf("cid.jid"));
		   
		    System.out.println("CondorJob::clusterStr="+myClusterID); 
                    this.clusterId = myClusterID;

		    // A cluster prefix that is not a plain integer fails here with NumberFormatException,
		    // which none of the catch clauses handle.
		    Integer clusterInt = new Integer(myClusterID);
		    System.out.println("CondorJob::clusterInt="+ clusterInt);
		    
		    // the job ad is read from the first of those schedds that knows the cluster
		    ClassAdStructAndStatus ci = null;
		    for(String scheddAddress : scheddAddresses) {
			//the address value is wrapped in delimiters, strip them
		 	URL scheddURL = new URL("http://"+scheddAddress.substring(1,scheddAddress.length()-1));

		 	CondorScheddService cservice = new CondorScheddServiceLocator();
		 	CondorScheddPortType schedd = cservice.getcondorSchedd(scheddURL);
		 	// Asks for process 0 of the cluster, passing null where a transaction would go; an
		 	// unsuccessful reply moves on to the next schedd, so ci ends up holding the last reply
		 	// when none succeed.
		 	ci = schedd.getJobAd(null,Integer.parseInt(myClusterID),0);
		 	if(ci.getStatus().getCode().equals(StatusCode.SUCCESS)) break;
		    }

		    // read the job's attributes once a schedd answered successfully
		    if(ci != null && ci.getStatus().getCode().equals(StatusCode.SUCCESS)) {
		    	
		      
		    		System.out.println("CondorJob::ClassAdStructAndStatus returned Success!");
		    	   
		            ClassAdStructAttr[] ClassAds = ci.getClassAd();
		            for(int cada=0; cada < ClassAds.length; cada++){
		            	System.out.println("CondorJob::ClassAdName="+ClassAds[cada].getName()+"  Value=" +ClassAds[cada].getValue());  
		            	
		            	// Attributes not named in this chain are only printed and otherwise
		            	// ignored.
		            	if(ClassAds[cada].getName().equals("JobStatus")){
		            		
		            		String status = this.currentStatus;
		            		
		            		int condorStatus = Integer.parseInt(ClassAds[cada].getValue());
		            		
		            		// Codes 1 to 5 map to readable names; any other code prints a warning
		            		// and leaves the previous status value, null on a fresh object, in
		            		// place.
		            		switch (condorStatus){
		            		
		            		case 1:
		            			status = "Idle";
		            			break;
		            		case 2:
		            			status = "Running";
		            			break;
		            		case 3:
		            			status = "Removed";
		            			break;
		            		case 4:
		            			status = "Completed";
		            			break;
		            		case 5:
		            			status = "Held";
		            			break;
		            		default:
		            			System.out.println("unknown job status?");
								
							}
		            		
		            		
		            		this.currentStatus = status;
		            		System.out.println("CondorJob::status="+status); 
		            	
		            	
		            	}else if(ClassAds[cada].getName().equals("ExitCode")){
		            		
		            		this.exitStatus = ClassAds[cada].getValue();
		            	
		            	}else if(ClassAds[cada].getName().equals("RemoteWallClockTime")){
		            		
		            		this.clockTime = ClassAds[cada].getValue();
		            		
		            	}else if(ClassAds[cada].getName().equals("QDate")){
		            		
		            		this.queueDate = ClassAds[cada].getValue();
		            	
		            	}else if(ClassAds[cada].getName().equals("JobStartDate")){
		            		
		            		this.startDate = ClassAds[cada].getValue();
		            		
		            	}
		            	
		            }		            	         
		           
		      }
		     
		    
		    
	
		 }catch (ArrayIndexOutOfBoundsException e) {
			      System.err.println("ArrayIndexOutOfBoundsException");
			   } catch (MalformedURLException e) {
			      System.err.println("MalformedURLException");
			   } catch (RemoteException e) {
			      System.err.println("RemoteException");
			   } catch (javax.xml.rpc.ServiceException se){
			      System.err.println("ServiceException");
			   } 
		 
		   
		    // Setting the cluster id again after the try block means it is filled even when an
		    // exception caught above stopped the work before the first assignment.
		    this.clusterId = jobHandle.substring(0, jobHandle.indexOf("cid.jid"));
		
	}


	public String getJobHandle() {
		return jobHandle;
	}


	public void setJobHandle(String jobHandle) {
		this.jobHandle = jobHandle;
	}


	public String getJobName() {
		return jobName;
	}


	public void setJobName(String jobName) {
		this.jobName = jobName;
	}


	public String getCurrentStatus() {
		return currentStatus;
	}


	public void setCurrentStatus(String jobStatus) {
		this.currentStatus = jobStatus;
	}


	/**
	 * Holds the ad's ExitCode text, or null when the ad lacked it or the query failed.
	 */
	public String getExitStatus() {
		return exitStatus;
	}


	public void setExitStatus(String exitCode) {
		this.exitStatus = exitCode;
	}


	public String getQueueDate() {
		return queueDate;
	}


	public void setQueueDate(String qDate) {
		this.queueDate = qDate;
	}


	public String getStartDate() {
		return startDate;
	}


	public void setStartDate(String jobStartDate) {
		this.startDate = jobStartDate;
	}


	public String getClockTime() {
		return clockTime;
	}


	public void setClockTime(String clockTime) {
		this.clockTime = clockTime;
	}


	/**
	 * Returns the handle prefix before "cid.jid", as a string rather than the parsed integer used
	 * in the query.
	 */
	public String getClusterId() {
		return clusterId;
	}


	public void setClusterId(String clusterId) {
		this.clusterId = clusterId;
	}


	public String getJobId() {
		return jobId;
	}


	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	
	
}
