package com.nimsoft.nimbus;

/**
 * Stand-in for the Nimsoft SDK's NimSession: keeps the reply of one callback,
 * which NimRequest.send returns.
 */
public class NimSession {

	int code;
	PDS reply = new PDS();

	public void sendReply(int code, PDS reply) {
		this.code = code;
		this.reply = reply;
	}

}
