/*
 * Walks a remote server's directories one level at a time and caches every listing it has seen.
 * State is a Node tree, a cursor node current, its level, and the matching path text in sb, and up
 * or down moves shift all three together. After a move, the walker answers from cached children or
 * runs a DirTreeTask for sb, and DirAdder grafts the reply under current. taskRunning admits one
 * operation at a time: a call made while another is pending is dropped, and every completion path
 * clears the flag. init can first resolve the server through the SyncManager.
 */
package com.talnevik.autosync.client.fs;

import com.talnevik.autosync.client.ServerDescriptor;
import com.talnevik.autosync.client.SyncManager;
import com.talnevik.toolkit.async.PReceiver;
import com.talnevik.toolkit.async.Receiver;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class RemoteDirWalker implements DirWalker {

    private final ScheduledExecutorService executor;

    private ServerDescriptor srv;
    private final SyncManager mgr;
    private final boolean resolveServer;
    private final AtomicBoolean taskRunning;
    private Node current;
    private int level;
    private StringBuilder sb;
    private char separator;

    public RemoteDirWalker(ServerDescriptor srv, SyncManager mgr, String path, boolean resolveServer,
            ScheduledExecutorService executor) {
        this.srv = srv;
        this.mgr = mgr;
        this.executor = executor;
        this.resolveServer = resolveServer;
        taskRunning = new AtomicBoolean(false);
        // The top node has a null name and sits at level 0; endsWithSeparatorChar and addNodes
        // test for that null.
        current = new Node(null, null);
        level = 0;
        sb = new StringBuilder(128);

        if (path != null && ! path.isEmpty()) {
            sb.append(path);
            parse(path);
        }
    }

    /**
     * Splits the path on either separator and chains one node per component. With '/' as the
     * platform separator, '/myhome/stuff' gives '/' at level 1, 'myhome' at 2 and 'stuff' at 3.
     * 'X:\dir' gives 'X:\' at level 1 and 'dir' at 2, with the drive root keeping its separator. A
     * trailing separator adds no extra node.
     */
    private void parse(String path) {

        int start = 0;

        if (path.charAt(0) == File.separatorChar) {
            // UNIX path like '/myhome/stuff'
            current = new Node(File.separator, current);
            level++;
            start = 1;
        } else if (path.length() >= 3
                && path.charAt(1) == ':'
                && isSeparator(path.charAt(2))) {
            // Windows path like 'X:\dir'
            current = new Node(path.substring(0, 3), current);
            level++;
            start = 3;
        }

        int pos = start;
        for ( ; pos < path.length(); pos++) {
            if (isSeparator(path.charAt(pos))) {
                current = new Node(path.substring(start, pos), current);
                level++;
                start = pos+1;
            }
        }

        if (start < path.length()) {
            current = new Node(path.substring(start), current);
            level ++;
        }
    }

    @Override
    public void init(PReceiver<Void, Dir> receiver) {
        // A call made while a walk is pending returns without notifying the receiver.
        if (taskRunning.compareAndSet(false, true)) {
            if (resolveServer) {
                mgr.resolveServer(srv.getId(), srv.getSSID(),
                        new ServerResolutionReceiver(receiver),
                        executor, true);
            } else {
                new DirTreeTask(srv, mgr, sb.toString(), executor).execute(new DirAdder(receiver));
            }
        }
    }

    @Override
    public void moveUp(PReceiver<Void, Dir> receiver) {
        if (taskRunning.compareAndSet(false, true)) {
            up(receiver);
        }
    }

    private void up(PReceiver<Void, Dir> receiver) {
        // Trims the last component from sb. For '/myhome/stuff' at level 3, it cuts 'stuff' plus
        // the separator, leaving '/myhome'. At level 2 it cuts only 'myhome', because the parent
        // '/' already ends in a separator. At level 1 it cuts the whole '/'. At level 0 the cursor
        // stays put and the top level is reported again.
        if (level > 0) {
            // A remote can be both Windows and Unix :/
            if (level == 1 || (level == 2 && endsWithSeparatorChar(current.parent.name))) {
                // Remove previous only
                sb.setLength(sb.length() - current.name.length());
            } else {
                // Remove previous and separator
                sb.setLength(sb.length() - current.name.length() - 1);
            }
            current = current.parent;
            level--;
        } //else keep at first level

        // Cached children answer at once. The flag is cleared before onSuccess, so the receiver
        // may start the next move from that callback.
        if (current.isLoaded()) {
            receiver.onResult(toDir());
            taskRunning.set(false);
            receiver.onSuccess();
        } else {
            new DirTreeTask(srv, mgr, sb.toString(), executor).execute(new DirAdder(receiver));
        }
    }

    @Override
    public void moveDown(int index, PReceiver<Void, Dir> receiver) {
        if (taskRunning.compareAndSet(false, true)) {
            down(index, receiver);
        }
    }

    private void down(int index, PReceiver<Void, Dir> receiver) {
        // An out-of-range index leaves the cursor in place, and the current directory is reported
        // again.
        if (current.hasChild(index)) {
            current = current.childAt(index);
            // A remote can be both Windows and Unix :/
            if (level == 0 || (level == 1 && endsWithSeparatorChar(current.parent.name))) {
                sb.append(current.name); // NO separator
            } else {
                sb.append(separator).append(current.name);
            }
            level++;
        }

        if (current.isLoaded()) {
            receiver.onResult(toDir());
            taskRunning.set(false);
            receiver.onSuccess();
        } else {
            new DirTreeTask(srv, mgr, sb.toString(), executor).execute(new DirAdder(receiver));
        }
    }

    private static boolean endsWithSeparatorChar(String s) {
        return s != null && ! s.isEmpty() && isSeparator(s.charAt(s.length()-1));
    }

    private static boolean isSeparator(char c) {
        return c == File.separatorChar || c == '\\';
    }

    private Dir toDir() {
        // names() returns the children sorted by name, so an index into Dir.dirs matches childAt.
        return new Dir(level, sb.toString(), current.names());
    }

    /**
     * Rebuilds the listing under node from the depth given for each entry. For the top node, every
     * entry is read starting at depth 0; otherwise entry 0 is skipped and reading starts at depth
     * 1. Example under 'myhome' with entries a, b, c at depths 1, 2, 1: a goes under myhome, b
     * under a, and c back under myhome. A rise in depth always steps exactly one level into the
     * last added node.
     */
    private void addNodes(Node node, DirTreeTask.RemoteDirs dirs) {
        final int startIdx, startDepth;
        if (node.name == null) {
            startIdx = 0;
            startDepth = 0;
        } else {
            startIdx = 1;
            startDepth = 1;
        }

        Node parentNode = node;
        int depth = startDepth;
        Node lastNode = node;
        for (int idx = startIdx; idx < dirs.names.length; idx++) {
            short d = dirs.depths[idx];
            if (d == depth) {
                lastNode = add(dirs.names[idx], parentNode);
            } else if (d < depth) {
                for (int a = depth; a > d; a--) {
                    depth--;
                    parentNode = parentNode.parent;
                }
                lastNode = add(dirs.names[idx], parentNode);
            } else {
                depth ++;
                parentNode = lastNode;
                lastNode = add(dirs.names[idx], parentNode);
            }
        }
    }

    private Node add(String s, Node node) {
        Node node1 = new Node(s, node);
        node.addChild(node1);
        return node1;
    }

    private class ServerResolutionReceiver implements Receiver<ServerDescriptor> {

        private final PReceiver<Void, Dir> receiver;

        private ServerResolutionReceiver(PReceiver<Void, Dir> receiver) {
            this.receiver = receiver;
        }

        @Override
        public void onResult(ServerDescriptor srv) {
            if (srv != null) RemoteDirWalker.this.srv = srv;
        }

        @Override
        public void onSuccess() {
            new DirTreeTask(srv, mgr, sb.toString(), executor).execute(new DirAdder(receiver));
        }

        @Override
        public void onError(Throwable e) {
            taskRunning.set(false);
            receiver.onError(e);
        }
    }

    private class DirAdder implements PReceiver<Void, DirTreeTask.RemoteDirs> {

        private final PReceiver<Void, Dir> receiver;

        private DirAdder(PReceiver<Void, Dir> receiver) {
            this.receiver = receiver;
        }

        @Override
        public void onResult(DirTreeTask.RemoteDirs dirs) {
            separator = dirs.separator;
            // Grafts the reply under current, the node whose path was requested; up and down can't
            // move it while the flag is set.
            addNodes(current, dirs);
            receiver.onResult(toDir());
        }

        @Override
        public void onSuccess() {
            // Every completion path clears the flag before forwarding, so the receiver can start
            // another walk from its callback.
            taskRunning.set(false);
            receiver.onSuccess();
        }

        @Override
        public void onError(Throwable e) {
            taskRunning.set(false);
            receiver.onError(e);
        }

        @Override
        public void onProgress(Void v) {
            receiver.onProgress(v);
        }

        @Override
        public void onCancelled() {
            taskRunning.set(false);
            receiver.onCancelled();
        }
    }

}
