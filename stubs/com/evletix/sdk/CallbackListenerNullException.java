// Stand-in for the payment SDK (not the vendor's code): thrown when no listener is given.
package com.evletix.sdk;

public class CallbackListenerNullException extends Exception {
}
