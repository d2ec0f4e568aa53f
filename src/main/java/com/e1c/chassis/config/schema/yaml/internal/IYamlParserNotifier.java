/*
 * Receives SnakeYAML nodes during a parse: three hooks take NodeTuple key-value pairs, and three
 * take a MappingNode, SequenceNode or ScalarNode; implementations decide what each notification
 * does.
 */
package com.e1c.chassis.config.schema.yaml.internal;

import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;

public interface IYamlParserNotifier
{
	void notifyProcessScalarNodeTuple(NodeTuple tuple);
	
	void notifyProcessMappingNodeTuple(NodeTuple tuple);
	
	void notifyProcessSequenceNodeTuple(NodeTuple tuple);
	
	void notifyProcessMappingNode(MappingNode mappingNode);
	
	void notifyProcessSequenceNode(SequenceNode sequenceNode);
	
	void notifyProcessScalarNode(ScalarNode scalarNode);
}
