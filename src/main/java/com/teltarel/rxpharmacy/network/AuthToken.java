/*
 * Holds a token string with creation and expiry times in epoch milliseconds, and can be built only
 * through create.
 */
package com.teltarel.rxpharmacy.network;

public class AuthToken {
    private String token;
    private long expiresAt;
    private long createdAt;

    private AuthToken() {
    }

    public static AuthToken create(int seconds) {
        AuthToken token = new AuthToken();

        long currentTimeMillis = System.currentTimeMillis();
        // The 1000L makes the product a long, so large inputs do not overflow int. For example,
        // 3,000,000 seconds is 3,000,000,000 ms, which is beyond the int maximum.
        long expiryTimeMillis = currentTimeMillis + (seconds * 1000L);

        // The token string starts as null, and both timestamps receive the computed expiry
        // instant.
        token.token = null;
        token.expiresAt = expiryTimeMillis;
        token.createdAt = expiryTimeMillis;

        return token;
    }

    public String getToken() {
        return token;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }
}
