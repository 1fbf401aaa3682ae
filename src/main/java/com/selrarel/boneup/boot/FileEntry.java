/*
 * Describes one file from an update list and whether the local copy already matches its remote MD5
 * checksum. The constructor rejects paths that resolve outside the user directory. A copy in the
 * user directory wins; otherwise a matching copy under the working directory is used, and any
 * other case points at the user directory so a download lands there.
 */
package com.selrarel.boneup.boot;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

class FileEntry {
	final String remotePath;
	final File localFile;
	final String remoteFileChecksum;
	final boolean upToDate;
	File tempFile;

	static boolean isValidChecksum(File file, String checksum) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (final InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			byte[] buf = new byte[256];
			int len;
			while ((len = in.read(buf)) != -1) {
				md.update(buf, 0, len);
			}
		}
		// The hex digest is lowercase but is compared case-insensitively, so an uppercase checksum
		// still matches.
		return bytesToHex(md.digest()).equalsIgnoreCase(checksum);
	}

	private static String bytesToHex(byte[] bytes) {
		final char[] hexArray = "0123456789abcdef".toCharArray();
		char[] result = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking maps a negative byte to 0..255: 0xAB gives v = 171, so the digits are 'a'
			// (171>>>4 = 10) and 'b' (171 & 0xF = 11).
			int v = bytes[j] & 0xFF;
			result[j * 2] = hexArray[v >>> 4];
			result[j * 2 + 1] = hexArray[v & 0xF];
		}
		return new String(result);
	}

	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator stops a sibling such as /data/userx from counting as inside
		// /data/user; the base path itself also fails the check.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	FileEntry(String path, String checksum) throws Exception {
		remoteFileChecksum = checksum;
		remotePath = "/app/update/" + path;
		File userFile = new File(Boot.USER_DIR, path);
		if (!isInside(new File(Boot.USER_DIR, "."), userFile)) {
			throw new IOException("invalid update path: " + path);
		}
		if (userFile.isFile()) {
			upToDate = isValidChecksum(userFile, checksum);
			localFile = userFile;
		} else {
			File distFile = new File("./" + path);
			if (distFile.isFile()) {
				upToDate = isValidChecksum(distFile, checksum);
				localFile = upToDate ? distFile : userFile;
			} else {
				localFile = userFile;
				upToDate = false;
			}
		}
	}
}
