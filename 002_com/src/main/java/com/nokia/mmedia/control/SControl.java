package com.nokia.mmedia.control;

public abstract class SControl {
    /** El identificador del Player en la maquina real */
    protected int playerId;
    
    /** El nombre completo de la clase MMAManager remota */
    protected static final String classPacket = "com.nokia.phone.sdk.concept.mirrors.mma.media.MMAManager"; 
    
    /**
     * Every remote call writes this id right after the request header.
     */
    public SControl(int newPlayerId) {
        playerId = newPlayerId;
    }
}
