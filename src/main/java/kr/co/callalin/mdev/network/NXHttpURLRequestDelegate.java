package kr.co.callalin.mdev.network;

/**
 * Callbacks of NXHttpURLRequest.exec(), called on the thread that runs exec().
 */
public interface NXHttpURLRequestDelegate {
	/** A chunk of the response body as it is read. */
	void onDataReceive(byte[] buf, int offset, int length);

	/** The request could not be sent or its answer not read; onComplete is not called then. */
	void onError(Exception e);

	/** The server answered (any HTTP status). */
	void onComplete(NXHttpURLRequestResult result);
}
