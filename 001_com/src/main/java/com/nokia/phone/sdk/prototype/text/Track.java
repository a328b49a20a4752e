/*
 * Holds a Vector of items, min and max coordinates, and stride, capacity and used counters.
 */
package com.nokia.phone.sdk.prototype.text;

import java.util.Vector;

class Track {
    Vector  items = new Vector();

    int minX;
    int minY;
    int maxX;
    int maxY;


    int stride;
    int capacity;
    int used;

}
