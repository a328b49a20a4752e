/*
 * Append-only list of Point values; size reads a separate counter, so items must be added through
 * addItem to keep it matching.
 */
package com.nokia.phone.sdk.prototype.text.layout;

import java.util.Vector;

class ItemList {
    Vector items;
    private int count;

    ItemList() {
        this.count = 0;
        this.items = new Vector();
    }
    void addItem( Point item ) {
        this.items.addElement( item );
        this.count++;
    }
    Point getItem( int index ) {
        return (Point)this.items.elementAt( index );
    }
    int size() {
        return this.count;
    }
}
