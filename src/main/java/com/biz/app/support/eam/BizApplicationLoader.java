package com.biz.app.support.eam;

import com.biz.app.common.config.BizConfiguration;
import com.biz.app.eam.domain.BizApplication;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Application을 불러오는 클래스
 * Repository Type에 따라서 해당 Loader를 통해 loading 진행
 * 
 * @see com.biz.app.support.eam.db.BizApplicationLoader
 * @see com.biz.app.support.eam.ldap.BizApplicationLoader
 */
public class BizApplicationLoader {
    private static final Logger LOG = Logger.getLogger(BizApplicationLoader.class);
    
    /**
     * Stays null until loadAllApplication runs, so getApplication throws NullPointerException
     * before that.
     */
    private static Map applicationMap = null;

    private BizApplicationLoader() {}
    
    /** 
     * Getter
     * 
     * @return Map<application code, {@link BizApplication}>
     */
    public static Map getApplicationMap() { return applicationMap; }
    
    /**
     * Application code에 맞는 Application Object를 찾아서 리턴 
     * 
     * @param applicationCode
     * @return BizApplication - Loading된 Application Object
     * @see com.biz.app.eam.domain.BizApplication
     */
    public static BizApplication getApplication(String applicationCode) {
        return (BizApplication)applicationMap.get(applicationCode);
    }

    /** 
     * Repository에 등록된 모든 Application을 load
     * 
     * <li>Repository Type에 따라서 해당 Loader를 통해 loading 진행 
     * 
     * @param siteName String
     */
    public static void loadAllApplication(String siteName) {
        // Only "DB", case-insensitive, selects the database loader; any other type, including
        // none, uses the LDAP loader.
        if("DB".equalsIgnoreCase(BizConfiguration.getInstance().getString("repository[@type]"))) {
            LOG.debug("Called com.biz.app.support.eam.db.BizApplicationLoader.loadAllApplication()");
            // The map is replaced by whatever the chosen loader returns.
            applicationMap = com.biz.app.support.eam.db.BizApplicationLoader.loadAllApplication(siteName);
        } else {
            LOG.debug("Called com.biz.app.support.eam.ldap.BizApplicationLoader.loadAllApplication()");
            applicationMap = com.biz.app.support.eam.ldap.BizApplicationLoader.loadAllApplication(siteName);
        }
    }
}
