/*
 * Rejects YAML scalars that span more than one line, acting as a parser notifier that reacts only
 * to key/value tuples of scalars. Each key and value is checked by comparing the lines of its
 * start and end marks. The first multiline one throws InvalidConfigFormatException with a
 * localized message naming the value, and the other callbacks do nothing.
 */
package com.e1c.chassis.config.schema.yaml.internal;

import com.e1c.chassis.config.schema.InvalidConfigFormatException;
import com.e1c.g5.i18n.DefaultString;
import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;

import org.yaml.snakeyaml.error.Mark;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;

public class CheckMultilineValueNotifier implements IYamlParserNotifier {

    @Override
    public void notifyProcessScalarNodeTuple(NodeTuple nodeTuple) {
        // Both nodes are cast to ScalarNode, so this relies on being called only for scalar
        // tuples.
        ScalarNode keyScalarNode = (ScalarNode)nodeTuple.getKeyNode();
        ScalarNode valueScalarNode = (ScalarNode)nodeTuple.getValueNode();

        checkForMultilineValue(keyScalarNode);
        checkForMultilineValue(valueScalarNode);
    }

    @Override
    public void notifyProcessMappingNodeTuple(NodeTuple nodeTuple) {
    }

    @Override
    public void notifyProcessSequenceNodeTuple(NodeTuple nodeTuple) {
    }

    @Override
    public void notifyProcessMappingNode(MappingNode mappingNode) { }

    @Override
    public void notifyProcessSequenceNode(SequenceNode sequenceNode) { }

    @Override
    public void notifyProcessScalarNode(ScalarNode valueScalarNode) { }

    protected void checkForMultilineValue(ScalarNode node) {
        // Without both marks the line span is unknown, and the node is accepted.
        if(node.getStartMark() == null || node.getEndMark() == null) {
            return; 
        }
        Mark startMark = node.getStartMark();
        Mark endMark = node.getEndMark();
        if(startMark.getLine() != endMark.getLine()) {
            final String message = IMessagesList.Messages.unsupportedMultilineValue(node.getValue());
            throw new InvalidConfigFormatException(message);
        }
    }


    @Localizable
    interface IMessagesList {

        IMessagesList Messages = LocalizableFactory.create(IMessagesList.class);


        @DefaultString("Multiline values in YAML configuration are not supported, value: \"{0}\".")
        String unsupportedMultilineValue(String value);


    }

}
