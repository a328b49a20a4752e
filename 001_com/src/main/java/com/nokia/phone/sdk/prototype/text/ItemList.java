/*
 * Vector of Range entries. size returns a counter that only add increments, and get casts elements
 * back to Range.
 */
package com.nokia.phone.sdk.prototype.text;

import java.util.Vector;

class ItemList  {

    private int count = 0;

    Vector entries = new Vector();

    void add( Range index ){
       entries.addElement( index );
       count++;
    }
    
    Range get(int pos){
        return (Range)entries.elementAt( pos );

    }
    int size(){
        return count;
    }

}
