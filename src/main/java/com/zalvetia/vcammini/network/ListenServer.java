/*
 * Serves a small HTTP protocol on a raw ServerSocket at port 5000. An accept-loop thread starts
 * one thread per connection. That thread parses the request in getRequest, answers through action
 * and mCallback, and then closes the socket. POST /subscribe and /unsubscribe update the
 * subscriber list in MachineState. GET /sdp returns the stored SDP text with its placeholders
 * filled in. A null result from the callback is sent as a 400 response.
 */
package com.zalvetia.vcammini.network;

import com.zalvetia.vcammini.domian.MobileClient;
import com.zalvetia.vcammini.system.MachineState;
import com.zalvetia.vcammini.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public class ListenServer implements Server {

    private ServerSocket mSsocket;
    private Thread listenThread;
    /**
     * okReturns and errorReturns are fixed status and header blocks; okReturns ends with a blank
     * line, so the body follows it at once.
     */
    private byte[] okReturns = "HTTP/1.1 200 OK\nContent-Type: text/plain; charset=us-ascii\n\n".getBytes();
    private byte[] errorReturns = "HTTP/1.1 400 ERROR\n".getBytes();

    public interface HttpCallback{
        String handleRequest(HttpRequest req);
    }

    /**
     * Returns the response body, or null for an unknown path, an invalid client or any exception.
     * A missing video or audio parameter makes parseInt throw, which ends as null.
     */
    private HttpCallback mCallback = new HttpCallback(){
        @Override
        public String handleRequest(HttpRequest req) {
            try {
                if (req.isPost()) {
                    if ("/subscribe".equals(req.getPath())) {
                        MobileClient mc = new MobileClient(
                                Integer.parseInt(req.getParams("video")),
                                Integer.parseInt(req.getParams("audio")),
                                req.fromIPAddr);
                        if(mc.isValid()){
                            MachineState.getInstance().touchSubscriber(mc);
                            return "ok";
                        }
                    }else if("/unsubscribe".equals(req.getPath())){
                            MachineState.getInstance().removeSubscriber(req.fromIPAddr);
                            return "ok";
                    }

                } else {
                    if ("/sdp".equals(req.getPath())) {
                        String mSdpString = MachineState.getInstance().getSdpString();
                        // The destIPAddr placeholder gets this device's address. The port
                        // placeholders are filled only if the caller is a valid subscriber,
                        // otherwise they stay in the text.
                        String sdpWithDest = StringUtils.replace(mSdpString, "destIPAddr",
                                MachineState.getInstance().getLocalIpAddress());

                        Iterator<MobileClient> iter = MachineState
                                .getInstance().getValidSubscribers();
                        while (iter.hasNext()) {
                            MobileClient mc = iter.next();
                            if (mc.getIP().equals(req.fromIPAddr)) {
                                sdpWithDest = StringUtils.replace(sdpWithDest, "theAudioPort",
                                        String.valueOf(mc.getAudioPort()));
                                sdpWithDest = StringUtils.replace(sdpWithDest, "theVideoPort",
                                        String.valueOf(mc.getVideoPort()));
                                break;
                            }
                        }
                        return sdpWithDest;
                    }
                }
            } catch (Exception e) {
                Utils.e(e);
            }
            return null;
        }
    };


    /**
     * Only the length of this array is used: it caps the body read in getRequest at 500
     * characters.
     */
    private char[] mBuffers = new char[500];


    public ListenServer() throws IOException {
    }

    @Override
    public synchronized void release() {
        if(mSsocket != null)
            stop();
    }

    @Override
    public synchronized void start() {
        if(!isStarted()){
            newListenThread().start();
        }
    }

    @Override
    public synchronized void stop() {
        try {
            if (mSsocket != null) {
                mSsocket.close();
            }
            mSsocket = null;
        } catch (IOException e) {
            Utils.e(e);
        }
        if (listenThread != null) {
            listenThread.interrupt();
            listenThread = null;
        }
    }

    @Override
    public boolean isStarted() {
        return listenThread != null && listenThread.isAlive();
    }

    private Thread newListenThread() {
        // Stops any earlier listener and closes its socket before binding a new one on the same
        // port.
        stop();
        try {
            mSsocket = new ServerSocket(5000);
        } catch (IOException e) {
            Utils.e(e);
        }

        listenThread = new Thread() {
            @Override
            public void run() {
                int exceptionMeet = 0;
                // stop closes the socket, which makes accept throw. The closed-socket check then
                // ends the loop.
                while (true) {
                    try {
                        final Socket clientSocket = mSsocket.accept();

                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    HttpRequest req = getRequest(clientSocket);
                                    action(req, clientSocket);
                                } catch (Exception e) {
                                    Utils.e(e);
                                } finally {
                                    try {
                                        clientSocket.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }.start();
                    } catch (Exception e) {
                        // The error count is never reset, so the loop ends on the sixth failure
                        // over the thread's life, even if accepts succeed in between. It also ends
                        // at once when the socket is null or closed, for example after a failed
                        // bind.
                        exceptionMeet++;
                        Utils.e(e);
                        if (exceptionMeet >5 || mSsocket == null
                                || mSsocket.isClosed()) {
                            Utils.e("RTP Listen Server break in exception");
                            break;
                        } else {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e1) {
                                return;
                            }
                        }
                    }
                }
            }
        };
        return listenThread;
    }

    private void action(HttpRequest req, Socket _s) {
        // An invalid request gets no reply; the caller's finally block still closes the socket.
        if (req == null || !req.isValid()) {
            return;
        }

        OutputStream ots = null;

        try {
            ots = _s.getOutputStream();
            String rs = mCallback.handleRequest(req);
            if (rs != null) {
                ots.write(okReturns);
                ots.write(rs.getBytes());
            } else {
                ots.write(errorReturns);
            }
            ots.flush();
        } catch (Exception e) {
            Utils.e(e);
        } finally {
            try {
                ots.close();
            } catch (Exception e) {
            }
        }
    }

    private HttpRequest getRequest(Socket _s) throws IOException {
        String[] token;
        String line;
        HttpRequest req = new HttpRequest();
        req.fromIPAddr = _s.getRemoteSocketAddress().toString().split(":")[0]
                .substring(1);
        InputStream ins = _s.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
        int contentLength = 0;

        line = reader.readLine();
        // Reads header lines until the blank line that ends the headers. isBlank also treats the
        // null returned at end of stream as the end.
        while (!StringUtils.isBlank(line)) {
            // The request line has no header colon
            if (line.length() > 0) {
                if (line.indexOf(":") <= 0) {
                    token = line.split("\\s");
                    if (token.length > 1) {
                        req.method = token[0];
                        req.path = token[1];
                    }
                } else if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) {
                    try {
                        contentLength = Integer.parseInt(line.substring(15).trim());
                    } catch (NumberFormatException e) {
                    }
                }
            }
            line = reader.readLine();
        }
        int idx = 0;
        char[] buffers = new char[mBuffers.length];
        // Reads one character at a time while under the declared length or while the reader
        // already has data. The read stops at the buffer size, at end of stream, or when the data
        // is used up.
        while (idx < buffers.length && (idx < contentLength || reader.ready())) {
            if (reader.read(buffers, idx, 1) < 0) {
                break;
            }
            idx++;
        }
        if(idx>0){
            char[] slice = new char[idx];
            for(int i=0;i<idx;i++){
                slice[i] = buffers[i];
            }
            String data = new String(slice);
            req.setData(data);
        }
        return req;
    }

}
