/*
 * Steps through a directory tree one level at a time, delivering each directory it reaches as a
 * Dir to a receiver.
 */
package com.talnevik.autosync.client.fs;

import com.talnevik.toolkit.async.PReceiver;

public interface DirWalker {

    void init(PReceiver<Void, Dir> receiver);

    void moveUp(PReceiver<Void, Dir> receiver);

    void moveDown(int index, PReceiver<Void, Dir> receiver);
}
