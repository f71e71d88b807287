/*
 * String keys for categories of user directories: the default root, camera, documents, downloads,
 * movies, music and pictures.
 */
package com.talnevik.autosync;

public interface UserDirs {

    /**
     * 默认根路径
     */
    String DEFAULT_ROOT = "defaultRoot";
    /**
     * 相机图片
     */
    String CAMERA = "camera";
    /**
     * 文档
     */
    String DOCUMENTS = "documents";
    /**
     * 下载
     */
    String DOWNLOADS = "downloads";
    /**
     * 影视剧
     */
    String MOVIES = "movies";
    /**
     * 音乐
     */
    String MUSIC = "music";
    /**
     * 图片
     */
    String PICTURES = "pictures";
}
