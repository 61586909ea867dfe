/*
 * Login and logout events are carried between servers as an id, a creation time in milliseconds
 * and a status flag. The two static register methods stamp the current time and pass the event to
 * SessionMonitor.addEvent, which sends it to the configured peers. On the receiving side the event
 * is rebuilt through readExternal and handed to SessionManager, which acts only on logouts. Events
 * are ordered by timestamp.
 */
package com.nortenor.session;

import com.nortenor.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

/**
 * 다른 서버로 전달되는 로그인/로그아웃 이벤트
 */
public class SessionEvent implements Externalizable, Comparable {

    static final long serialVersionUID = 1304031804678079511L;
    private static Logger log = Logger.getLogger(SessionEvent.class);
    private String id;
    private long timestamp;
    private int status;

    /**
     * Externalizable needs this public no-argument constructor; readExternal fills the fields
     * afterwards.
     */
    public SessionEvent() {

    }

    private SessionEvent(String id, long timestamp, int status) {
        this.id = id;
        this.timestamp = timestamp;
        this.status = status;
    }

    public static void registLoginEvent(String id) {

        SessionEvent event = new SessionEvent(id, System.currentTimeMillis(), SessionEvent.STATUS_LOGIN);
        SessionMonitor.addEvent(event);
    }

    public static void registLogoutEvent(String id) {
    	
    	long startTime = Util.getTime();
    	
        SessionEvent event = new SessionEvent(id, System.currentTimeMillis(), SessionEvent.STATUS_LOGOUT);
        SessionMonitor.addEvent(event);
        
        log.debug(Util.getProcTime("SP.registLogoutEvent",startTime));
    }

    public String getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * isLogin compares against 1 only, so any status other than 1 reads as a logout.
     */
    private static final int STATUS_LOGOUT = 0;
    private static final int STATUS_LOGIN = 1;

    public boolean isLogin() {
        if(this.status == STATUS_LOGIN) {
            return true;
        }
        return false;
    }

    @Override
    public int compareTo(Object other) {
        if(other == null || !(other instanceof SessionEvent)) {
            return 0;
        }

        long diff = this.getTimestamp() - ((SessionEvent)other).getTimestamp();
        if(diff > 0) {
            return 1;
        } else if(diff < 0) {
            return -1;
        } else {
            return 0;
        }
    }

    public String toString() {

        // Renders as, for example, "[u1]1:5000" for a login of id u1 at time 5000.
        return new StringBuilder("[").append(this.getId()).append("]").append(this.status).append(":").append(this.getTimestamp()).toString();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(this.id);
        out.writeLong(this.timestamp);
        out.writeInt(this.status);

    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        this.id = (String) in.readObject();

        this.timestamp = in.readLong();
        this.status = in.readInt();

    }

}
