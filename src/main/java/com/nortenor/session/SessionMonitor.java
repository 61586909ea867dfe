/*
 * Spreads session events across servers over plain TCP with Java serialization. The singleton
 * reads a listen port and a list of peer IPs from SSOConfig. A missing port or an empty peer list
 * leaves the port at 0, which turns off both listening and sending. startMonitor starts one
 * background listener that accepts connections one at a time, reads one SessionEvent from each and
 * applies it through SessionManager. addEvent starts one thread per peer, which connects to the
 * same port with a three-second timeout and writes the event.
 */
package com.nortenor.session;

import com.nortenor.config.SSOConfig;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.apache.log4j.Logger;

public class SessionMonitor implements Runnable {
    private static Logger log = Logger.getLogger(SessionMonitor.class);
    private final static SessionMonitor instance = new SessionMonitor();
    /**
     * Volatile because the listener thread writes it and threads calling startMonitor read it.
     */
    volatile boolean isReady = false;
    long lastChecked = 0;
    int port = 0;
    List ipStrs;

    private SessionMonitor() {
        // A value that is not a number makes parseInt throw while the singleton is built, which
        // fails class initialisation.
        String portStr = SSOConfig.getInstance().getProperty("session.listen.port");
        if(portStr != null) {
            port = Integer.parseInt(portStr);
        }
        // This local shadows the field. A node with no peers also has its port set to 0, so it
        // neither listens nor sends.
        List ipStrs = SSOConfig.getInstance().getProperties("session.send.ip");
        if(ipStrs != null && !ipStrs.isEmpty()) {
            this.ipStrs = ipStrs;
        } else {
            port = 0;
        }
    }

    @Override
    public void run() {
        ServerSocket serverSocket = null;

        try {
            // Any failure, including a failed bind, ends the loop, closes the server socket and
            // resets isReady so a later startMonitor can start a new listener.
            serverSocket = new ServerSocket(port);

            while(true) {
                Socket socket = serverSocket.accept();
                // Connections are handled in turn on this thread, so a slow sender delays the ones
                // after it.
                process(socket);
                isReady = true;
            }

        } catch (Exception e) {
            log.error(new StringBuilder("session listener stopped, port ").append(port), e);
        } finally {

            try {
                if(serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {

            }

            isReady = false;

        }
    }

    private void process(Socket socket) {

        try{

            // only SessionEvent may be deserialized from the socket
            ObjectInputStream inputStream =
                new ObjectInputStream(socket.getInputStream()) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // The stream is turned away at the first class whose name is not exactly
                        // SessionEvent, before any instance is created.
                        if(!SessionEvent.class.getName().equals(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "unexpected class");
                        }
                        return super.resolveClass(desc);
                    }
                };

            SessionEvent event =
                (SessionEvent) inputStream.readObject();

            // One event is read per connection; the socket is closed afterwards, so anything else
            // sent on it is ignored.
            SessionManager.getInstance().applyEvents(event);

        }catch(Exception e){
        	// Failures are logged at debug level only, and the listener keeps accepting.
        	log.debug("logoutEvent receive fail", e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {

            }
        }

    }

    public static void startMonitor() {

    	if(instance.port == 0) {
    		return;
    	}

        // The flag is re-checked under the instance lock so concurrent callers start at most one
        // listener.
        if(!instance.isReady) {
            synchronized(instance) {
                if(!instance.isReady) {
                    // ready from the start, so no second listener starts; the listener resets it when it stops
                    instance.isReady = true;
                    new Thread(instance).start();
                }
            }
        }

    }

    public static void addEvent(SessionEvent event) {

        if(instance.port == 0 || instance.ipStrs == null || instance.ipStrs.isEmpty()) {
            return;
        }

        for(int i=0; i<instance.ipStrs.size(); i++) {
        	
        	log.debug("addEvent Start - ");

            final String ip = (String)instance.ipStrs.get(i);

            System.out.println(new StringBuilder("SessionMonitor _ IP[").append(i).append("] : ").append(ip));

            // Sending runs on its own thread per peer, so the caller does not wait for network
            // I/O.
            new Thread() {

                public void run() {
                    Socket socket = new Socket();
                    try{

                        // Peers are reached on this node's own listen port; a failed connect or
                        // write is logged at debug level and never retried.
                        socket.connect(new InetSocketAddress(ip, instance.port), 3000);
                        ObjectOutputStream outputStream =
                            new ObjectOutputStream(socket.getOutputStream());

                        outputStream.writeObject(event);

                    } catch(IOException e) {
                    	log.debug(new StringBuilder("logoutEvent send fail:").append(event));

                    } finally {
                        try {
                            socket.close();
                        } catch (IOException e) {

                        }
                    }
                }

            }.start();

        }
    }
}
