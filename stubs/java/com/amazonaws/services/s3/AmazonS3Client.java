package com.amazonaws.services.s3;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the AWS SDK S3 client. S3 cannot be reached here, so putObject stores the file's
 * bytes as <bucket>/<key> under the folder "s3" in java.io.tmpdir (on a device that is the app's
 * cache folder; under Robolectric it is the host's temporary folder). A missing credential, bucket,
 * key or file, or a failed copy, throws.
 */
public class AmazonS3Client {

    private final AWSCredentials credentials;

    public AmazonS3Client(AWSCredentials credentials) {
        this.credentials = credentials;
    }

    public void putObject(PutObjectRequest request) {
        if (credentials == null || credentials.getAWSAccessKeyId() == null || credentials.getAWSSecretKey() == null
                || (credentials instanceof BasicSessionCredentials
                    && ((BasicSessionCredentials) credentials).getSessionToken() == null)) {
            throw new IllegalStateException("S3 upload refused: no AWS credentials");
        }
        if (request.getBucketName() == null || request.getKey() == null || request.getFile() == null) {
            throw new IllegalArgumentException("S3 upload needs a bucket, a key and a file");
        }
        File stored = new File(new File(System.getProperty("java.io.tmpdir"), "s3"),
                request.getBucketName() + File.separator + request.getKey());
        try {
            stored.getParentFile().mkdirs();
            Files.copy(request.getFile().toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("S3 upload failed for " + request.getKey(), e);
        }
    }
}
