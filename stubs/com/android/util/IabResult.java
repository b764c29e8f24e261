// Stand-in for the store's billing service (not rebuilt here): the outcome of a billing call, a
// response code and a message.
package com.android.util;

public class IabResult {
    private final int m_response;
    private final String m_message;

    public IabResult(int response, String message) {
        m_response = response;
        m_message = message;
    }

    public int getResponse() { return m_response; }
    public boolean isSuccess() { return m_response == IabHelper.RESPONSE_OK; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "IabResult: " + m_message + " (response: " + m_response + ")"; }
}
