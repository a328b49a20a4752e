/*
 * Plain holder pairing a cursor index with a visibility flag.
 */
package com.nokia.phone.sdk.prototype.text;

class Cursor  {
      int index;
      boolean visible;
    
  }
