/*
 * Holds one file's fixed relative path together with its size, modification time, hash and
 * version, which stay mutable through plain setters; toString gives the bare path.
 */
package com.talnevik.autosync;

/**
 * Description of one file, by its path relative to the rule's directory.
 */
public class FileDesc implements Cloneable{

    public final String relPath;

    private long size;
    private long modTime;
    private byte[] hash;
    private int version;

    public FileDesc(String relPath){
        this.relPath = relPath;
    }

    public long getSize(){
        return size;
    }

    public void setSize(long size){
        this.size = size;
    }

    public long getModTime(){
        return modTime;
    }

    public void setModTime(long modTime){
        this.modTime = modTime;
    }

    /**
     * @return the file's hash, or null when none is known
     */
    public byte[] getHash(){
        return hash;
    }

    public void setHash(byte[] hash){
        this.hash = hash;
    }

    public int getVersion(){
        return version;
    }

    public void setVersion(int version){
        this.version = version;
    }

    @Override
    public FileDesc clone(){
        try{
            // Object.clone copies fields shallowly, so the copy shares the original's hash array,
            // while later setHash calls on either object leave the other alone.
            return (FileDesc) super.clone();
        }
        catch(CloneNotSupportedException e){
            // The class implements Cloneable, so this branch is unreachable and becomes an
            // AssertionError.
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString(){
        return relPath;
    }
}
