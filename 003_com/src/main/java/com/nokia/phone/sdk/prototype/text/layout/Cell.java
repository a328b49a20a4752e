/*
 * Plain holder pairing an item index with its selection flag.
 */
package com.nokia.phone.sdk.prototype.text.layout;

class Cell {
    int index;
    boolean selected;
}
