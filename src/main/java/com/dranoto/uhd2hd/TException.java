/*
 * Checked exception that carries an ETranscoderErrors code, set at construction and returned by
 * getCode.
 */
package com.dranoto.uhd2hd;

public class TException extends Exception {

	private static final long serialVersionUID = 5012252555771503988L;

	ETranscoderErrors errorCode = null;

	public TException(ETranscoderErrors code) {
		this.errorCode = code;
	}

	public ETranscoderErrors getCode() {
		return this.errorCode;
	}

}
