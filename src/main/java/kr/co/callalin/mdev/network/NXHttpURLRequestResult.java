package kr.co.callalin.mdev.network;

/**
 * The answer of an NXHttpURLRequest.
 */
public class NXHttpURLRequestResult {
	/** true when the server answered an HTTP error status (400 or more) */
	public boolean bErr;
	public int httpStatus;
	/** the whole response body */
	public byte[] bytes;
	/** the status line's message when bErr is true */
	public String errmsg;
}
