package com.nokia.phone.sdk.concept.ui.widgets;

import com.nokia.phone.sdk.concept.gateway.MEMirrorConnectionPool;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorConnection;
import com.nokia.phone.sdk.concept.gateway.mirror.MirrorOutputStream;

import javax.microedition.lcdui.Ticker;

/**
 * Sends ticker changes to the ticker mirror.
 */
public class TickerStub {
    
    private static String TICKER_MIRROR_PATH  = "com.nokia.phone.sdk.concept.mirrors.lcdui.TickerMirror";
    private static Ticker activeTicker;

    /**
     * Makes the given ticker the active one and sends its text to the mirror.
     *
     * @param ticker a <code>Ticker</code> value
     * @param text a <code>String</code> value
     */
    public static void setTicker(Ticker ticker, String text) {
        // A repeat call with the active ticker sends nothing, even if the text differs.
        if(activeTicker != null && ticker == activeTicker) {
            // This ticker is already active.
            return;
        }
        
        // Remember the active ticker.
        activeTicker = ticker;
        
        MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(1);
        
        // Reserved around the whole request so header and payload go out together; finally always
        // releases it.
        conn.reserve();
        
        try {
            MirrorOutputStream out = conn.getMirrorOutput();
            // The request header names the mirror target and method; the UTF text follows it.
            byte [] reqHdr = MirrorOutputStream.mirrorTargetToBytes(TICKER_MIRROR_PATH, "setTicker", true);

            out.write(reqHdr);
            out.writeUTF(text);
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            conn.release();
        }
    }

    /**
     * Removes the given ticker if it is the active one.
     *
     * @param ticker a <code>Ticker</code> value
     */
    public static void removeTicker(Ticker ticker) {
        // Only the active ticker can be removed; other tickers are ignored.
        if(activeTicker == null || activeTicker != ticker) {
            // We are not removing this ticker.
            return;
        }
        
        // No ticker is active anymore.
        activeTicker = null;
        
        MirrorConnection conn = MEMirrorConnectionPool.getInstance().getConnection(1);
        
        conn.reserve();
        try {
            MirrorOutputStream out = conn.getMirrorOutput();
            byte [] reqHdr = MirrorOutputStream.mirrorTargetToBytes(TICKER_MIRROR_PATH, "removeTicker", true);

            out.write(reqHdr);
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            conn.release();
        }
    }
}
