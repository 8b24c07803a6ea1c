package com.dratetro.acs.services.base;

import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MutableMessage;
import com.dratetro.acs.bus.service.info.OperationInfo;
import com.dratetro.acs.bus.service.info.RestRequestInfo;
import com.dratetro.acs.bus.service.info.ServiceInfo;
import com.dratetro.acs.util.ArrayUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inspects the http templates on REST service and creates a tree that have to
 * be used to match the incoming REST requests to service operation names.
 */
public class ServiceHttpTemplatesProcessor {
	private static final Logger LOG = LoggerFactory.getLogger(ServiceHttpTemplatesProcessor.class);

	/**
	 * Keyed by the HTTP method string exactly as given in the templates. A request whose method
	 * has no tree never matches.
	 */
	private Map<String, Tree<UrlDir>> httpTemplates = new HashMap<>();
	private final ServiceInfo serviceInfo;

	/**
	 * The tree is built eagerly, so two templates that end on the same location make construction
	 * fail with IllegalStateException.
	 */
	public ServiceHttpTemplatesProcessor(final ServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
		analyzeService();
	}

	/**
	 * Analyze the http templates from all operations and builds the internal
	 * tree used to match the incoming requests.
	 */
	private void analyzeService() {
		parseHttpTemplates();
	}

	/**
	 * Method to match the incoming REST request to operation. If there is no
	 * matching operation a message to the "restRequest" operation will be
	 * generated
	 *
	 * @param method
	 *            The HTTP method.
	 * @param path
	 *            the path for the request.
	 * @param queryParams
	 *            the query params from the request.
	 * @param body
	 *            if any
	 * @return {@link Message} to be send to the operation.
	 */
	public Message getOperationMessage(String method, String path, Map<String, Object> queryParams,
			Map<String, Object> body) {
		// The first pass treats wildcarded parameters like ordinary ones, taking a single
		// directory. A wildcard only swallows the rest of the path when no exact-length match
		// exists.
		OperationParametersPair matchingOperation = findMatchingOperation(method, path, queryParams, body, false);
		if (matchingOperation == null) {
			// second pass lets wildcarded parameters consume the rest of the path
			matchingOperation = findMatchingOperation(method, path, queryParams, body, true);
		}

		Message message;
		if (matchingOperation == null) {
			// With no match, the request goes to "restRequest" and none of the path, query or body
			// values are copied into the message.
			message = new MutableMessage(serviceInfo, "restRequest");
		} else {
			message = new MutableMessage(serviceInfo, matchingOperation.getOperationName());
			for (Map.Entry<String, Object> entry : matchingOperation.getParameters().entrySet()) {
				message.parameters().put(entry.getKey(), entry.getValue());
			}
		}

		return message;
	}

	/**
	 * Accepts the incoming request (httpMethod + path + queryParams) analyzes
	 * the internal tree and returns the parsed path which has to be send to a
	 * REST service
	 * 
	 * @param method
	 *            the http method. (GET, POST, PUT, DELETE,)
	 * @param path
	 *            the path.
	 * @param queryParams
	 *            the query params. If there are dubplicate of the path
	 *            parameters they will take precedence.
	 * @param body
	 *            if any passed to the request.
	 * @param ignoreNameCollisions
	 *            if set to true wildcarded path parameters consume all the
	 *            remaining path directories.
	 * @return the matching operation with its parameters, or null if none
	 *         matches.
	 */
	private OperationParametersPair findMatchingOperation(String method, String path, Map<String, Object> queryParams,
			Map<String, Object> body, boolean ignoreNameCollisions) {
		if (path == null) {
			return null;
		}
		String[] pathDirs = path.split("\\/");
		pathDirs = ArrayUtil.trimArray(pathDirs);
		Tree<UrlDir> urlDirTree = httpTemplates.get(method);
		if (urlDirTree == null) {
			return null;
		}
		TreeNode<UrlDir> node = urlDirTree.getRoot();
		Map<String, Object> params = new HashMap<>();
		// An empty path is replaced by the same HOME marker that parseHttpTemplate stores for an
		// empty template. The two strings must stay identical for "/" to reach its operation.
		return findOperation(node, params, pathDirs.length == 0 ? new String[] { "@@@->HOME-<-@@@" } : pathDirs, 0,
				queryParams == null ? Collections.<String, Object>emptyMap() : queryParams, body, ignoreNameCollisions);
	}

	private OperationParametersPair findOperation(TreeNode<UrlDir> node, Map<String, Object> params, String[] pathDirs,
			int index, Map<String, Object> queryParams, Map<String, Object> body, boolean ignoreNameCollisions) {
		OperationParametersPair operationParametersPair = null;
		UrlDir urlDir = node.getValue();
		int nextIndex = index + 1;
		// The root consumes no directory, so its children are tested against pathDirs[index]
		// itself.
		if (node.getValue().equals(UrlDir.getRootDir())) {
			nextIndex = index;
		} else if (urlDir.isParametrized()) {
			// Example: template files/{rest*} and path files/a/b bind rest to "a/b" on the second
			// pass. Setting index to the last position lets the leaf check below succeed.
			if (ignoreNameCollisions && urlDir.isWildcarded()) {
				// then build together all the paths
				String allPathDirs = pathDirs[index];
				for (index = nextIndex; index < pathDirs.length; index++) {
					allPathDirs += "/" + pathDirs[index];
				}
				params.put(urlDir.getName(), allPathDirs);
				index = pathDirs.length - 1; // this is the last index of the
												// allPathDirs
			} else {
				params.put(urlDir.getName(), pathDirs[index]);
			}
		} else if (!urlDir.getName().equals(pathDirs[index])) {
			return null;
		}
		// A node only matches when it consumes the last directory and carries an operation. Ending
		// on an intermediate node is a failure, not a fallback to a shorter template.
		UrlOperation urlOperation = urlDir.getUrlOperation();

		// if this is the last path.
		if (index == pathDirs.length - 1 && !node.getValue().equals(UrlDir.getRootDir())) {
			if (urlOperation == null) {
				// then this is NOT a matching node cause the last path DIDN'T
				// point to
				// any operation
				return null;
			}
			// there are no more directories on the path so if the operation
			// matches
			// we will use it with all the query and body params.
			for (Map.Entry<String, Object> entry : queryParams.entrySet()) {
				// override only if the path params doesn't contain a value with
				// the same
				// key.
				if (!params.containsKey(entry.getKey())) {
					// Path parameters win over query parameters of the same name. Every query
					// parameter is passed, whether or not the template lists it.
					params.put(entry.getKey(), entry.getValue());
				}
			}

			// Only the "data" entry of the body is read. A body param of "*" with map data spreads
			// its fields without replacing path or query values; in every other case data is
			// stored whole under the body param name.
			if (body != null && urlOperation.getBodyParam() != null && !urlOperation.getBodyParam().isEmpty()) {
				Object data = body.get("data");
				if (data != null) {
					if (data instanceof Map && "*".equals(urlOperation.getBodyParam())) {
						Map dataMap = (Map) data;
						// there is a possible overwrite
						for (Object field : dataMap.entrySet()) {
							if (field instanceof Map.Entry) {
								Map.Entry entry = (Map.Entry) field;
								if (!params.containsKey(entry.getKey().toString())) {
									params.put(entry.getKey().toString(), entry.getValue());
								}
							}
						}
					} else {
						params.put(urlOperation.getBodyParam(), data);
					}
				}
			}
			// then the operation is the URL operation
			operationParametersPair = new OperationParametersPair(urlOperation.getOperation());
			operationParametersPair.getParameters().putAll(params);
			return operationParametersPair;
		} else {
			// Literal children are tried before parametrized ones, so users/me beats users/{id}.
			// The first child that matches wins.
			for (TreeNode<UrlDir> treeNode : node.getChildren()) {
				// first check for a non-parameterized directory
				if (treeNode.getValue().isParametrized()) {
					continue;
				}
				// Each branch gets its own copy of params, so bindings from a failed branch don't
				// leak into the next one.
				operationParametersPair = findOperation(treeNode, new HashMap<String, Object>(params), pathDirs,
						nextIndex, queryParams, body, ignoreNameCollisions);
				if (operationParametersPair != null) {
					break;
				}
			}
			if (operationParametersPair == null) {
				for (TreeNode<UrlDir> treeNode : node.getChildren()) {
					if (treeNode.getValue().isParametrized()) {
						// then maybe it's parameterized directory
						operationParametersPair = findOperation(treeNode, new HashMap<String, Object>(params), pathDirs,
								nextIndex, queryParams, body, ignoreNameCollisions);
						if (operationParametersPair != null) {
							return operationParametersPair;
						}
					}
				}
			}
		}
		return operationParametersPair;
	}

	/**
	 * parses the data stored in operations and creates a tree with them.
	 */
	private void parseHttpTemplates() {
		Map<String, OperationInfo> operations = serviceInfo.getOperations();
		for (Map.Entry<String, OperationInfo> entry : operations.entrySet()) {
			RestRequestInfo restRequestInfo = entry.getValue().getRestRequestInfo();
			if (restRequestInfo == null) {
				continue;
			}
			parseHttpTemplate(restRequestInfo.getPath(), restRequestInfo.getMethod(),
					restRequestInfo.getQueryParams(), entry.getValue());
		}
	}

	/**
	 * For a given template creates tree node and adds the operation to the
	 * corresponding leaf.
	 *
	 * @param template
	 *            the http template as it's passed on interface creation.
	 * @param method
	 *            the http method of the template.
	 * @param queryParams
	 *            array with the names of the query params which has to be sent
	 *            to the operation.
	 * @param operationInfo
	 *            on which the template operates.
	 */
	private void parseHttpTemplate(String template, String method, String[] queryParams,
			OperationInfo operationInfo) {
		if (template == null) {
			return;
		}
		// Templates are split the same way as request paths, so both sides compare directory by
		// directory.
		String[] dirs = template.split("\\/");
		dirs = ArrayUtil.trimArray(dirs);
		Tree<UrlDir> urlDirTree = httpTemplates.get(method);
		if (urlDirTree == null) {
			urlDirTree = new Tree<>(UrlDir.getRootDir());
			httpTemplates.put(method, urlDirTree);
		}
		TreeNode<UrlDir> node = urlDirTree.getRoot();
		// special case. Root directory. treat this differently. Add an dir with
		// name HOME and the operation to be called.
		if (dirs.length == 0) {
			// Must stay identical to the marker used in findMatchingOperation.
			dirs = new String[] { "@@@->HOME-<-@@@" };
		}

		for (int i = 0; i < dirs.length; i++) {
			String dir = dirs[i];
			// Only the last directory carries an operation, so a prefix of a template never
			// matches on its own.
			UrlDir urlDir = createUrlDir(dir, i + 1 == dirs.length, operationInfo.getName(), queryParams,
					operationInfo.getRestRequestInfo().getBodyParam());
			TreeNode<UrlDir> urlDirNode = node.getNode(urlDir);
			// if the node already exists.
			if (urlDirNode == null || urlDir.getUrlOperation() == null) {
				node = node.addChildren(urlDir);
			} else {
				// Example: after template a/b, node a exists without an operation, so template a
				// attaches its operation there. A second template a then throws.
				if (urlDirNode.getValue().getUrlOperation() != null) {
					// then the template is not valid because it points to a
					// existing
					// operation.
					throw new IllegalStateException(String.format(
							"You can't have multiple http templates, pointing to the same location: [%s]", template));
				} else {
					// then we will set the operation to be one that was passed
					// by the
					// currently analyzed INTERFACE METHOD.
					urlDirNode.getValue().setUrlOperation(urlDir.getUrlOperation());
				}
			}
		}
	}

	/**
	 * Creates {@link UrlDir} considering the passed information.
	 * 
	 * @param dir
	 *            the value of a parameter.
	 * @param isLastParameter
	 *            a flag if the dir is the last value on the URL pattern.
	 * @param operation
	 *            the operation that is executed when the dir is the last value.
	 * @param queryParams
	 *            the query params.
	 * @param bodyParam
	 *            the parameter name to be send over the bus in case the last
	 *            value is different than null.
	 * @return the created {@link UrlDir}.
	 */
	private UrlDir createUrlDir(String dir, boolean isLastParameter, String operation, String[] queryParams,
			String bodyParam) {
		boolean parametrized = false;
		boolean wildcarded = false;
		String name = dir;

		// {id} gives parameter "id". {path*} gives wildcarded parameter "path", because the
		// substring drops "{" and "*}". Anything else is a literal directory.
		if (dir.startsWith("{") && dir.endsWith("}")) {
			parametrized = true;
			if (dir.endsWith("*}")) {
				// then this is wildcarded value
				wildcarded = true;
				name = dir.substring(1, dir.length() - 2);
			} else {
				name = dir.substring(1, dir.length() - 1);
			}
		}

		UrlOperation urlOperation = isLastParameter ? new UrlOperation(operation, queryParams, bodyParam) : null;
		return new UrlDir(name, parametrized, wildcarded, urlOperation);
	}

	/**
	 * Small pair object that holds the operation to be executed and the
	 * parameters to be sent along.
	 */
	private class OperationParametersPair {
		private String operationName;
		private Map<String, Object> parameters = new HashMap<>();

		private OperationParametersPair(@Nonnull String operationName) {
			this.operationName = operationName;
		}

		public String getOperationName() {
			return operationName;
		}

		public Map<String, Object> getParameters() {
			return parameters;
		}
	}
}
