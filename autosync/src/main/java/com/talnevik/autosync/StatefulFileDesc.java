/*
 * Pairs a FileDesc with a changeable FileStatus that starts as UNCHANGED; each is method compares
 * the current status with one value.
 */
package com.talnevik.autosync;

public class StatefulFileDesc{

    public final FileDesc file;

    private FileStatus status;


    public StatefulFileDesc(FileDesc file){
        this.file = file;

        // A new wrapper counts as unchanged until a caller sets another status.
        status = FileStatus.UNCHANGED;
    }

    public FileStatus getStatus(){
        return status;
    }

    public void setStatus(FileStatus status){
        this.status = status;
    }

    public boolean isNew(){
        return status == FileStatus.NEW;
    }

    public boolean isUnchanged(){
        return status == FileStatus.UNCHANGED;
    }

    public boolean isModified(){
        return status == FileStatus.MODIFIED;
    }

    public boolean isDeleted(){
        return status == FileStatus.DELETED;
    }
}
