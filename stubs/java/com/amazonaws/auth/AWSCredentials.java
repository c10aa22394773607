package com.amazonaws.auth;

/**
 * Stand-in for the AWS SDK credentials: the key pair a request to S3 is signed with.
 */
public interface AWSCredentials {

    String getAWSAccessKeyId();

    String getAWSSecretKey();
}
