/*
 * Entry point that hands its arguments to Probe.main and prints the stack trace of any Throwable
 * instead of letting it escape.
 */
import inc.morsecode.probes.http_gateway.Probe;

public class http_gateway {


	public static void main(String[] args) {
		try{
			Probe.main(args); 
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}

}
