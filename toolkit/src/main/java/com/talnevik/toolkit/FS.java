package com.talnevik.toolkit;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;

/**
 * 文件系统工具类
 */
public class FS {
    /**
     * The case flag selects the name comparison in compareRelativePaths. visitFiles picks its
     * comparator from the constant itself.
     */
    public static enum FileSortStrategy {
        /** no sorting, file listing is in random order */
        NONE(false),
        /** files are sorted according to their name in each directory and conform with 'natural' sorting where upper case letters are sorted before lower case, so e.g. 'Z' before 'a' */
        FILES_FIRST_CS(true),
        /** same as FILES_FIRST_CS sort but case insensitive e.g. 'Z' after 'a' */
        FILES_FIRST_CI(false),
        /** files and dirs are sorted according to their full path name (conforms with 'natural' sorting) */
        BY_PATH_CS(true),
        /** same as BY_PATH_CS sort but case insensitive */
        BY_PATH_CI(false);

        private final boolean cs;

        private FileSortStrategy(boolean caseSensitive) {
            this.cs = caseSensitive;
        }

        public boolean isCaseSensitive() {
            return cs;
        }
    }

    private final static Comparator<File> FILE_COMPARATOR_CS = new FileComparatorCS();
    private final static Comparator<File> FILE_COMPARATOR_CI = new FileComparatorCI();

    private static final Filter<File> ACCEPT_ALL_FILTER = new Filter<File>() {
        @Override
        public boolean test(File t) {
            return true;
        }
    };

    /**
     * File.toURI ends with '/' only for an existing directory, so base must be one for its
     * children to relativize.
     */
    public static String relativize(File base, File file) {
        return relativize(base.toURI(), file);
    }

    /**
     * Returns a '/'-separated path. If file is not under baseUri, URI.relativize returns the file
     * URI unchanged and the absolute path comes back.
     */
    public static String relativize(URI baseUri, File file) {
        URI relativizedUri = baseUri.relativize(file.toURI());
        return relativizedUri.getPath();
    }

    /**
     * Compares '/'-separated paths one segment at a time. With FILES_FIRST strategies, a path that
     * ends in a file sorts before one that goes on into a directory at the same level, so "b.txt"
     * comes before "a/x". Other strategies compare names only, so "a/x" comes before "b.txt".
     */
    public static int compareRelativePaths(String relPath1, String relPath2, FileSortStrategy strategy) {
        int seg = 0;
        do {
            int nextSlash1 = relPath1.indexOf('/', seg);
            int nextSlash2 = relPath2.indexOf('/', seg);
            int segEnd1;
            int segEnd2;
            if (nextSlash1 == -1) { // relPath1 representing a file
                segEnd1 = relPath1.length();
                if (nextSlash2 == -1) { // relPath2 representing a file -> tie breaker is the last path segment name
                    segEnd2 = relPath2.length();
                } else { // relPath2 representing a dir
                    if (strategy == FileSortStrategy.FILES_FIRST_CS || strategy == FileSortStrategy.FILES_FIRST_CI) {
                        return -1; // file before dir
                    } else { // name tie breaker
                        segEnd2 = relPath2.length();
                    }
                }
            } else { // relPath1 representing a dir
                segEnd1 = nextSlash1;

                if (nextSlash2 == -1) { // relPath2 representing a file
                    if (strategy == FileSortStrategy.FILES_FIRST_CS || strategy == FileSortStrategy.FILES_FIRST_CI) {
                        return 1; // dir after file
                    } else { // name tie breaker
                        segEnd2 = relPath2.length();
                    }
                } else { // relPath2 representing a dir
                    segEnd2 = nextSlash2;
                }
            }

            int diff;
            if (strategy.isCaseSensitive()) {
                diff = Str.compare(relPath1, seg, segEnd1, relPath2, seg, segEnd2);
            } else {
                diff = Str.compareIgnoreCase(relPath1, seg, segEnd1, relPath2, seg, segEnd2);
            }
            if (diff != 0) {
                return diff;
            }
            // A zero diff means both segments matched, so segEnd1 serves as the next offset for
            // both paths.
            seg = segEnd1 + 1;
            if (seg < relPath1.length() && seg < relPath2.length()) { // still possible further dir nesting
                continue;
            }

            boolean moreSegs1 = seg < relPath1.length();
            boolean moreSegs2 = seg < relPath2.length();
            // When all segments so far are equal, the path with segments left lies inside a
            // directory and sorts after, so "a" comes before "a/b".
            if (moreSegs1 && moreSegs2 == false) { // relPath2 has no more segments i.e. relPath2 representing a file
                return 1; // dir after file (see above how tie is broken in case relPath1 representing a file)
            }
            if (moreSegs1 == false && moreSegs2) { // relPath1 has no more segments i.e. relPath1 representing a file
                return -1; // file before dir (see above how tie is broken in case both segs are identical)
            }

            // no more segments on both paths
            return 0;
        } while (true);
    }

    /**
     * Deletes depth first and stops at the first failure, leaving what was already removed. A
     * plain file passed as dir is simply deleted, since listFiles returns null for it. A symbolic
     * link is deleted itself; the directory it points to is left alone.
     */
    public static boolean deleteDir(File dir) {
        File files[] = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
                    if (!deleteDir(file)) {
                        return false;
                    }
                } else {
                    if (!file.delete()) {
                        return false;
                    }
                }
            }
        }
        return dir.delete();
    }

    /**
     * Recursive. Attributes are copied for files only. An existing target file makes Files.copy
     * throw FileAlreadyExistsException, since REPLACE_EXISTING is not given.
     */
    public static void copy(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            dst.mkdirs();
            File[] files = src.listFiles();
            if (files != null) {
                for (File file : files) {
                    copy(file, new File(dst, file.getName()));
                }
            }
        } else {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    public static void visitFiles(File startDir, Visitor<File> visitor, FileSortStrategy fileSortStrategy) {
        visitFiles(startDir, visitor, fileSortStrategy, null);
    }

    /**
     * Only non-directory entries reach the visitor. dirFilter decides which directories are
     * listed, startDir included, and null accepts all. NONE ignores dirFilter.
     */
    public static void visitFiles(File startDir, Visitor<File> visitor, FileSortStrategy fileSortStrategy, Filter<File> dirFilter) {
        if (dirFilter == null) {
            dirFilter = ACCEPT_ALL_FILTER;
        }

        switch (fileSortStrategy) {
            case NONE:
                visitFilesNoSort(startDir, visitor);
                break;
            case FILES_FIRST_CS:
                visitFilesFirst(startDir, visitor, FILE_COMPARATOR_CS, dirFilter);
                break;
            case FILES_FIRST_CI:
                visitFilesFirst(startDir, visitor, FILE_COMPARATOR_CI, dirFilter);
                break;
            case BY_PATH_CS:
                visitFilesPathSort(startDir, visitor, FILE_COMPARATOR_CS, dirFilter);
                break;
            case BY_PATH_CI:
                visitFilesPathSort(startDir, visitor, FILE_COMPARATOR_CI, dirFilter);
                break;
            default:
                throw new IllegalArgumentException("Unsupported sort strategy: "
                        + fileSortStrategy);
        }
    }

    /**
     * Only the FILES_FIRST strategies are supported. Any other throws IllegalArgumentException.
     */
    public static void visitTree(File startDir, FSVisitor visitor, FileSortStrategy fileSortStrategy) {
        switch (fileSortStrategy) {
            case FILES_FIRST_CS:
                visitFilesFirst(startDir, visitor, FILE_COMPARATOR_CS);
                break;
            case FILES_FIRST_CI:
                visitFilesFirst(startDir, visitor, FILE_COMPARATOR_CI);
                break;
            default:
                throw new IllegalArgumentException("Unsupported sort strategy: "
                        + fileSortStrategy);
        }
    }

    /**
     * Walks depth-first in whole-path order: a directory's sorted children go in front of its
     * pending siblings. If startDir is a file, it is visited itself.
     */
    private static void visitFilesPathSort(File startDir, Visitor<File> visitor, Comparator<File> fileComparator, Filter<File> dirFilter) {
        Deque<File> dirsToVisit = new ArrayDeque<>();
        File currentDir = startDir;
        do {
            if (currentDir.isDirectory()) {
                if (dirFilter.test(currentDir)) {
                    File[] files = currentDir.listFiles();
                    if (files != null) {
                        // sort children according to their path and add children to dirs queue for next round
                        Arrays.sort(files, fileComparator);
                        // Pushing in reverse leaves the smallest child at the head. Sorted [a, b]
                        // gives a queue of a, b, then the older entries.
                        for (int i = files.length - 1; i >= 0; i--) {
                            File file = files[i];
                            dirsToVisit.addFirst(file);
                        }
                    }
                }
            } else {
                visitor.visit(currentDir);
            }

            currentDir = dirsToVisit.pollFirst();
            if (currentDir == null) { // all dirs are visited
                break;
            }
        } while (true);
    }

	/*
     * This method visits all (filtered) sub files of a dir before any subdir is visited. Each visit sequence is according to the specified
	 * fileComparator.
	 */

    private static void visitFilesFirst(File startDir, Visitor<File> visitor, Comparator<File> fileComparator, Filter<File> dirFilter) {
        // Visits all files of a directory before descending. Subdirectories follow depth-first in
        // comparator order.
        Deque<File> dirsToSort = new ArrayDeque<>();
        Deque<File> dirsToVisit = new ArrayDeque<>();

        File currentDir = startDir;
        do {
            // filter and expand dir
            File[] files = null;
            // A rejected directory, startDir included, contributes neither files nor
            // subdirectories.
            if (dirFilter.test(currentDir)) {
                files = currentDir.listFiles();
            }
            if (files != null) {
                // first sort children by name
                Arrays.sort(files, fileComparator);

                // then visit child files and collect child dirs
                for (File file : files) {
                    if (file.isDirectory()) {
                        dirsToSort.addLast(file);
                    } else {
                        visitor.visit(file);
                    }
                }
            }

            // Moving from the tail of dirsToSort to the head of dirsToVisit keeps the sorted order
            // and puts this directory's children before pending siblings.
            while (dirsToSort.isEmpty() == false) {
                dirsToVisit.addFirst(dirsToSort.removeLast());
            }

            currentDir = dirsToVisit.pollFirst();
            if (currentDir == null) { // all dirs are visited
                break;
            }
        } while (true);
    }

    /**
     * Siblings are chained through nextSibling and parents through parent, so the walk needs no
     * stack and can climb back to emit afterDir.
     */
    private static class DirNode {
        private final File dir;
        private final DirNode parent;
        private DirNode nextSibling;

        private DirNode(File dir, DirNode parent) {
            this.dir = dir;
            this.parent = parent;
        }
    }

    /*
     * The same sequence as visitFilesFirst except that the method call pair beforeDir/afterDir is called for each dir
	 */

    private static void visitFilesFirst(File startDir, FSVisitor visitor, Comparator<File> fileComparator) {
        DirNode currentDirNode = new DirNode(startDir, null);

        do {
            // filter and expand dir
            File[] files = null;
            if (visitor.beforeDir(currentDirNode.dir)) {
                files = currentDirNode.dir.listFiles();
            }
            DirNode firstChildNode = null;
            if (files != null) {
                // then visit child files and collect child dirs
                DirNode lastChildNode = null;
                Arrays.sort(files, fileComparator);
                for (File child : files) {
                    if (child.isDirectory()) {
                        DirNode childNode = new DirNode(child, currentDirNode);
                        if (firstChildNode == null) {
                            firstChildNode = childNode;
                        }
                        if (lastChildNode != null) {
                            lastChildNode.nextSibling = childNode;
                        }
                        lastChildNode = childNode;
                    } else {
                        visitor.visit(child);
                    }
                }
            }

            if (firstChildNode != null) {
                currentDirNode = firstChildNode;
                continue;
            } else {
                visitor.afterDir(currentDirNode.dir);
            }

            // go up through finished parents until one of them has a next sibling
            while (currentDirNode.nextSibling == null && currentDirNode.parent != null) {
                currentDirNode = currentDirNode.parent;
                visitor.afterDir(currentDirNode.dir);
            }

            currentDirNode = currentDirNode.nextSibling;
        } while (currentDirNode != null);
    }

    /**
     * Uses dirsToVisit as a stack, so traversal is depth-first in listFiles order, which is not
     * guaranteed.
     */
    private static void visitFilesNoSort(File startDir, Visitor<File> visitor) {
        Deque<File> dirsToVisit = new ArrayDeque<>();
        File currentDir = startDir;

        do {
            File[] files = currentDir.listFiles();
            if (files != null) {
                for (File child : files) {
                    if (child.isDirectory()) {
                        dirsToVisit.addLast(child);
                    } else {
                        visitor.visit(child);
                    }
                }
            }

            currentDir = dirsToVisit.pollLast();
            if (currentDir == null) { // all dirs are expanded
                break;
            }
        } while (true);
    }

    /**
     * Times less than one second apart count as equal: 1000 and 1999 match, 1000 and 2000 do not.
     */
    public static boolean isSameModTime(long lastModified1, long lastModified2) {
        return Math.abs(lastModified1 - lastModified2) < 1000L;
    }

    /**
     * Splits on the platform separator only, so on Windows "a/b.txt" comes back whole. A trailing
     * separator gives "".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int lastNameSep = path.lastIndexOf(File.separatorChar);
        if (lastNameSep < 0) {
            return path;
        }
        return path.substring(lastNameSep + 1);
    }

    /**
     * Returns null when dir cannot be listed. Otherwise returns the children in case-sensitive
     * name order.
     */
    public static File[] listFilesSorted(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children, FILE_COMPARATOR_CS);
        }
        return children;
    }

    /**
     * Compares the last name segment only, not the full path.
     */
    private static class FileComparatorCS implements Comparator<File> {
        public int compare(File file1, File file2) {
            return file1.getName().compareTo(file2.getName());
        }
    }

    private static class FileComparatorCI implements Comparator<File> {
        public int compare(File file1, File file2) {
            return file1.getName().compareToIgnoreCase(file2.getName());
        }
    }
}
