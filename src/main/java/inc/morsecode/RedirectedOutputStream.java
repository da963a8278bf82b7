package inc.morsecode;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes each byte on to the given stream, or drops it where there is none.
 */
public class RedirectedOutputStream extends OutputStream {

	private OutputStream out;

	public RedirectedOutputStream(OutputStream out) {
		this.out = out;
	}

	public void write(int b) throws IOException {
		if (out != null) {
			out.write(b);
		}
	}

}
