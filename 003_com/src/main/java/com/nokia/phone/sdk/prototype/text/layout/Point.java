/*
 * Mutable pair of integer x and y coordinates.
 */
package com.nokia.phone.sdk.prototype.text.layout;

class Point {
    int x;
    int y;
}
