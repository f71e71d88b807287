/*
 * Accepts a file unless its name is excluded, either because it starts with a dot while hidden
 * files are excluded, or because it contains any exclude pattern, matched case-insensitively.
 */
package com.talnevik.autosync;

import com.talnevik.toolkit.Filter;

import java.io.File;

public class FileFilter implements Filter<File> {

	private final boolean excludeHidden;
	private final String[] excludeNames;

	public FileFilter(boolean excludeHidden, String[] excludeNames) {

		this.excludeHidden = excludeHidden;
		// Patterns are lowercased once here, so test only has to lowercase the file name.
		if (excludeNames != null) {
			this.excludeNames = new String[excludeNames.length];
			for (int i = 0; i < excludeNames.length; i++) {
				this.excludeNames[i] = excludeNames[i].toLowerCase();
			}
		}
		else {
			this.excludeNames = null;
		}
	}

	public FileFilter(SyncRule syncRule) {

		this(syncRule.excludeHidden, syncRule.excludeNames);
	}

	@Override
	public boolean test(File file) {

		String name = file.getName();
		return !(excludeHidden && isHidden(name)
			|| isNameExcluded(name));
	}

	private boolean isHidden(String name) {

		// Expects a non-empty name.
		return name.charAt(0) == '.';
	}

	private boolean isNameExcluded(String name) {

		if (excludeNames == null) {
			return false;
		}
		for (String excludeName : excludeNames) {
			// This is a substring match: pattern "tmp" excludes both "a.tmp" and "tmpdir".
			if (name.toLowerCase().contains(excludeName)) {
				return true;
			}
		}
		return false;
	}


}
