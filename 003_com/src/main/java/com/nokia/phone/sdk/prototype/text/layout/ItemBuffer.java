/*
 * Mutable record of index bounds, a value range, a count and a Vector of items; the constructor
 * zeroes every int and creates an empty Vector.
 */
package com.nokia.phone.sdk.prototype.text.layout;

import java.util.Vector;

class ItemBuffer {
    int startIndex;
    int endIndex;
    int minValue;
    int maxValue;
    int firstIndex;
    int lastIndex;
    int count;
    Vector items;

    ItemBuffer() {
        this.startIndex = 0;
        this.endIndex = 0;
        this.minValue = 0;
        this.maxValue = 0;
        this.items = new Vector();
        this.firstIndex = 0;
        this.lastIndex = 0;
        this.count = 0;
    }
}
