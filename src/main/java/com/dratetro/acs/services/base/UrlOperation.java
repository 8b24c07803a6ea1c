package com.dratetro.acs.services.base;

/**
 * The operation a URL template points to, with the parameter that takes the request body.
 */
public class UrlOperation {

	private final String operation;
	private final String[] queryParams;
	private final String bodyParam;

	public UrlOperation(String operation, String[] queryParams, String bodyParam) {
		this.operation = operation;
		this.queryParams = queryParams;
		this.bodyParam = bodyParam;
	}

	public String getOperation() {
		return operation;
	}

	public String getBodyParam() {
		return bodyParam;
	}
}
