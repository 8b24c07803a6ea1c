package com.dratetro.acs.services.base;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a {@link Tree}: a value and its children, in the order they were added.
 */
public class TreeNode<T> {

	private final T value;
	private final List<TreeNode<T>> children = new ArrayList<>();

	public TreeNode(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public List<TreeNode<T>> getChildren() {
		return children;
	}

	/**
	 * @return the child whose value equals the given one, or null
	 */
	public TreeNode<T> getNode(T value) {
		for (TreeNode<T> child : children) {
			if (child.value.equals(value)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * @return the child whose value equals the given one, added first if there is none
	 */
	public TreeNode<T> addChildren(T value) {
		TreeNode<T> child = getNode(value);
		if (child == null) {
			child = new TreeNode<>(value);
			children.add(child);
		}
		return child;
	}
}
