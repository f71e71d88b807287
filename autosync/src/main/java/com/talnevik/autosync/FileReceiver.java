package com.talnevik.autosync;

import com.talnevik.autosync.proto.Errors;
import com.talnevik.autosync.proto.ProtocolException;
import com.talnevik.toolkit.AbstractWorker;
import com.talnevik.toolkit.async.PermanentRingBuffer;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Used at receiver side to write chunks of data into a file
 */
public class FileReceiver extends AbstractWorker {

	private final static Log log = Logr.get(FileReceiver.class);

	private final static int MSG_CAPACITY = 10;
	private final static int MIN_BUF_SIZE = 64 * 1024;

	public interface Callback {

		/**
		 * Invoked to request the next file to receive
		 * @throws Exception if we want worker to stop
		 */
		void requestNext() throws Exception;

		void beforeReceive(TransferredFile desc) throws Exception;

		/**
		 * Invoked after file is received and handled
		 * @param desc info about the file
		 * @return false means worker will stop
		 */
		boolean afterReceive(TransferredFile desc) throws Exception;

		void onError(Throwable e);
	}

	/* constructor parameters */
	private final String baseDir;
	private final String tempFileSuffix;
	private final StorageHelper helper;
	private final Callback cb;

	// this ring-buffer is used to transfer data between writing thread (incoming) and reading (this) thread
	private final PermanentRingBuffer<FileChunk> chunks;
	/**
	 * writeChunk belongs to the producer thread and readChunk to the worker. Every ring buffer
	 * write or read returns a chunk that the caller reuses.
	 */
	private FileChunk writeChunk, readChunk;

	private boolean fileStarted;

	public FileReceiver(String name, String baseDir, String tempFileSuffix, Callback callback) {

		this(name, baseDir, tempFileSuffix, new FSStorageHelper(), callback);
	}

	public FileReceiver(String name, String baseDir, String tempFileSuffix, StorageHelper helper, Callback cb) {

		super(name);
		this.baseDir = baseDir;
		this.tempFileSuffix = tempFileSuffix;
		this.helper = helper;
		this.cb = cb;
		chunks = new PermanentRingBuffer<>(MSG_CAPACITY, FileChunk.class);
		fileStarted = false;
	}

	private void prepareChunk(int size) {
		// A returned chunk is reused if it is large enough. New chunks are at least 64 KiB, so a
		// size of 0 still allocates 64 KiB.
		if (writeChunk != null && writeChunk.data.capacity() >= size) {
			writeChunk.clear();
		}
		else {
			writeChunk = new FileChunk(Math.max(size, MIN_BUF_SIZE));
		}
	}

	public void startFile(TransferredFile desc) throws InterruptedException {
		// Only one file may be open at a time; calling startFile twice without endFile is a
		// protocol error.
		if (fileStarted) throw new ProtocolException(Errors.SEND_STARTED);
		fileStarted = true;

		prepareChunk(0);
		writeChunk.file = desc;
		writeChunk.last = false;
		writeChunk = chunks.write(writeChunk); // write to ring buffer, wait for the target to read;
	}

	public void skipFile(TransferredFile desc) throws InterruptedException {
		if (fileStarted) throw new ProtocolException(Errors.SEND_STARTED);

		prepareChunk(0);
		writeChunk.file = desc;
		// A skip is a single chunk marked last, so doWork calls no receiveFile and fileStarted
		// stays false.
		writeChunk.last = true;
		writeChunk = chunks.write(writeChunk); // write to ring buffer, wait for the target to read;
	}

	public void write(int cnt, ByteBuffer buf) throws InterruptedException {
		if (!fileStarted) throw new ProtocolException(Errors.SEND_STOPPED);

		//prepare buf for writing
		// check if we have buf with sufficient capacity
		prepareChunk(cnt);

		// write buf to ring buffer, wait for the target to read;
		int oldLim = buf.limit();
		// Copies exactly cnt bytes from buf's position, then restores the limit so the caller
		// keeps the rest of buf.
		buf.limit(buf.position() + cnt);
		writeChunk.data.put(buf);
		buf.limit(oldLim);
		writeChunk = chunks.write(writeChunk);
	}

	public void endFile() throws InterruptedException {
		if (!fileStarted) throw new ProtocolException(Errors.SEND_STOPPED);
		fileStarted = false;

		prepareChunk(0);
		// This empty chunk marked last ends fileReceiveLoop.
		writeChunk.last = true;
		writeChunk = chunks.write(writeChunk); // write "empty" chunk to ring buffer, wait for the target to read;
	}

	@Override
	protected void onStart() throws Exception {

		super.onStart();
		getNextFile();
		getNextFile(); // double buffering: the next file is requested while the current one is received
	}

	private void getNextFile() throws Exception {
		cb.requestNext();
	}

	@Override
	protected boolean doWork() throws Exception {

		// The first chunk of each file carries its descriptor; data chunks are then read inside
		// fileReceiveLoop.
		readChunk = chunks.read(readChunk);

		TransferredFile desc = readChunk.file;
		cb.beforeReceive(desc);

		if (!readChunk.last) {
			receiveFile(desc);
		}
		// Requests another file before afterReceive, keeping one request ahead of the file being
		// received.
		getNextFile();
		return cb.afterReceive(desc);
	}

	private void receiveFile(TransferredFile desc) throws InterruptedException {
		// write the received content to a new or existing file
		StorageHelper.FileWrapper wrapper = helper.prepareFile(baseDir, desc.getTargetPath(), tempFileSuffix);
		log.d("Start writing: ", desc.getSourcePath());
		receiveFileContent(wrapper);
		// Runs only after all chunks are written: it renames the temp file and sets the mod time.
		wrapper.endWriting(desc.getSourceModTime());
		log.d("End writing.");
	}

	private void receiveFileContent(StorageHelper.FileWrapper wrapper) throws InterruptedException {
		try {
			try (FileChannel fileChannel = wrapper.openChannel()) {
				fileReceiveLoop(fileChannel);
			}
		} catch (IOException e) {
			log.e("Failed to write ", wrapper.getAbsolutePath(), e);
			throw new ProtocolException(Errors.IO_ERROR, e.getMessage());
		}
		catch (InterruptedException e) {
			//data is incomplete, file has to be deleted
			wrapper.delete();
			throw e;
		}
	}

	private void fileReceiveLoop(FileChannel fileChannel) throws InterruptedException, IOException {

		do
		{	// get next block of data to write
			readChunk = chunks.read(readChunk);

			// write chunk of data to the file
			readChunk.data.flip(); //set to read
			fileChannel.write(readChunk.data);

		} while (!readChunk.last);
	}

	@Override
	protected void onError(Throwable e) {

		super.onError(e);
		cb.onError(e);
	}

	private static class FileChunk {
		private final ByteBuffer data;
		private TransferredFile file;
		private boolean last;

		private FileChunk(int initBufSize) {
			this.data = ByteBuffer.allocate(initBufSize);
		}

		public void clear() {
			data.clear();
			file = null;
			last = false;
		}
	}
}
