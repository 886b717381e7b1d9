// Stand-in for the Google Play billing helper's result (billing service, not rebuilt here).
package com.example.android.trivialdrivesample.util;

public class IabResult {
    public static final int OK = 0, USER_CANCELED = 1;
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // Keeps the message as given, whereas the real class appends the response's description.
        this.message = message;
    }

    public int getResponse() { return response; }
    public String getMessage() { return message; }
    public boolean isSuccess() { return response == OK; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
