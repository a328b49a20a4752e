package com.nokia.mmedia.control;

/**
 * Holds only a no-op setter; the creator passed in is never stored or used.
 */
public class SVideoControl {    

    /**
     * Accepts an MMCreator; does nothing with it.
     */
    public static final void setMMCreator(MMCreator creator) {
    }
    
}
