package com.amazonaws.services.s3.model;

/**
 * Stand-in for the AWS SDK canned S3 access lists: who may read an uploaded object.
 */
public enum CannedAccessControlList {
    PublicRead
}
