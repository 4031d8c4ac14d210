/*
 * Checked exception for file-retrieval failures, optionally carrying a message.
 */
package edu.talrenex.utgrid.condorWebServices;

class GetFileException extends Exception
{
   /**
    * Class constructor
    */
   public GetFileException () { }

   /**
    * Class constructor
    */
   public GetFileException (String msg)
   {
      super(msg);
   }
}
