package com.dratetro.acs.services.base;

/**
 * A tree given by its root node.
 */
public class Tree<T> {

	private final TreeNode<T> root;

	public Tree(T rootValue) {
		this.root = new TreeNode<>(rootValue);
	}

	public TreeNode<T> getRoot() {
		return root;
	}
}
