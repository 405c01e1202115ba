// Stands in for the Chainway SDK's KeyEventCallback: the C72's trigger key as the simulated reader reports it.
package com.rscja.deviceapi.interfaces;

public interface KeyEventCallback {
    void onKeyDown(int keyCode);

    void onKeyUp(int keyCode);
}
