package com.amazonaws.mobileconnectors.s3.transfermanager;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;

/**
 * Stand-in for the AWS SDK S3 transfer manager: holds the S3 client that uploads with
 * the given credentials.
 */
public class TransferManager {

    private final AmazonS3Client s3Client;

    public TransferManager(AWSCredentials credentials) {
        s3Client = new AmazonS3Client(credentials);
    }

    public AmazonS3Client getAmazonS3Client() {
        return s3Client;
    }
}
