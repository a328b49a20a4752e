/*
 * Holds a start and an end integer with no check between them.
 */
package com.nokia.phone.sdk.prototype.text;

class Range  {




   int start;

   int end;

}
