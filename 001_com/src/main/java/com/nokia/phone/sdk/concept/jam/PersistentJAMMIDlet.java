/*
 * A JAMMIDlet whose only change is passing true to its superclass constructor.
 */
package com.nokia.phone.sdk.concept.jam;

public class PersistentJAMMIDlet extends JAMMIDlet
{
    public PersistentJAMMIDlet() {
        super(true);
    }

}
