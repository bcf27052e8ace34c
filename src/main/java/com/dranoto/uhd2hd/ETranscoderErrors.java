package com.dranoto.uhd2hd;

/**
 * Error code carried by TException; no code names one.
 */
public enum ETranscoderErrors {
}
