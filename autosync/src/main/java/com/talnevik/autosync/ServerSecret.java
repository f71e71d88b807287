/*
 * Holds SHA-1 and SHA-256 digests of a secret string combined with a server id. buildFrom hashes
 * the same bytes with both algorithms. The has checks treat a null or empty array as absent, and
 * isDefined is true when either digest is present.
 */
package com.talnevik.autosync;

import com.talnevik.toolkit.IO;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * 建立连接的凭证密码
 */
public record ServerSecret(
        byte[] sha1,
        byte[] sha256
) {

    public boolean hasSha1(){
        return sha1 != null && sha1.length > 0;
    }

    public boolean hasSha256(){
        return sha256 != null && sha256.length > 0;
    }

    public boolean isDefined(){
        return hasSha1() || hasSha256();
    }

    public static ServerSecret buildFrom(String secretString,
                                         UUID serverId) throws Exception{
        byte[] sha1 = hash(secretString,
                           serverId,
                           "SHA-1");
        byte[] sha256 = hash(secretString,
                             serverId,
                             "SHA-256");
        return new ServerSecret(sha1,
                                sha256);
    }

    private static byte[] hash(String secretString,
                               UUID serverId,
                               String alg) throws NoSuchAlgorithmException{
        MessageDigest digest = MessageDigest.getInstance(alg);
        // putChar writes each char as 2 bytes, and 16 bytes are reserved for the id; "abc" needs 6
        // + 16 = 22 bytes.
        ByteBuffer secretBuf = ByteBuffer.allocate(secretString.length() * 2 + 16);
        for(int i = 0; i < secretString.length(); i++){
            secretBuf.putChar(secretString.charAt(i));
        }
        IO.writeId(serverId,
                   secretBuf);
        // flip sets the limit to the bytes written and the position to 0, so the digest reads
        // exactly the secret followed by the id.
        secretBuf.flip();
        digest.update(secretBuf);

        return digest.digest();
    }
}
