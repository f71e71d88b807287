/*
 * Answers two client requests: a directory-tree listing and the user's configured directories,
 * each with a single reply sent through clt. handleMessage decodes the request into a message
 * object kept for the whole session, builds the reply, and returns this so the session stays
 * current. Any other message type raises ProtocolException with UNSUPPORTED_MSG.
 */
package com.talnevik.autosync.server.session;

import com.talnevik.autosync.proto.DirTreeReplyMsg;
import com.talnevik.autosync.proto.DirTreeReqMsg;
import com.talnevik.autosync.proto.Errors;
import com.talnevik.autosync.proto.Messages;
import com.talnevik.autosync.proto.ProtocolException;
import com.talnevik.autosync.proto.UserDirsReplyMsg;
import com.talnevik.autosync.proto.UserDirsReqMsg;
import com.talnevik.autosync.server.AbstractSession;
import com.talnevik.autosync.server.ClientHandler;
import com.talnevik.autosync.server.ClientStatus;
import com.talnevik.autosync.server.Session;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.Map;

public class DirTreeSession extends AbstractSession {

    private static final Log log = Logr.get(DirTreeSession.class);

    private final ClientStatus client;
    private final DirTreeReqMsg dirTreeReqMsg;
    private final UserDirsReqMsg userDirsReqMsg;

    public DirTreeSession(ClientStatus client, ClientHandler clt) {
        super(clt);
        this.client = client;
        dirTreeReqMsg = new DirTreeReqMsg();
        userDirsReqMsg = new UserDirsReqMsg();
    }

    @Override
    public Session handleMessage(int size, ByteBuffer buf, byte type) {
        switch (type) {
            case Messages.DIR_TREE_REQ:
                // readFrom overwrites the reused request object, so its fields are valid only for
                // this message.
                dirTreeReqMsg.readFrom(buf);
                getDirs(dirTreeReqMsg);
                break;
            case Messages.USER_DIRS_REQ:
                userDirsReqMsg.readFrom(buf);
                getUserDirs(userDirsReqMsg);
                break;
            default:
                throw new ProtocolException(Errors.UNSUPPORTED_MSG, "Wrong message type: "+type);
        }
        return this;
    }

    //TODO Hidden dirs handling
    private void getDirs(DirTreeReqMsg req) {
        DirTreeReplyMsg msg = new DirTreeReplyMsg();
        try {
            DirCollector dc = new DirCollector();
            // A non-empty rootPath walks just that path. A null or empty one walks every
            // filesystem root and then user.home.
            if (req.rootPath != null && !req.rootPath.isEmpty()) {
                //Enumerate browsing dirs
                Files.walkFileTree(Paths.get(req.rootPath),
                        EnumSet.noneOf(FileVisitOption.class),
                        req.depth, dc);
            } else {
                //Enumerate from roots.
                for (Path f : FileSystems.getDefault().getRootDirectories()) {
                    // One DirCollector serves all the walks, so the entries add up across roots.
                    // Because level returns to 0 after each walk, every root and the home
                    // directory are stored as full paths at depth 0.
                    Files.walkFileTree(f,
                            EnumSet.noneOf(FileVisitOption.class),
                            req.depth, dc);
                }
                String home = System.getProperty("user.home");
                if (home != null) {
                    Files.walkFileTree(Paths.get(home),
                            EnumSet.noneOf(FileVisitOption.class),
                            req.depth, dc);
                }
            }
            msg.separator = File.separatorChar;
            msg.count = dc.count;
            // The collector's arrays are passed on as they are and may be longer than count, so
            // count marks how many entries are valid.
            msg.depths = dc.depths;
            msg.names = dc.names;
        } catch (IOException e) {
            log.e("Failed to visit directories.", e);
            // An IOException becomes a ProtocolException with IO_ERROR, and no reply is sent.
            throw new ProtocolException(Errors.IO_ERROR, e.getMessage());
        }
        clt.send(msg);
    }

    private void getUserDirs(UserDirsReqMsg req) {
        UserDirsReplyMsg msg = new UserDirsReplyMsg();
        Map<String, String> dirs = clt.ctx.getUserDirs(client.name);
        // Both arrays are sized from the map and filled in one pass over it, so names[i] and
        // paths[i] always pair up, in the map's iteration order.
        msg.count = dirs.size();
        msg.names = new String[msg.count];
        msg.paths = new String[msg.count];
        int idx = 0;
        for (Map.Entry<String, String> de : dirs.entrySet()) {
            msg.names[idx] = de.getKey();
            msg.paths[idx] = de.getValue();
            idx++;
        }
        clt.send(msg);
    }

    @Override
    public void close() {
        //nothing to release
    }

}
