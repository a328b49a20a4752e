package com.nokia.phone.sdk.concept.main;

/** State of the command currently being processed. */
class CommandState {
    /**
     * Plain data holder without logic; fields start at Java defaults: 0, false or null.
     */
    int status;
    int initialCommand;
    int nextCommand;
    boolean forceOverwrite;
    String suiteURL;
    String suiteStorageName;
    String midletNumber;
    boolean removeRMS;
    boolean runOnce;
    boolean fakeRealLifeDomain;
    
    boolean autotest;
    String descriptorName;
    String midletName;
    String midletClassName;
    boolean logoDisplayed;

    /** Reason if the last Run was not successful. */
    String runExceptionMessage;
    
    String securityDomain; 
}
