/*
 * Records logouts when HTTP sessions end. When a session is destroyed and
 * db-logging[@logout-enable] is true in BizConfiguration, it reads the user id and IP stored in
 * the session and hands them, with the session id, to BizJDBCLogWriter.logout. Session creation is
 * ignored.
 */
package com.biz.app.web.listener;

import com.biz.app.common.config.BizConfiguration;
import com.biz.app.web.logging.BizJDBCLogWriter;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public class BizHttpSessionListener implements HttpSessionListener
{
    private static final Logger LOG = Logger.getLogger(BizHttpSessionListener.class);
    
    public BizHttpSessionListener() {
    	LOG.debug("BizHttpSessionListener created.");
    }
    
    /* (non-Javadoc)
     * @see javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http.HttpSessionEvent)
     */
    public void sessionCreated(HttpSessionEvent sessionEvent) {
    }
    
    /* (non-Javadoc)
     * @see javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.http.HttpSessionEvent)
     */
    public void sessionDestroyed(HttpSessionEvent sessionEvent) {
        HttpSession session = sessionEvent.getSession();
        LOG.debug(session.getId() + " destroyed.");
        
        // 로그아웃 정보 기록
        if(BizConfiguration.getInstance().getBoolean("db-logging[@logout-enable]")) {
        	String sessionId = session.getId();
        	// The attribute names are configuration values, so they must match the names used when
        	// the attributes were stored. An attribute that was never set arrives as null and is
        	// passed on as is.
        	String userId = (String)session.getAttribute(BizConfiguration.getInstance().getString("token-key.user-id"));
        	String userIp = (String)session.getAttribute(BizConfiguration.getInstance().getString("token-key.user-ip"));
        	
        	// A RuntimeException from the database write is not caught here, so it leaves this
        	// callback.
        	BizJDBCLogWriter.logout(sessionId,userId,userIp);
        }
    }
}
