// Stand-in for the store's billing service (not rebuilt here): a failed billing call, carrying its
// result.
package com.android.util;

public class IabException extends Exception {
    private final IabResult m_result;

    public IabException(int response, String message) {
        super(message);
        m_result = new IabResult(response, message);
    }

    public IabResult getResult() { return m_result; }
}
