/*
 * Prepares where received file content is written under a base directory and puts it in place
 * afterwards. prepareFile checks the target stays inside the base dir, removes any stale temp
 * file, creates parent directories and returns a Wrapper. The caller writes through openChannel,
 * then calls endWriting to move the temp file onto the target and set its mod time, or delete to
 * drop the partial temp file.
 */
package com.talnevik.autosync;

import com.talnevik.autosync.proto.Errors;
import com.talnevik.autosync.proto.ProtocolException;
import com.talnevik.toolkit.Str;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class FSStorageHelper implements StorageHelper {

	private final static Log log = Logr.get(FSStorageHelper.class);

	@Override
	public FileWrapper prepareFile(String baseDir, String targetPath, String tempSuffix) {

		StringBuilder s = new StringBuilder(128);
		s.append(baseDir).append(File.separatorChar).append(targetPath);
		File targetFile = new File(s.toString());
		// Normalizing removes '..' elements, so with baseDir /data a targetPath of ../etc/x
		// resolves to /etc/x and is rejected.
		if (!isInside(baseDir, targetFile)) {
			log.e("Target path is outside of base dir: ", targetPath);
			throw new ProtocolException(Errors.IO_ERROR, targetPath);
		}
		File tmpFile;
		// Without a suffix the target itself is written in place, and endWriting then skips the
		// rename.
		if (Str.notEmpty(tempSuffix)) {
			s.append(tempSuffix);
			tmpFile = new File(s.toString());
		}
		else {
			tmpFile = targetFile;
		}
		delete(tmpFile);
		String tmpDir = tmpFile.getParent();

		//create parent dir of the file
		new File(tmpDir).mkdirs(); //it is ok if such dir already exists

		/*
		Since now everything is prepared, we can return the wrapper for temporary file
		 */
		return new Wrapper(tmpFile, targetFile);
	}

	class Wrapper implements FileWrapper {

		File tmpFile, targetFile;

		Wrapper(File tmpFile, File targetFile) {

			this.tmpFile = tmpFile;
			this.targetFile = targetFile;
		}

		@Override
		public FileChannel openChannel() throws FileNotFoundException {

			return new FileOutputStream(tmpFile).getChannel();
		}

		@Override
		public void endWriting(long modTime) {

			// A reference comparison is enough, because both fields hold the same object only when
			// no suffix was given.
			if (tmpFile != targetFile) { // different files? need to rename
				// Delete the target file first
				FSStorageHelper.delete(targetFile);
				if (!tmpFile.renameTo(targetFile)) {
					log.e("Failed to rename ", tmpFile, " to ", targetFile, " !");
					throw new ProtocolException(Errors.CANT_CREATE_FILE);
				}
			}
			if (!targetFile.setLastModified(modTime)) log.w("Failed to set last mod time of file: ", targetFile);
		}

		@Override
		public void delete() {

			tmpFile.delete();
		}

		@Override
		public String getAbsolutePath() {

			return tmpFile.getAbsolutePath();
		}
	}

	private static boolean isInside(String baseDir, File file) {

		File base = new File(baseDir + File.separatorChar);
		// Path.startsWith compares whole name elements, so /data/base2 is not counted as inside
		// /data/base.
		return file.getAbsoluteFile().toPath().normalize()
			.startsWith(base.getAbsoluteFile().toPath().normalize());
	}

	private static void delete(File file) {

		// A missing file counts as deleted; only a failed delete of an existing file raises an
		// error.
		if (file.exists() && !file.delete()) throw new ProtocolException(Errors.CANT_DELETE_FILE);
	}
}
