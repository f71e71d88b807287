package com.talnevik.autosync;

import com.talnevik.autosync.proto.Errors;
import com.talnevik.autosync.proto.FileEndMsg;
import com.talnevik.autosync.proto.FileSkipMsg;
import com.talnevik.autosync.proto.FileStartExtendedMsg;
import com.talnevik.autosync.proto.FileStartMsg;
import com.talnevik.autosync.proto.GetFileMsg;
import com.talnevik.autosync.proto.Message;
import com.talnevik.autosync.proto.Messages;
import com.talnevik.toolkit.AbstractWorker;
import com.talnevik.toolkit.Close;
import com.talnevik.toolkit.cnx.writer.MessageWriter;
import com.talnevik.toolkit.cnx.writer.MsgBuffer;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Used at sender side to read a file and send it chunk by chunk
 */
public class FileSender extends AbstractWorker {

	private final static Log log = Logr.get(FileSender.class);

	public interface Callback {

		void beforeSend(String desc);

		/**
		 * Invoked after file is sent
		 * @param desc info about the file
		 * @return false means worker will stop
		 */
		boolean afterSend(String desc);

		void onError(Throwable e);
	}

	private final String baseDir;
	private final MessageWriter writer;
	private final Callback cb;
	private final boolean extendedStartMsg;

	/**
	 * addFile fills this from another thread; doWork blocks on take until a request arrives.
	 */
	private final BlockingQueue<GetFileMsg> files;

	public FileSender(String name, String baseDir, MessageWriter writer, Callback cb, boolean extendedStartMsg) {

		super(name);
		this.baseDir = baseDir;
		this.writer = writer;
		this.cb = cb;
		this.extendedStartMsg = extendedStartMsg;

		files = new LinkedBlockingQueue<>();
	}

	public void addFile(GetFileMsg getFile) {
		files.offer(getFile);
	}

	@Override
	protected boolean doWork() throws Exception {

		GetFileMsg msg = files.take();
		cb.beforeSend(msg.file);

		String path = baseDir + File.separatorChar + msg.file;
		File file = new File(path);
		FileInputStream fis;
		try {
			// A path that normalizes outside baseDir is treated as a missing file, so the receiver
			// gets a skip message instead of data.
			if (!isInside(baseDir, file)) throw new FileNotFoundException(file.getPath());
			fis = new FileInputStream(file);
			try (FileChannel fChannel = fis.getChannel()) {

				// The extended form also carries length and mod time, read from the file at this
				// moment.
				Message startMsg = extendedStartMsg
					? buildExtendedStartMessage(msg, file)
					: buildStartMessage(msg);

				writer.write(startMsg);

				// read, send chunk by chunk
				while (sendNextChunk(fChannel)) {
				}
			}
		} catch (FileNotFoundException | SecurityException e) {
			// we are unable to read the file
			// it may happen for several reasons:
			//   - file was deleted during sending process
			//   - we do not have permissions to read it
			log.w("Cannot read file: ", file.getPath(), e);
			// The same code 12 is sent whether the file is missing, unreadable, or outside the
			// base dir.
			sendSkipFileMessage(msg);
		}
		return cb.afterSend(msg.file);
	}

	private static boolean isInside(String baseDir, File file) {
		File base = new File(baseDir + File.separatorChar);
		return file.getAbsoluteFile().toPath().normalize()
			.startsWith(base.getAbsoluteFile().toPath().normalize());
	}

	private Message buildStartMessage(GetFileMsg getMsg) {
		FileStartMsg startMsg = new FileStartMsg();
		startMsg.file = getMsg.file;
		startMsg.ruleId = getMsg.ruleId;
		return startMsg;
	}

	private Message buildExtendedStartMessage(GetFileMsg getMsg, File file) {
		FileStartExtendedMsg startMsg = new FileStartExtendedMsg();
		startMsg.file = getMsg.file;
		startMsg.ruleId = getMsg.ruleId;
		startMsg.length = file.length();
		startMsg.modTime = file.lastModified();
		return startMsg;
	}

	private void sendSkipFileMessage(GetFileMsg msg) throws Exception {
		FileSkipMsg skipMsg = new FileSkipMsg();
		skipMsg.ruleId = msg.ruleId;
		skipMsg.file = msg.file;
		skipMsg.code = Errors.CANT_READ_FILE;
		writer.write(skipMsg);
	}

	/**
	 * Not synchronized method
	 *
	 * @return false if file end is reached
	 * @throws Exception if failed to read/send or if thread is interrupted
	 */
	private boolean sendNextChunk(FileChannel srcChannel) throws Exception {

		// A chunk message is a 1-byte type (33) plus up to 64 KiB of data, 65537 bytes in total.
		MsgBuffer chunkBuf = writer.prepareBuffer(MsgSize.FILE_CHUNK_MSG_SIZE);
		chunkBuf.put(Messages.FILE_CHUNK);

		int cnt = chunkBuf.readFrom(srcChannel, MsgSize.FILE_CHUNK_SIZE);
		if (cnt > 0) {
			writer.write(chunkBuf);
		}

		// A short read ends the file. A file of exactly 64 KiB sends one full chunk, then an empty
		// read sends only FileEndMsg. An empty file sends only FileEndMsg.
		if (cnt < MsgSize.FILE_CHUNK_SIZE) {
			// end of the file
			Close.close(srcChannel);
			writer.write(new FileEndMsg());
			return false;
		}
		return true;
	}

	@Override
	protected void onError(Throwable e) {

		// An interrupt during a channel read surfaces as ClosedByInterruptException. It is handled
		// as an interrupt, and the callback's onError is not called.
		if (e instanceof ClosedByInterruptException) {
			onInterrupt(e);
		}
		else {
			super.onError(e);
			cb.onError(e);
		}
	}
}
