package com.dratetro.acs.services.base;

/**
 * Represents a single value from the URL path.
 */
public class UrlDir {
	public static final String ROOT_DIR_NAME = "url_dir_root";

	/*
	 * this is the name on the directory. In case the directory is parameterized
	 * the name will represent the path parameter name.
	 */
	private String name;
	/*
	 * this is the flag representing the fact that this is a parameter
	 * name/value pair that need's to be processed differently.
	 */
	private boolean parametrized;
	/*
	 * if this is true then it means that the parameter will "eat" all the path
	 * dirs up to the end of the url.
	 */
	private boolean wildcarded;
	/*
	 * if this parameter is at the end of the url then this will represent the
	 * operation to be executed.
	 */
	private UrlOperation urlOperation;

	/**
	 * Returns a new instance on each call, so root nodes must be compared with equals, not ==.
	 */
	public static UrlDir getRootDir() {
		return new UrlDir(ROOT_DIR_NAME, false, false, null);
	}

	public UrlDir(String name, boolean parametrized, boolean wildcarded, UrlOperation urlOperation) {
		this.name = name;
		this.parametrized = parametrized;
		this.wildcarded = wildcarded;
		this.urlOperation = urlOperation;
	}

	public String getName() {
		return name;
	}

	public boolean isParametrized() {
		return parametrized;
	}

	public boolean isWildcarded() {
		return wildcarded;
	}

	public UrlOperation getUrlOperation() {
		return urlOperation;
	}

	public void setUrlOperation(UrlOperation urlOperation) {
		this.urlOperation = urlOperation;
	}

	/**
	 * urlOperation is left out, so a new leaf compares equal to an existing intermediate directory
	 * with the same name and flags.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		UrlDir urlDir = (UrlDir) o;

		if (parametrized != urlDir.parametrized)
			return false;
		if (wildcarded != urlDir.wildcarded)
			return false;
		if (name != null ? !name.equals(urlDir.name) : urlDir.name != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = name != null ? name.hashCode() : 0;
		// wildcarded is left out of the hash. This stays consistent with equals, since equal
		// objects still share name and parametrized.
		result = 31 * result + (parametrized ? 1 : 0);
		return result;
	}
}
