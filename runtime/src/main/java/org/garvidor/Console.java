/*
 * Writes each message passed to it to standard output, one line per call.
 */
package org.garvidor;

public class Console {
	
    public void log(String msg) {
    	System.out.println(msg);
    }

}
