/*
 * Loads the application's XML configuration once, at class load, and shares it as one
 * CompositeConfiguration. The static initializer runs the private constructor. The constructor
 * takes the file path from the config.file.path system property, or the default, reads it through
 * ConfigurationFactory and adds the result to this composite. getInstance hands out that one
 * instance. Two helpers look up repeated XML elements by an attribute value, and main prints a few
 * sample keys.
 */
package com.biz.app.common.config;

import com.biz.app.common.util.BizResourceUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationFactory;
import org.apache.log4j.Logger;

/**
 * 설정파일의 정보를 읽어들이기 위한 클래스
 * 
 */
public class BizConfiguration extends CompositeConfiguration {
    private static final Logger LOG = Logger.getLogger(BizConfiguration.class);

    /**
     * 설정 파일 경로 (기본 값)
     */
    private static String configFilePath = "config/application.xml";

    /**
     * The only instance: the constructor is private, so every getInstance call returns this
     * object.
     */
    private static BizConfiguration config;
    static {
        config = new BizConfiguration();
    }

    /**
     * 환경설정 파일을 읽어들인다.
     * <p>
     * jvm argument에 설정된 <code>config.file.path</code>의 파일경로를 먼저 확인한다.
     * <p>
     * config.file.path가 설정되어있지 않을경우 <code>"config/application.xml"</code>을 읽어들인다.(기본 값)
     * 
     * @see BizConfiguration#configFilePath
     */
    private void initialize() {
        // A non-null system property overwrites the static default, so the field afterwards holds
        // the path that was actually read.
        String configFile = System.getProperty("config.file.path");
        System.out.println("System.getProperty(\"java.class.path\", \".\") = "
                + System.getProperty("java.class.path", "."));
        if (configFile != null) {
            configFilePath = configFile;
        }

        try {
            LOG.debug("Read Configuration File : " + configFilePath);

            ConfigurationFactory configurationFactory = new ConfigurationFactory();
            // BizResourceUtil turns the path into a URL, ConfigurationFactory reads the file at
            // that URL, and the result is added as a child of this composite.
            configurationFactory.setConfigurationURL(BizResourceUtil.getUrl(configFilePath));
            this.addConfiguration(configurationFactory.getConfiguration());

        } catch (Exception e) {
            LOG.error(e);
            // Any load error is logged and rethrown unchecked, and the constructor catches it.
            throw new RuntimeException(e);
        }
    }

    /**
     * 기본 생성자
     */
    private BizConfiguration() {
        // If initialize throws, the stack trace is printed, setThrowExceptionOnMissing is skipped,
        // and the instance keeps no added configuration.
        try {
            initialize();
            super.setThrowExceptionOnMissing(false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static BizConfiguration getInstance() {
        return config;
    }

    /**
     * property의 중복 element 에서 attribute 값을 비교하여 key로서 존재하는 순번 index값을 가져온다.
     * 
     * @param propertyName
     * @param attributeName
     * @param attributeValue
     * @return int
     */
    public int getIndexOfProperty(String propertyName, String attributeName, String attributeValue) {
        // Builds a key such as repository[@type], which lists that attribute's value for each
        // repeated repository element, and returns the position of attributeValue in that list.
        // For values [file, db] and attributeValue db the result is 1; an absent value gives -1.
        return config.getList(new StringBuffer(propertyName).append("[@").append(attributeName).append("]").toString())
                .indexOf(attributeValue);
    }

    /**
     * property의 중복 element 를 attribute 값을 기준으로 하여 그 아래로 key-value 형태로 이루어진 property를 Map 형태로 가져오게 한다.
     * 
     * @param propertyName
     * @param attributeName
     * @param attributeValue
     * @return Map
     */
    public Map getPropertyMapByAttribute(String propertyName, String attributeName, String attributeValue) {

        StringBuffer propertyNameString = new StringBuffer(propertyName).append("[@").append(attributeName).append("]");
        // The same index selects one repeated element: index 1 gives the subset key repository(1).
        StringBuffer subsetPropertyName = new StringBuffer(propertyName).append("(")
                .append(config.getList(propertyNameString.toString()).indexOf(attributeValue)).append(")");

        // subset strips that prefix, so the map keys are relative, e.g. connection-pool.name.
        Configuration subConfig = config.subset(subsetPropertyName.toString());
        Map resultMap = new HashMap();
        Iterator iterator = subConfig.getKeys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            resultMap.put(key, subConfig.getProperty(key));
        }
        return resultMap;
    }

    public static void main(String[] args) throws Exception {
        BizConfiguration config = BizConfiguration.getInstance();
        System.out.println("admin-console.enable : " + config.getBoolean("admin-console[@enable]"));
        System.out.println("repository.type : " + config.getString("repository[@type]"));
        System.out.println("repository.external : "
                + config.getBoolean("repository.connection-pool[@external]"));

        System.out.println("repository.connection-pool.name : "
                + config.getString("repository.connection-pool.name"));

        List columnList = config.getList("db-logging.columns.column");
        System.out.println(columnList);

        System.out.println(BizConfiguration.class.getPackage().getName());
    }
}
