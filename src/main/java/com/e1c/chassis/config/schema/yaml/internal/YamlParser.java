/*
 * Loads a YAML string into a Map with SnakeYAML while also building an IndexedProperty tree that
 * records each key's name, its start line, and whether it holds a scalar. A custom Constructor
 * hooks into node construction: on its first call it walks the whole root node graph recursively.
 * Mapping, sequence and scalar nodes each add children to the current IndexedProperty. An optional
 * notifier receives a callback before each node or key/value pair is handled. The static parse
 * method is the only way to get an instance, and it fills both the map and the tree.
 */
package com.e1c.chassis.config.schema.yaml.internal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;

/**
 * Scans yaml document and builds {@link IndexedProperty} hierarchy that
 * reflects yaml document structure
 * 
 *
 */
public final class YamlParser {

	private IYamlParserNotifier notifier;

	private IndexedProperty rootIndexedProperty;

	private Map<String, Object> map;

	/**
	 * Makes parser instance and parse document
	 * 
	 * @param document
	 *            content
	 * @param notifier
	 * @return parser instance
	 */
	public static YamlParser parse(String document, IYamlParserNotifier notifier) {
		// The parser is created first, so that the anonymous Constructor can fill its root tree
		// while loadAs runs.
		final YamlParser parser = new YamlParser();
		parser.notifier = notifier;
		// The root has no name and uses -1 as its row, because it stands for the whole document
		// rather than a key.
		parser.rootIndexedProperty = new IndexedProperty(null, -1, false);
		// SnakeYAML calls constructObject again for nested nodes, so this flag limits the tree
		// walk to the first call, on the root; the walk itself descends through every child node.
		AtomicBoolean parsed = new AtomicBoolean(false);
		Yaml yaml = YamlFactory.createYaml(new Constructor() {
			@Override
			protected Object constructObject(Node node) {
				// only the root node is indexed, nested nodes are walked from it
				if (parsed.compareAndSet(false, true)) {
					parser.processNode(parser.rootIndexedProperty, node);
				}
				return super.constructObject(node);
			}
		});
		// Loading as a Map assumes the document's root is a mapping.
		parser.map = yaml.loadAs(document, Map.class);
		return parser;
	}

	/**
	 * 
	 * @return root {@link IndexedProperty} instance to get all info about
	 *         document
	 */
	public IndexedProperty getRootIndexedProperty() {
		return this.rootIndexedProperty;
	}

	/**
	 * 
	 * @return Map instance
	 */
	public Map<String, Object> getMap() {
		return map;
	}

	/**
	 * Tuples with a non-scalar key match none of these three checks, so processNodeTuple skips
	 * them.
	 */
	private boolean isScalarNodeTuple(NodeTuple tuple) {
		return tuple.getKeyNode() instanceof ScalarNode && tuple.getValueNode() instanceof ScalarNode;
	}

	private boolean isMappingNodeTuple(NodeTuple tuple) {
		return tuple.getKeyNode() instanceof ScalarNode && tuple.getValueNode() instanceof MappingNode;
	}

	private boolean isSequenceNodeTuple(NodeTuple tuple) {
		return tuple.getKeyNode() instanceof ScalarNode && tuple.getValueNode() instanceof SequenceNode;
	}

	private void processNodeTuple(IndexedProperty parent, NodeTuple tuple) {
		if (isScalarNodeTuple(tuple)) {
			if (this.notifier != null) {
				this.notifier.notifyProcessScalarNodeTuple(tuple);
			}
			String name = ((ScalarNode) tuple.getKeyNode()).getValue();
			// The row is taken from the key's start mark, which SnakeYAML counts from zero.
			int row = tuple.getKeyNode().getStartMark().getLine();
			if (parent != null) {
				// The true flag marks a leaf whose value is a scalar.
				parent.getChildren().add(new IndexedProperty(name, row, true));
			}
		} else if (isMappingNodeTuple(tuple)) {
			if (this.notifier != null) {
				this.notifier.notifyProcessMappingNodeTuple(tuple);
			}
			String name = ((ScalarNode) tuple.getKeyNode()).getValue();
			int row = tuple.getKeyNode().getStartMark().getLine();
			IndexedProperty property = new IndexedProperty(name, row, false);
			if (parent != null) {
				parent.getChildren().add(property);
			}
			// The child is attached before its mapping is walked, so nested keys are added under
			// it.
			processMappingNode(property, (MappingNode) tuple.getValueNode());
		} else if (isSequenceNodeTuple(tuple)) {
			if (this.notifier != null) {
				this.notifier.notifyProcessSequenceNodeTuple(tuple);
			}
			String name = ((ScalarNode) tuple.getKeyNode()).getValue();
			int row = tuple.getKeyNode().getStartMark().getLine();
			IndexedProperty property = new IndexedProperty(name, row, false);
			if (parent != null) {
				parent.getChildren().add(property);
			}
			processSequenceNode(property, (SequenceNode) tuple.getValueNode());
		}
	}

	private void processMappingNode(IndexedProperty parent, MappingNode node) {
		if (this.notifier != null) {
			this.notifier.notifyProcessMappingNode(node);
		}
		List<NodeTuple> nodeTuples = node.getValue();
		for (NodeTuple tuple : nodeTuples) {			
			processNodeTuple(parent, tuple);
		}
	}

	private void processSequenceNode(IndexedProperty parent, SequenceNode sequenceNode) {
		if (this.notifier != null) {
			this.notifier.notifyProcessSequenceNode(sequenceNode);
		}
		for (Node node : sequenceNode.getValue()) {			
			// Each sequence item becomes an unnamed node at the item's own line, and its content
			// is placed beneath it.
			IndexedProperty item = new IndexedProperty(null, node.getStartMark().getLine(), false);
			processNode(item, node);
			parent.getChildren().add(item);
		}
	}

	private void processScalarNode(IndexedProperty parent, ScalarNode scalarNode) {
		if (this.notifier != null) {
			this.notifier.notifyProcessScalarNode(scalarNode);
		}
		String name = scalarNode.getValue();
		int row = scalarNode.getStartMark().getLine();
		// A bare scalar, such as a list item, becomes a leaf named after its own value.
		parent.getChildren().add(new IndexedProperty(name, row, true));
	}

	private void processNode(IndexedProperty parent, Node node) {
		if (node instanceof MappingNode) {
			MappingNode mappingNode = (MappingNode) node;
			processMappingNode(parent, mappingNode);
		} else if (node instanceof SequenceNode) {
			SequenceNode sequenceNode = (SequenceNode) node;
			processSequenceNode(parent, sequenceNode);
		} else if (node instanceof ScalarNode) {
			ScalarNode scalarNode = (ScalarNode) node;
			processScalarNode(parent, scalarNode);
		}
	}

}
