package edu.talrenex.utgrid.condorWebServices.condor;

/**
 * Stand-in name: the Axis-generated CondorScheddServiceLocator under the name this project uses.
 */
public class CondorScheddLocator extends CondorScheddServiceLocator {
}
