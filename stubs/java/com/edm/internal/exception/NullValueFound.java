// Stand-in for the platform library's exception for a missing value (com.edm.internal, not served).
package com.edm.internal.exception;

public class NullValueFound extends Exception {
}
