package com.dratetro.acs.bus.service.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Supplier of meta data describing a REST request.
 */
@JsonRootName("rest")
public class RestRequestInfo {

    private final String[] queryParams;
    private final String path;
    private final String method;
    private final String bodyParam;
    private final String resultParam;

    /**
     * Constructor.
     * @param path full path, eg. "/sync/transfer" if service ID is 'avid-ics'
     */
    public RestRequestInfo(String path) {
        this.path = path;
        this.queryParams = new String[0];   // Default empty
        this.method = "GET";        // Default
        this.bodyParam = "*";       // Default
        this.resultParam = "*";     // Default
    }

    /**
     * Constructor.
     * @param path full path, eg. "/sync/transfer" if service ID is 'avid-ics'
     * @param method an HTTP method name
     */
    public RestRequestInfo(String path, String method) {
        // The defaults match the single-argument constructor apart from the method.
        this.queryParams = new String[0];
        this.path = path;
        this.method = method;
        this.bodyParam = "*";
        this.resultParam = "*";
    }

    /**
     * Constructor.
     * @param path full path, eg. "/sync/transfer" if service ID is 'avid-ics'
     * @param method an HTTP method name
     * @param queryParams the set of query parameter names
     * @param bodyParam the name of the operation parameter which gets the JSON body content 
     * @param resultParam the name of the result message field to use when writing REST response
     */
    @JsonCreator
    public RestRequestInfo(@JsonProperty("path") String path,
                           @JsonProperty("method") String method,
                           @JsonProperty(value = "queryParams", required = false) String[] queryParams,
                           @JsonProperty(value = "bodyParam", required = false) String bodyParam,
                           @JsonProperty(value = "resultParam", required = false) String resultParam) {
        this.path = path;
        this.method = method;
        // Missing JSON fields are normalised here, so queryParams, bodyParam and resultParam are
        // never null after construction, while path and method may be.
        if (queryParams == null) {
            this.queryParams = new String[0];       // Default empty
        } else {
            this.queryParams = queryParams;
        }
        if (bodyParam != null) {
            this.bodyParam = bodyParam;
        } else {
            this.bodyParam = "*";     // Default, to indicate entire body
        }
        if (resultParam != null) {
            this.resultParam = resultParam;
        } else {
            this.resultParam = "*";     // Default, to indicate entire body
        }

    }

    /**
     * Copy constructor.
     * @param other the other instance to copy.
     */
    public RestRequestInfo(RestRequestInfo other) {
        this.path = other.path;
        this.method = other.method;
        this.queryParams = other.queryParams;   // Shallow copy
        this.bodyParam = other.bodyParam;
        this.resultParam = other.resultParam;
    }

    @JsonProperty
    public String[] getQueryParams() {
        // This returns the internal array itself, which copies made by the copy constructor also
        // share, so changes to its elements are seen by all of them.
        return queryParams;
    }

    @JsonProperty
    public String getPath() {
        return path;
    }

    @JsonProperty
    public String getMethod() {
        return method;
    }

    @JsonProperty
    public String getBodyParam() {
        return bodyParam;
    }

    @JsonProperty
    public String getResultParam() {
        return resultParam;
    }
}
