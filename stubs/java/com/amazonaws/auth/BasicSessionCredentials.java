package com.amazonaws.auth;

/**
 * Stand-in for the AWS SDK temporary credentials: a key pair with its session token. Null values
 * are kept; an upload with them fails.
 */
public class BasicSessionCredentials implements AWSCredentials {

    private final String accessKeyId;
    private final String secretKey;
    private final String sessionToken;

    public BasicSessionCredentials(String accessKeyId, String secretKey, String sessionToken) {
        this.accessKeyId = accessKeyId;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
    }

    @Override
    public String getAWSAccessKeyId() {
        return accessKeyId;
    }

    @Override
    public String getAWSSecretKey() {
        return secretKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }
}
