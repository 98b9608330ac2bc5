package com.veltera.rts;

/**
 * Raised by an output stream that takes only bytes or only characters when the other kind is
 * written to it. The error code tells the writer which kind the stream takes: 3 bytes, 4 chars.
 */
public class MixingCharAndBytesException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	/**
	 * Codes other than 3 and 4 get a general message showing the code; getErrorCode returns it
	 * unchanged.
	 */
	public MixingCharAndBytesException(int errorCode) {
		super(errorCode == 3 ? "the stream takes bytes only"
				: errorCode == 4 ? "the stream takes characters only"
				: "characters and bytes mixed on one stream (" + errorCode + ")");
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
