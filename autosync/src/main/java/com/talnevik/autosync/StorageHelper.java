/*
 * Lets the sync code create a target file under a base directory without knowing the storage
 * behind it. prepareFile returns a wrapper. According to its comments, the wrapper opens a write
 * channel, ends writing with a given last-modified time, reports the file's full path and deletes
 * the file.
 */
package com.talnevik.autosync;

import java.io.FileNotFoundException;
import java.nio.channels.FileChannel;

public interface StorageHelper {

    /**
     * 准备目标文件
     */
    FileWrapper prepareFile(String baseDir,
                            String targetPath,
                            String tempSuffix);

    interface FileWrapper {

        /**
         * 开启写入通道
         */
        FileChannel openChannel() throws FileNotFoundException;

        /**
         * 写入结束，指定最后修改时间
         */
        void endWriting(long modTime);

        /**
         * 获取文件完整路径
         */
        String getAbsolutePath();

        /**
         * 删除文件
         */
        void delete();
    }
}
