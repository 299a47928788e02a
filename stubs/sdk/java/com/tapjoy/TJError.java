// Stand-in for Tapjoy's error: its message.
package com.tapjoy;

public class TJError {
    public String message;
}
