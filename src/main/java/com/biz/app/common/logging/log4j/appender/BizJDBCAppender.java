/*
 * Extends log4j's JDBCAppender to write buffered logging events to a database, using the SQL text
 * and column list from a BizJDBCLayout. flushBuffer opens a connection for each flush. For each
 * BizJDBCLogMessage it binds the message map to the prepared statement through bindingLogData and
 * executes it. getConnection uses dbPoolType to pick the connection source: DriverManager with the
 * URL alone, a named data source via BizDBUtil, or DriverManager with URL, user and password. The
 * pool type and data source name setters register a basic data source when the two select it.
 */
package com.biz.app.common.logging.log4j.appender;

import com.biz.app.common.logging.log4j.exceptions.BizWrongPropertyValueException;
import com.biz.app.common.logging.log4j.layout.BizJDBCLayout;
import com.biz.app.common.logging.log4j.message.BizJDBCLogMessage;
import com.biz.app.common.util.repository.db.BizDBUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.NamingException;

import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.jdbc.JDBCAppender;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * <b>logging을 위해 사용자 지정을 가능하게 하는 JDBC Appender</b>
 * 
 */
public class BizJDBCAppender extends JDBCAppender {

    /**
     * <code>
     * static initializer<br>
     * 시스템 변수에 xml 파서가 설정되어있지 않을 경우<br> 
     * Crimson 혹은 Xerces 파서를 위해 설정한다.
     * </code>
     */
    static {
        // Runs once per class load. When org.xml.sax.driver is unset, Crimson is tried before
        // Xerces and the first one found is set. If neither is found, the RuntimeException makes
        // class initialization fail.
        String saxParser = System.getProperty("org.xml.sax.driver");
        if (saxParser == null) {
            try {
                Class.forName("org.apache.crimson.parser.XMLReaderImpl");
                System.setProperty("org.xml.sax.driver", "org.apache.crimson.parser.XMLReaderImpl");
            } catch (ClassNotFoundException cnfe) {
                try {
                    Class.forName("org.apache.xerces.parsers.SAXParser");
                    System.setProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");
                } catch (ClassNotFoundException ce) {
                    throw new RuntimeException(
                            "SAX XML Parser가 정의되지 않았습니다.\norg.xml.sax.driver 시스템 파라미터를 설정하십시오.");
                }
            }
        }
    }

    private String sql;
    private String realDriver;
    private String dbPoolType;
    private String dataSourceName;
    private String driver;

    /**
     * <code>{@link org.apache.log4j.jdbc.JDBCAppender}의 
     * buffer에 저장된 log를 db에 적용한다. 
     * {@link org.apache.log4j.jdbc.JDBCAppender#close()}에 의해 호출된다.</code>
     * 
     */
    public void flushBuffer() {
        // Pre-sizes removes so that adding each buffered event in the loop needs no regrowth.
        removes.ensureCapacity(buffer.size());
        // The SQL is taken from the layout on the first flush and kept, so later layout changes
        // are not seen.
        if (sql == null) {
            sql = ((BizJDBCLayout) getLayout()).format();
        }

        Connection conn = null;
        PreparedStatement pstmt = null;

        try {
            conn = this.getConnection();
            // Each executeUpdate commits on its own, so rows written before a failure stay in the
            // database.
            conn.setAutoCommit(true);
            pstmt = conn.prepareStatement(sql);

            Object message;
            Map dataMap = null;
            for (Iterator i = buffer.iterator(); i.hasNext();) {
                LoggingEvent logEvent = (LoggingEvent) i.next();
                message = logEvent.getMessage();

                // Only BizJDBCLogMessage events are written. Any other message is still added to
                // removes, so it leaves the buffer without a row.
                if (message instanceof BizJDBCLogMessage) {
                    dataMap = ((BizJDBCLogMessage) message).getMessageMap();
                    // message를 바인딩한다.
                    bindingLogData(pstmt, dataMap);
                    // 바인딩된 prepared statement를 실행한다.
                    pstmt.executeUpdate();
                }

                LogLog.debug("SQL : " + sql + "\nMESSAGE : " + message);
                removes.add(logEvent);
            }

        } catch (SQLException e) {
            // An SQLException, from connecting or from one row, ends the loop. The event that
            // failed and all later ones were never added to removes, so they stay buffered for the
            // next flush.
            errorHandler.error("Failed to get db connection", e, ErrorCode.FLUSH_FAILURE);
        } finally {
            // 처리된 이벤트를 버퍼에서 삭제: also after a failure, so rows already written are not
            // written again by the next flush.
            buffer.removeAll(removes);
            removes.clear();
            BizDBUtil.close(pstmt);
            BizDBUtil.close(conn);
        }
    }

    /**
     * dataMap의 값들을 layout의 컬럼 순서대로 pstmt에 binding 한다.
     * 
     * @param pstmt {@link java.sql.PreparedStatement}
     * @param dataMap {@link java.util.Map} (HashMap)
     * @throw  {@link java.sql.SQLException}
     */
    private void bindingLogData(PreparedStatement pstmt, Map dataMap)
            throws SQLException {
        // The layout must be a BizJDBCLayout. Columns are bound in list order as 1-based
        // parameters: for [LOG_DATE, MESSAGE] and a map without MESSAGE, parameter 1 gets the date
        // and parameter 2 is set to NULL. Map keys not in the list are ignored.
        List columnList = ((BizJDBCLayout) getLayout()).getColumnList();
        int limit = columnList.size();

        Object data;
        for (int i = 0; i < limit; i++) {
            data = dataMap.get(columnList.get(i));
            if (data != null) {
                pstmt.setObject(i + 1, data);
            } else {
                pstmt.setNull(i + 1, Types.NULL);
            }
        }
    }

    /**
     * logging에 사용하는 connection을 반환한다.
     * 
     * @return
     * @throws Exception
     */
    public Connection getLoggingConnection() throws Exception {
        return getConnection();
    }

    /**
     * dbPoolType에 따라 connection을 얻어온다.
     * 
     * @return
     * @throws SQLException
     */
    protected Connection getConnection() throws SQLException {
        Connection conn = null;
        // Comparisons ignore case; a null dbPoolType matches none of them and takes the last
        // branch.
        if ("dbcp".equalsIgnoreCase(dbPoolType)) {
            // The dbcp type uses only the parent's URL, with no user or password.
            conn = DriverManager.getConnection(super.getURL());
        } else if ("datasource".equalsIgnoreCase(dbPoolType)) {
            // A missing or empty name is refused before any lookup.
            if (dataSourceName == null || "".equals(dataSourceName)) {
                throw new SQLException("log4j.appender.jdbc.dataSourceName 속성에 값이 정의되지 않았습니다.");
            } else {
                try {
                    conn = BizDBUtil.getConnection(dataSourceName);
                } catch (NamingException ne) {
                    LogLog.error("log4j.appender.jdbc.dataSourceName 속성에 정의된 값이 잘못되었습니다.", ne);
                    throw new BizWrongPropertyValueException(
                            "log4j.appender.jdbc.dataSourceName 속성에 정의된 값이 잘못되었습니다.", ne);
                }
            }
        } else if ("basicDataSource".equalsIgnoreCase(dbPoolType)) {
            // basicDataSource 유형은 driver, URL, user, password로 connection을 얻는다.
            conn = DriverManager.getConnection(databaseURL, databaseUser, databasePassword);
        } else {
            // With a real driver set, user, password and the realDriver name are passed together
            // as connection properties.
            if (realDriver == null) {
                conn = DriverManager.getConnection(databaseURL, databaseUser, databasePassword);
            } else {
                Properties properties = new Properties();
                properties.put("user", super.databaseUser);
                properties.put("password", super.databasePassword);
                properties.put("realDriver", realDriver);
                conn = DriverManager.getConnection(databaseURL, properties);
            }
        }
        return conn;
    }

    /**
     * Also hands the name to the parent's setDriver, so the parent handles it as it does any
     * driver.
     */
    public void setRealDriver(String realDriver) {
        this.realDriver = realDriver;
        super.setDriver(realDriver);
    }

    /**
     * Both this setter and setDataSourceName retry registration, so it happens after whichever one
     * completes the datasource and jdbc/basic pair.
     */
    public void setDbPoolType(String dbPoolType) {
        this.dbPoolType = dbPoolType;
        registerBasicDataSource();

    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
        registerBasicDataSource();
    }

    /**
     * The name is kept for registerBasicDataSource as well as passed to the parent.
     */
    public void setDriver(String driver) {
        this.driver = driver;
        LogLog.debug("[=====================================" + driver
                + " Loading =========================================]");
        super.setDriver(driver);
    }

    /**
     * Uses the driver, URL, user and password present at the moment of the call, so they must be
     * set before the setter that completes the pair. A naming failure is only logged as a warning.
     */
    private void registerBasicDataSource() {
        if ("datasource".equalsIgnoreCase(dbPoolType)) {
            if ("jdbc/basic".equalsIgnoreCase(dataSourceName)) {
                try {
                    BizDBUtil.registerBasicDataSource("", "", dataSourceName, driver,
                            super.databaseURL, super.databaseUser, super.databasePassword);
                } catch (NamingException e) {
                    LogLog.warn("BasicDataSource를 등록하지 못하였습니다.", e);
                }
            }
        }
    }
}
