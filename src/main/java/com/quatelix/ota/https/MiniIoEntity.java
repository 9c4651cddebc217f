/*
 * Mutable holder for a set of object-storage access values: key, secret, token, region, endpoint,
 * bucket, cloud type and cloud path. Every field starts null and each setter stores its argument
 * as given, so a reader must handle null for any field it did not see set.
 */
package com.quatelix.ota.https;

/**
 * S3 / MinIO 临时凭证信息
 */
public class MiniIoEntity {
    /**
     * The getters and setters do no trimming or validation, so an empty or null value passes
     * through unchanged.
     */
    private String key;
    private String secret;
    private String token;
    private String region;
    private String endpoint;
    private String bucket;
    private String cloudType;
    private String cloudPath;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getCloudType() {
        return cloudType;
    }

    public void setCloudType(String cloudType) {
        this.cloudType = cloudType;
    }

    public String getCloudPath() {
        return cloudPath;
    }

    public void setCloudPath(String cloudPath) {
        this.cloudPath = cloudPath;
    }
}
