// Stand-in for AppLovin MAX's com.applovin.mediation.MaxError (getMessage only).
package com.applovin.mediation;

public final class MaxError {
    private final String message;

    public MaxError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
