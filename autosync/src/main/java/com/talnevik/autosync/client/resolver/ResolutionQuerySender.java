/*
 * Broadcasts server resolution queries, each carrying the local address it is built for plus the
 * UDP and TCP ports on which this client waits for replies. The port fields stay 0 until a
 * resolver task sets them and keep their last value between sends; closing is forwarded to the
 * registered listener.
 */
package com.talnevik.autosync.client.resolver;

import com.talnevik.autosync.proto.CltBroadcastMsg;
import com.talnevik.toolkit.cnx.BroadcastSender;
import com.talnevik.toolkit.cnx.writer.Writable;
import com.talnevik.toolkit.log.Log;
import com.talnevik.toolkit.log.Logr;

import java.net.InetAddress;

public class ResolutionQuerySender extends BroadcastSender {
    private static final Log log = Logr.get(ResolutionQuerySender.class);
    
    private SenderListener listener;
    private int udpClientPort;
    private int tcpClientPort;

    public ResolutionQuerySender(String address, int port, int magicNumber) {
        super(address, port, magicNumber);
    }
    
    public void setListener(SenderListener listener) {
        this.listener = listener;
    }
    
    public void setUdpClientPort(int udpClientPort) {
        this.udpClientPort = udpClientPort;
    }
    
    public void setTcpClientPort(int tcpClientPort) {
        this.tcpClientPort = tcpClientPort;
    }
    
    @Override
    public void send() {
        log.i("Sending server resolution query.");
        super.send();
    }
    
    @Override
    protected Writable buildMessage(InetAddress address) {
        CltBroadcastMsg msg = new CltBroadcastMsg();
        // getAddress gives the raw address bytes, 4 for IPv4 and 16 for IPv6.
        msg.clientAddr = address.getAddress();
        msg.udpClientPort = udpClientPort;
        msg.tcpClientPort = tcpClientPort;
        return msg;
    }
    
    @Override
    protected void onClose(Throwable e) {
        log.i("Resolution query sender closed.");
        // setListener must have been called before the sender closes, since listener is used
        // without a null check.
        listener.onSenderClose(e);
    }
}
