/*
 * Ties the repository pools to the web application's lifetime. The container's start event opens
 * the pools and, when service.eam.application-preload is true, calls the application loader for
 * the company named by info.ldap.company in SSOConfig; the stop event releases the pools.
 */
package com.biz.app.web.listener;

import com.biz.app.common.config.BizConfiguration;
import com.biz.app.support.BizRepositoryPoolZenritixSupport;
import com.biz.app.support.eam.BizApplicationLoader;
import com.nortenor.config.SSOConfig;
import com.nortenor.exception.SSOException;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

/**
 * Start hook of the web application: repository pools at start (applications
 * preloaded when service.eam.application-preload is on), pools released at stop.
 */
public class BizStartupListener implements ServletContextListener {
	private static final Logger LOG = Logger.getLogger(BizStartupListener.class);

	public void contextInitialized(ServletContextEvent event) {
		try {
			BizRepositoryPoolZenritixSupport.lifecycleEvent("start");
			if (BizConfiguration.getInstance().getBoolean("service.eam.application-preload")) {
				BizApplicationLoader.loadAllApplication(SSOConfig.getInstance().getString("info.ldap.company"));
			}
		} catch (Exception e) {
			// Any failure is logged and swallowed, so the web application still starts; a failed
			// pool start also skips the preload.
			LOG.error("repository start failed", e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		try {
			BizRepositoryPoolZenritixSupport.lifecycleEvent("stop");
		} catch (SSOException e) {
			LOG.error("repository stop failed", e);
		}
	}
}
