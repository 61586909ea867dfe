/*
 * Builds one BizApplication tree while a SAX parser streams an XML document. An application
 * element creates the root object, and each later resource element becomes a BizResource placed
 * under either a resource read earlier or the application itself. The only state is the
 * application field, so a caller parses the document with this handler and then reads the result
 * through getApplication.
 */
package com.biz.app.eam.xml;

import com.biz.app.eam.domain.BizApplication;
import com.biz.app.eam.domain.BizResource;
import com.biz.app.eam.domain.BizResourcePermission;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * BizApplication loading용 SAX Handler
 *
 */
public class BizApplicationContentHandler extends DefaultHandler {
    /**
     * Null until an application element is seen; a second application element replaces it.
     */
    private BizApplication application;
    
    public BizApplication getApplication() {
        return application;
    }

    /**
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String namespaceURI, String localName, String name, Attributes atts) throws SAXException {
        if (name.equals("application")) {
            application = new BizApplication(
                    atts.getValue("houseCode"),
                    atts.getValue("siteName"),
                    atts.getValue("code"),
                    atts.getValue("code"),
                    atts.getValue("name"));
            // A missing or non-numeric permission attribute makes Integer.parseInt throw
            // NumberFormatException out of the parse.
            application.setPermission(BizResourcePermission.getPermission(Integer.parseInt(atts.getValue("permission"))));
        } else if (name.equals("resource")) {
            BizResourcePermission permission = BizResourcePermission.getPermission(Integer.parseInt(atts.getValue("permission")));
            // Needs an application element earlier in the document, since the house and company
            // codes are read from it.
            BizResource resource = new BizResource(
                    application.getHouseCode(),
                    application.getCompanyCode(),
                    atts.getValue("code"),
                    atts.getValue("name"));
            resource.setResourceValue(atts.getValue("value"));
            resource.setResourceOrder(atts.getValue("order"));
            resource.setPermission(permission);
            // Only resources already read can be found, so a parent must come before its children;
            // an unknown or absent parentCode attaches the resource at application level.
            BizResource parentResource = (BizResource)application.findResource(atts.getValue("parentCode"));
            if (parentResource == null) {
                application.addChild(resource, permission);
            } else {
                parentResource.addChild(resource, permission);
            }
        }
    }
}
