package it.caltatia.icar.inf3.web.beans;

import java.io.Serializable;

/**
 * The answer to an HTTP request: its status code and the bytes of its body.
 */
public class HttpResponseBean implements Serializable {

	/**
	 * Stays 0 until set.
	 */
	protected int returnCode;
	/**
	 * sendThroughHttp sets an empty array, not null, when the answer has no body.
	 */
	protected byte[] response = null;

	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	public byte[] getResponse() {
		return response;
	}

	public void setResponse(byte[] response) {
		this.response = response;
	}

}
