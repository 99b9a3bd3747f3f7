// Stand-in for the callback interface of the waps ad and points SDK (not the real SDK): only the
// two callbacks MainMidlet implements.
package com.waps;

/**
 * Receives the answer to a points request: a(error) on failure, a(currencyName, total) on success.
 */
public interface e {
    void a(String error);

    void a(String currencyName, int total);
}
