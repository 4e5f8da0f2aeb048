/*
 * Copies a file by streaming its bytes from a FileInputStream into a FileOutputStream in 64 KiB
 * chunks, and reports the outcome as a boolean instead of an exception. copyFile opens the source
 * and hands the stream to copyToFile, which creates or overwrites the destination. Each method
 * closes its own stream in a finally block.
 */
package kr.co.callalin.mdev.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ============================================================
 * 
 * 파일 유틸
 *
 * ============================================================
 */
public class NXFileUtil {

	private static boolean copyToFile(final InputStream inputStream, final File destFile) {
		try {
			final OutputStream out = new FileOutputStream(destFile);
			try {
				final byte[] buffer = new byte[65536];
				int bytesRead = 0;
				// read returns -1 only at end of stream, and a read of 0 bytes writes nothing
				// before the loop continues.
				while ((bytesRead = inputStream.read(buffer)) >= 0) {
					out.write(buffer, 0, bytesRead);
				}
			} finally {
				out.close();
			}
		} catch (@SuppressWarnings("unused") final IOException e) {
			// Whatever was already written stays in the destination file, because nothing here
			// deletes it.
			return false;
		}
		return true;
	}

	/**
	 * 파일 복사
	 *
	 * @param srcFile 원본 파일
	 * @param destFile 생성할 파일
	 *
	 * @return 성공시 true 실패시 false 리턴
	*/
	public static boolean copyFile(final File srcFile, final File destFile) {
		try {
			final InputStream in = new FileInputStream(srcFile);
			try {
				return copyToFile(in, destFile);
			} finally {
				// If closing the source throws, the method returns false even when the copy itself
				// succeeded.
				in.close();
			}
		} catch (@SuppressWarnings("unused") final IOException e) {
			return false;
		}
	}
}
