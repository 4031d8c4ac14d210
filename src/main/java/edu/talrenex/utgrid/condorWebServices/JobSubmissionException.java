/*
 * Checked exception signalling a failed job submission, optionally carrying a descriptive message.
 */
package edu.talrenex.utgrid.condorWebServices;

class JobSubmissionException extends Exception
{
   /**
    * Class constructor
    */
   public JobSubmissionException () { }

   /**
    * Class constructor
    */
   public JobSubmissionException (String msg)
   {
      super(msg);
   }
}
