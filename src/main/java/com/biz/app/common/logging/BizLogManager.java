package com.biz.app.common.logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * LogManager 클래스를 util class로 재작성 한다.
 * 
 */
public class BizLogManager {
    private static boolean printClassName = true;
    private static boolean printMethodName = true;
    private static boolean printFileName = false;
    private static boolean printLineNumber = false;

    private BizLogManager() {
    }

    /**
     * @return the printClassName
     */
    public static boolean isPrintClassName() {
        return printClassName;
    }

    /**
     * @param printClassName the printClassName to set
     */
    public static void setPrintClassName(boolean printClassName) {
        BizLogManager.printClassName = printClassName;
    }

    /**
     * @return the printMethodName
     */
    public static boolean isPrintMethodName() {
        return printMethodName;
    }

    /**
     * @param printMethodName the printMethodName to set
     */
    public static void setPrintMethodName(boolean printMethodName) {
        BizLogManager.printMethodName = printMethodName;
    }

    /**
     * @return the printFileName
     */
    public static boolean isPrintFileName() {
        return printFileName;
    }

    /**
     * @param printFileName the printFileName to set
     */
    public static void setPrintFileName(boolean printFileName) {
        BizLogManager.printFileName = printFileName;
    }

    /**
     * @return the printLineNumber
     */
    public static boolean isPrintLineNumber() {
        return printLineNumber;
    }

    /**
     * @param printLineNumber the printLineNumber to set
     */
    public static void setPrintLineNumber(boolean printLineNumber) {
        BizLogManager.printLineNumber = printLineNumber;
    }

    /**
     * level이 설정된 모든 logger의 이름과 level의 정보를 얻는다. RootLogger는 맨 앞에 둔다.
     * 
     * @return List : [([class BizLoggerInfo], [loggerName], [level]) ... ]
     */
    public static List getLoggerList() {
        List loggerList = new ArrayList();
        Logger logger;
        Enumeration loggers = LogManager.getCurrentLoggers();
        while (loggers.hasMoreElements()) {
            logger = (Logger) loggers.nextElement();
            // getCurrentLoggers never includes the root logger, so the root is added separately
            // below.
            if (logger.getLevel() != null) {
                loggerList.add(new BizLoggerInfo(logger.getName(), logger.getLevel().toString()));
            }
        }
        // Sorting happens before the root entry is inserted, so "RootLogger" stays at index 0 and
        // is not mixed into the name order.
        Collections.sort(loggerList);
        loggerList.add(0,
                new BizLoggerInfo("RootLogger", LogManager.getRootLogger().getLevel().toString()));

        return loggerList;
    }

    /**
     * 해당 log이름을 가진 logger의 정보를 불러와 LoggerInfo 객체로 반환한다.
     * 
     * @param loggerName
     * @return [class LoggerInfo]
     */
    public static BizLoggerInfo getLogger(String loggerName) {
        Logger logger = null;
        // "RootLogger" is the name this class uses for the root logger. Any other name goes
        // through LogManager.getLogger, which creates the logger if it does not exist yet.
        if ("RootLogger".equals(loggerName)) {
            logger = LogManager.getRootLogger();
        } else {
            logger = LogManager.getLogger(loggerName);
        }
        // A logger without its own level reports the level it inherits.
        return new BizLoggerInfo(loggerName, logger.getEffectiveLevel().toString());
    }

    /**
     * 해당 logger의 특정 이름을 가진 appender를 반환한다.
     * 
     * @param loggerName
     * @param appenderName
     * @return Appender
     */
    public static Appender getLogAppener(String loggerName, String appenderName) {
        // Logger.getLogger also creates an unknown logger. The result is null when no appender has
        // that name.
        return Logger.getLogger(loggerName).getAppender(appenderName);
    }

    /**
     * 해당 logger의 level을 변경한다.
     * 
     * @param loggerName
     * @param level
     */
    public static void changeLogLevel(String loggerName, String level) {
        Logger logger = null;
        if ("RootLogger".equals(loggerName)) {
            logger = LogManager.getRootLogger();
        } else {
            logger = LogManager.getLogger(loggerName);
        }
        // Level.toLevel falls back to DEBUG for an unrecognized level string. A typo therefore
        // lowers the threshold and does not fail.
        logger.setLevel(Level.toLevel(level));
    }

    /**
     * 해당 logger의 level을 변경한다.
     * 
     * @param loggerInfo
     */
    public static void changeLogLevel(BizLoggerInfo loggerInfo) {
        Logger logger = null;
        if ("RootLogger".equals(loggerInfo.getName())) {
            logger = LogManager.getRootLogger();
        } else {
            logger = LogManager.getLogger(loggerInfo.getName());
        }
        logger.setLevel(Level.toLevel(loggerInfo.getLevel()));
    }

    /**
     * 모든 logger의 level을 변경한다.
     * 
     * @param level
     */
    public static void changeAllLogLevel(String level) {
        Logger logger;
        Enumeration loggers = LogManager.getCurrentLoggers();
        while (loggers.hasMoreElements()) {
            logger = (Logger) loggers.nextElement();
            // Loggers without an explicit level are left untouched, so they keep inheriting, now
            // from the root that is changed below.
            if (logger.getLevel() != null) {
                logger.setLevel(Level.toLevel(level));
            }
        }
        LogManager.getRootLogger().setLevel(Level.toLevel(level));
    }
}
