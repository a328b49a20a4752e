package com.nokia.phone.sdk.concept.ui;

/**
 * This class is a handler for call requests.
 * It only prints the requested phone number.
 */
public class PhoneDial {

  public PhoneDial() {
  }
  
  /**
   * Nothing is dialled; the number goes to standard output and true is always returned.
   */
  public static boolean call(String phoneNumber) {
    System.out.println("phoneNumber is call "+phoneNumber);
    return true;
  }
}
