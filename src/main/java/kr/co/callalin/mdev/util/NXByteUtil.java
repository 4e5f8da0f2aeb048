package kr.co.callalin.mdev.util;

public class NXByteUtil {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * @return the bytes as lower-case hex, two characters a byte
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			builder.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return builder.toString();
	}
}
