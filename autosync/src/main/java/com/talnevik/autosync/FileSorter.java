/*
 * Compares the current directory tree against a previous listing and labels each visited file NEW,
 * UNCHANGED, MODIFIED or DELETED. sort walks the tree with FS.visitFiles in the order given by the
 * sort strategy, which the previous array must follow as well. visit then advances a cursor
 * through previous, merging two sorted lists. Any previous entries left after the walk are
 * reported as deleted.
 */
package com.talnevik.autosync;

import com.talnevik.toolkit.FS;
import com.talnevik.toolkit.Filter;
import com.talnevik.toolkit.Visitor;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Walks the local FS and creates a list of StatefulFileDesc objects
 */
public class FileSorter implements Visitor<File> {

	private final URI rootDir;
	private final FS.FileSortStrategy sort;
	private final Filter<File> fileFilter;

	private FileDesc[] previous;
	private List<StatefulFileDesc> result;
	/**
	 * This is a cursor into previous; entries before it are already classified.
	 */
	private int currentDesc;

	public FileSorter(String rootDir, boolean followCaseWhenSorting, Filter<File> fileFilter) {

		this.rootDir = new File(rootDir).toURI();
		this.sort = followCaseWhenSorting
			? FS.FileSortStrategy.FILES_FIRST_CS
			: FS.FileSortStrategy.FILES_FIRST_CI;
		this.fileFilter = fileFilter;
	}

	public List<StatefulFileDesc> sort(FileDesc[] previous) {

		this.previous = previous;
		// State is reset on each call, so the same sorter can be reused for another sort.
		result = new ArrayList<>(previous == null ? 16 : previous.length);
		this.currentDesc = 0;
		FS.visitFiles(new File(rootDir), this, sort, fileFilter);
		// the remaining previous files were not found, so they are deleted
		if (previous != null) {
			while (currentDesc < previous.length) {
				deleted(previous[currentDesc++]);
			}
		}
		return result;
	}

	@Override
	public void visit(File file) {

		if (fileFilter != null && !fileFilter.test(file)) {
			return; //a filtered out file won't be visited further
		}

		String relPath = FS.relativize(rootDir, file);

		// For example, with previous [a, c] and visited b: b is greater than a, so a is DELETED
		// and the cursor moves to 1; b is less than c, so b is NEW; c is matched on a later visit.
		if (previous != null)
			while (currentDesc < previous.length) {
				FileDesc prev = previous[currentDesc];

				int comparison = FS.compareRelativePaths(relPath, prev.relPath, sort);
				if (comparison < 0) {
					// this is a new file
					newFile(file, relPath);
					return;
				}
				if (comparison == 0) {
					// A file counts as changed only if its mod time or size differs; the content
					// is not compared.
					if (prev.getModTime() == file.lastModified() && prev.getSize() == file.length()) {
						unchanged(prev);
					} else modified(file, prev);

					currentDesc++;
					return;
				}
				// comparison > 0 ==> previous file is deleted!
				deleted(prev);
				currentDesc++;
			}
		newFile(file, relPath);
	}

	private void modified(File file, FileDesc prev) {

		// The entry is cloned so the caller's previous array keeps its old time and size.
		StatefulFileDesc sfd = new StatefulFileDesc(prev.clone()); // don't modify prev
		sfd.file.setModTime(file.lastModified());
		sfd.file.setSize(file.length());
		sfd.setStatus(FileStatus.MODIFIED);
		result.add(sfd);
	}

	private void unchanged(FileDesc prev) {

		StatefulFileDesc sfd = new StatefulFileDesc(prev);
		sfd.setStatus(FileStatus.UNCHANGED);
		result.add(sfd);
	}

	private void newFile(File file, String relPath) {

		StatefulFileDesc wrapper = new StatefulFileDesc(new FileDesc(relPath));
		wrapper.file.setModTime(file.lastModified());
		wrapper.file.setSize(file.length());
		wrapper.setStatus(FileStatus.NEW);
		result.add(wrapper);
	}

	private void deleted(FileDesc previous) {

		StatefulFileDesc wrapper = new StatefulFileDesc(previous);
		wrapper.setStatus(FileStatus.DELETED);
		result.add(wrapper);
	}
}
