/*
 * Probes at class initialisation whether File treats "a" and "A" as different paths.
 */
package com.talnevik.toolkit;

import java.io.File;

/**
 * 判断文件系统是否是大小写敏感的
 */
public interface FSCase {
    boolean CASE_SENSITIVE = false == new File("a").equals(new File("A"));
}
