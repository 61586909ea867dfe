/*
 * Writes log records and logout updates to a database through a configured JDBC appender. A static
 * initializer reads the column list, the logout SQL and the appender once, and class loading fails
 * if any of them is missing. log fills a BizJDBCLogMessage from a map and passes it to the log4j
 * logger. logout runs the stored update on a connection taken from the appender and commits it.
 */
package com.biz.app.web.logging;

import com.biz.app.common.config.BizConfiguration;
import com.biz.app.common.logging.BizLogManager;
import com.biz.app.common.logging.log4j.appender.BizJDBCAppender;
import com.biz.app.common.logging.log4j.message.BizJDBCLogMessage;
import com.biz.app.common.util.repository.db.BizDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class BizJDBCLogWriter {
	private static final Logger LOG = Logger.getLogger(BizJDBCLogWriter.class);
	private static List columnList = null;
	private static StringBuffer updateSql = new StringBuffer();
	private static BizJDBCAppender appender = null;
	
	static {
		// Throwing from the static initializer makes the class fail to load, so every later use
		// errors instead of running half-configured.
		columnList = BizConfiguration.getInstance().getList("db-logging.columns.column");
		if (columnList == null) {
			LOG.error("Does not exist DB Column Info");
			throw new RuntimeException("Does not exist DB Column Info");
		}
		// The configured logout-sql values are joined with commas into one statement. logout binds
		// exactly three parameters to it, in the order session id, user id, user IP, so the
		// statement needs three placeholders in that order.
		updateSql.append(StringUtils.join(BizConfiguration.getInstance().getStringArray("db-logging.logout-sql"), ","));
		if ("".equals(updateSql.toString())) {
			LOG.error("Does not exist logout sql");
			throw new RuntimeException("Does not exist logout sql");
		}
		
    	String appenderName = BizConfiguration.getInstance().getString("db-logging.log-appender-name");
    	if (appenderName == null) {
    		LOG.debug("Does not exist appender name. [jdbc] will be use for appender name.");
    		appenderName = "jdbc";
    	}
    	
    	// The appender is looked up by this class's package name together with the appender name,
    	// which defaults to jdbc.
    	Object jdbcAppender = BizLogManager.getLogAppener(BizJDBCLogWriter.class.getPackage().getName(), appenderName);
    	if (jdbcAppender == null) {
    		LOG.error("Can not find appender["+appenderName+"]");
    		throw new RuntimeException("Can not find appender["+appenderName+"]");
    	}
    	
    	if (!(jdbcAppender instanceof BizJDBCAppender)) {
    		LOG.error("Appender is not instance of BizJDBCAppender.");
    		throw new RuntimeException("Appender is not instance of BizJDBCAppender.");
    	}
    	
    	appender = (BizJDBCAppender)jdbcAppender;
	}
	
	public static void log(Map logMap) {
		if (columnList != null) {
			BizJDBCLogMessage logMessage = BizJDBCLogMessage.getJDBCLogMessasge(columnList);
			
			int limit = columnList.size();
			for(int i =0; i < limit; i++) {
				// Each configured column name is used as the key into logMap. A column with no
				// entry gets null, and a non-String value throws ClassCastException.
				logMessage.setMessage((String)columnList.get(i),(String)logMap.get(columnList.get(i)));
			}
			
			LOG.info(logMessage);
		} else {
			LOG.debug("Does not exist DB Column Info");
		}
	}
	
	public static void logout(String sessionId,String userId,String userIp) {
		
		if (appender == null) {
    		LOG.error("Does not exist to logging appender");
    		throw new RuntimeException("Does not exist to logging appender");
    	}
		
		if (updateSql == null) {
			LOG.error("Does not exist logout sql");
			throw new RuntimeException("Does not exist logout sql");
		}
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			// The connection comes from the appender. In finally, it and the statement are passed
			// to BizDBUtil.close whether or not the update succeeds.
			conn = appender.getLoggingConnection();
			
			pstmt = conn.prepareStatement(updateSql.toString());
			pstmt.setString(1,sessionId);
			pstmt.setString(2,userId);
			pstmt.setString(3,userIp);
			pstmt.executeUpdate();
			
			conn.commit();
		} catch (Exception e) {
			// On failure the work is rolled back before the error is logged and rethrown as a
			// RuntimeException. If the rollback itself fails, its SQLException is logged and
			// thrown in place of the original error.
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException se) {
				LOG.error(se);
				throw new RuntimeException(se);
			}
			LOG.error(e);
			throw new RuntimeException(e);
		} finally {
			BizDBUtil.close(pstmt);
			BizDBUtil.close(conn);
		}
	}
}
