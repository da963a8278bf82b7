/*
 * A PrintStream that turns each print and println call into one NimLog entry at a fixed severity.
 * Its constructor installs the new instance as System.out, so anything printed to standard output
 * after that goes to the log.
 */
package inc.morsecode;

import com.nimsoft.nimbus.NimLog;

import java.io.PrintStream;

public class NimLogPrintWriter extends PrintStream {

	NimLog log = NimLog.getLogger( NimLogPrintWriter.class ); 
	/**
	 * Default severity, replaced by the constructor argument.
	 */
	int severity = 3;
	private StringBuffer buffer = new StringBuffer();
			
	public NimLogPrintWriter(NimLog log, int severity) {		 
		super(new RedirectedOutputStream(null));
		this.log = log;
		this.severity = severity;
		System.setOut(this);
	}
	
	/**
	 * Terminate the current line.
	 */
	public void println() {
		// Logs the newline as its own entry, since nothing is accumulated between calls.
		log.log(severity, "\n");		 
	}
	
	
	public void println(int x) {
		// Each call is a separate log entry, so print(x) followed by println() gives two entries
		// rather than one joined line.
		log.log(severity, ""+x);		 
	}
	
	public void println(float x) {
		log.log(severity, ""+x);		 
	}
	
	public void println(double x) {
		log.log(severity, ""+x);		 
	}
	
	public void println(long x) {
		log.log(severity, ""+x);		 
	}	
	
	public void println(boolean x) {
		log.log(severity, ""+x);		 
	}
	
	public void println(String x) {
		log.log(severity, ""+x);		 
	}
	
	public void println(Object x) {		 
		log.log(severity, ""+x);		 
	} 
	
	public void print(int i){
		log.log(severity, ""+i);		 
	}
	
	public void print(float i){
		log.log(severity, ""+i);		 
	}
	
	public void print(double i){
		log.log(severity, ""+i);		 
	}
	
	public void print(long i){
		log.log(severity, ""+i);		 
	}
	
	public void print(boolean i){
		log.log(severity, ""+i);		 
	}
	
	public void print(String i){ 
		log.log(severity, ""+i);		 
	}
	
	public void print(Object i){ 
		log.log(severity, ""+i);		 
	}
	
	public void print(char i){ 
		log.log(severity, ""+i);	 
	}
	
	public void print(char[] i){ 
		// A null array makes the String constructor throw a NullPointerException.
		log.log(severity, ""+(new String(i)));		 
	}
}
