package edu.talrenex.utgrid.condorWebServices.condor;

/**
 * Stand-in name: the Axis-generated CondorCollectorServiceLocator under the name this project uses.
 */
public class CondorCollectorLocator extends CondorCollectorServiceLocator {
}
