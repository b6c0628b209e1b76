/*
 * Declares an empty public class with no fields or behaviour of its own.
 */
package com.tortarix.mobile.notification;

public class Receiver {
}
