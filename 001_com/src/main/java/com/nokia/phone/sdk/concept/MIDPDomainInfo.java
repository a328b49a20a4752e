package com.nokia.phone.sdk.concept;

/**
 * Single place to get information regarding security domain the midlet has been installed in.
 */
public class MIDPDomainInfo {
    
    /**
     * Singleton instance
     */
    private static MIDPDomainInfo INSTANCE = null;
    /**
     * Static, so every caller sees one shared value. It is null until setSecurityDomain is called.
     */
    private static String suiteDomain;
    /**
     * Returns singleton instance
     */
    public static MIDPDomainInfo getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new MIDPDomainInfo();
        }
        return INSTANCE;
    }
    
    /**
     * Private constructor
     */
    private MIDPDomainInfo()
    {  
    }
	
   /**
    * Sets the security domain
    * 
    * @param domain security domain for the midlet suite
    */
    public void setSecurityDomain(String domain)
    {
       suiteDomain = domain;
    }
	
   /**
    * Returns the security domain for the midlet suite
    * @return Domain which has been used for signing the midlet suite
    */ 
    public String getSecurityDomain() 
    {
       return suiteDomain;
    }
	
   /**
    * Checks if the midlet suite is trusted
    * @return true, if midlet is running in trusted domain 
    */
    public boolean isTrusted() 
    {
       // Only the plain name "trusted" is matched case-insensitively; "trusted_3rd_party" must
       // match exactly. Throws NullPointerException if no domain was set.
       return ((suiteDomain.equals("trusted_3rd_party")) || (suiteDomain.toLowerCase().equals("trusted"))) ;
    }
	
   /**
    * Checks if the midlet suite is untrusted
    * @return true, if midlet is running in untrusted domain 
    */ 
   public boolean isUntrusted() 
   {
      // Exact, case-sensitive match. A domain must be set first.
      return (suiteDomain.equals("untrusted"));
   }
   
  /**
    * Checks if the midlet suite is runs under manufacturer domain
    * @return true, if midlet is running in manufacturer domain 
    */ 
   public boolean isManufacturer() 
   {
      // Exact, case-sensitive match. A domain must be set first.
      return (suiteDomain.equals("manufacturer"));
   }
    
}
