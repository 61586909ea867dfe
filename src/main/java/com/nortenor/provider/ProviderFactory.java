/*
 * Hands out SAML providers and caches one per site name in a static map. The no-argument
 * getProvider asks the metadata whether this node is an identity provider and builds an
 * IdentificationProvider or a ServiceProvider for the current site. getProvider(siteName) always
 * builds a ServiceProvider. getProviderTest skips the cache and uses the test metadata instance.
 */
package com.nortenor.provider;

import com.nortenor.Util;
import com.nortenor.config.SSOConfig;
import com.nortenor.metadata.MetadataRepository;

import java.util.HashMap;
import java.util.Map;

public class ProviderFactory {

	/**
	 * A plain HashMap, read and written only inside the two synchronized getProvider methods,
	 * which share the class lock.
	 */
	static Map<String, CommonProvider> provider = new HashMap<String,CommonProvider>();
	
	
	public static synchronized CommonProvider getProvider() {
		
		Util.getTime();
		
		String siteName = SSOConfig.getSiteName();
		if(!provider.containsKey(siteName)) {
			try {
				if(MetadataRepository.getInstance().isIDP()) {
					CommonProvider newprovider = new IdentificationProvider();
					provider.put(siteName, newprovider);
				} else {
					CommonProvider newprovider = new ServiceProvider(siteName);
					provider.put(siteName, newprovider);
				}
			} catch (Exception e) {
				// Nothing is cached on failure, so the next call for the same site tries to build
				// the provider again.
				throw new IllegalStateException("provider " + siteName + " cannot be made", e);
			}
		}
		
		return provider.get(siteName);
	}
	
	/**
	 * Not synchronized and not cached, so each call builds a new provider.
	 */
	public static CommonProvider getProviderTest() throws Exception {
		   Util.getTime();
	        
	        String siteName = SSOConfig.getSiteName();
	        CommonProvider newprovider = null;
	        MetadataRepository mr = MetadataRepository.getInstanceTest();
            if(mr.isIDP()) {
                newprovider = new IdentificationProvider();
            } else {
                newprovider = new ServiceProvider(siteName);
            }
	        return newprovider;
	}
	
	public static synchronized CommonProvider getProvider(String siteName) {
		
		if(!provider.containsKey(siteName)) {
			try {
				CommonProvider newprovider = new ServiceProvider(siteName);
				provider.put(siteName, newprovider);
			} catch (Exception e) {
				throw new IllegalStateException("provider " + siteName + " cannot be made", e);
			}
		}
		
		return provider.get(siteName);
	}
}
