// Stand-in for Tapjoy's action request handed to purchase and reward callbacks.
package com.tapjoy;

public interface TJActionRequest {
    void completed();
}
