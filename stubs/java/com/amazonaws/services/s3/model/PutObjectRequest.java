package com.amazonaws.services.s3.model;

import java.io.File;

/**
 * Stand-in for the AWS SDK S3 upload request: a file to store in a bucket under a key.
 */
public class PutObjectRequest {

    private final String bucketName;
    private final String key;
    private final File file;
    // Kept with the request; the local store has no access control.
    private CannedAccessControlList cannedAcl;

    public PutObjectRequest(String bucketName, String key, File file) {
        this.bucketName = bucketName;
        this.key = key;
        this.file = file;
    }

    public PutObjectRequest withCannedAcl(CannedAccessControlList cannedAcl) {
        this.cannedAcl = cannedAcl;
        return this;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public File getFile() {
        return file;
    }
}
