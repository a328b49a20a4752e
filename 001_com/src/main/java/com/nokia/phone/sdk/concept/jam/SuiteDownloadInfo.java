/*
 * Turns a descriptor URL into a list of download entries. Only a URL ending in ".jad" yields an
 * entry, paired with the jar URL that shares its stem. Any other URL yields an empty Vector.
 */
package com.nokia.phone.sdk.concept.jam;

import java.io.IOException;
import java.util.Vector;

class SuiteDownloadInfo {    
    String label;
    String jadUrl;
    String jarUrl;

    // Only direct .jad URLs are handled; the .jar is assumed to sit next to it.
    static Vector getDownloadInfoFromPage(String root_url) throws IOException {
        Vector result = new Vector();
        SuiteDownloadInfo info = null;
        if (root_url.endsWith(".jad")) {
	    // Cuts off the final "jad" but keeps the dot, so "x/app.jad" becomes "x/app.jar".
	    int i = root_url.length()-3;
	    String thejar = root_url.substring(0,i)+"jar";      
	    info = new SuiteDownloadInfo(root_url, thejar);
	    result.addElement(info);
	} 
        return result;
    }

    SuiteDownloadInfo(final String jadUrl,
                      final String jarUrl) {
        this.jadUrl = jadUrl;
        this.jarUrl = jarUrl;
        // The label shown for the entry is its jar URL.
        this.label = jarUrl;
    }
}
