/*
 * An endpoint whose init does nothing; its constructor prints its runtime class to standard
 * output.
 */
package inc.morsecode.http_gateway.endpoints;

import inc.morsecode.probes.http_gateway.Endpoint;

/**
 * Manage Configuration Items.
 */
public class CiManager extends Endpoint {

	@Override
	public void init() {

	}

	public CiManager(){
		System.out.println(this.getClass());
	}

}
