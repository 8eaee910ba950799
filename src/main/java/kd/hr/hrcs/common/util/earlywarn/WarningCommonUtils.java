/*
 * Common checks of the early-warning forms.
 */
package kd.hr.hrcs.common.util.earlywarn;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;

public final class WarningCommonUtils {

    /**
     * System property naming the developer (ISV) the environment works for; "kd" is the maker of
     * the platform, whose numbers start with "kdhr_".
     */
    public static final String ISV_PROPERTY = "hrcs.isv";

    private static final Pattern NUMBER_PATTERN = Pattern.compile("^[A-Za-z0-9_]+$");

    private WarningCommonUtils() {
    }

    /**
     * True when the current developer is the platform's maker, so new numbers must start with
     * "kdhr_"; false when they must not.
     */
    public static boolean validateNumberByISVIsKD() {
        return "kd".equalsIgnoreCase(System.getProperty(ISV_PROPERTY, ""));
    }

    /**
     * True when the number holds only letters, digits and underscores.
     */
    public static boolean validateNumber(String number) {
        return number != null && NUMBER_PATTERN.matcher(number).matches();
    }

    // ---- scene edit form (scene)

    /**
     * Prunes the field tree under the node to the template's fields (the map's keys) and the
     * referenced ones: other fields go, and so do groups left empty. With keepSelected a field the
     * tree marks selected stays as well.
     */
    public static void deleteFieldTreeNode(FieldTreeNode node, Map<String, String> templateFields, Set<String> refFieldKeys,
                                           boolean keepSelected) {
        if (node.getChildren() == null) {
            return;
        }
        node.getChildren().removeIf(child -> {
            if (child.getField()) {
                return !templateFields.containsKey(child.getFieldAlias()) && !refFieldKeys.contains(child.getFieldAlias())
                        && !(keepSelected && child.getSelected());
            }
            deleteFieldTreeNode(child, templateFields, refFieldKeys, keepSelected);
            return child.getChildren() == null || child.getChildren().isEmpty();
        });
    }

    /** Gives the fields under the node the names the map holds for their aliases. */
    public static void changeFieldTreeNodeName(FieldTreeNode node, Map<String, LocaleString> aliasToName) {
        if (node.getField() && aliasToName.containsKey(node.getFieldAlias())) {
            node.setName(aliasToName.get(node.getFieldAlias()));
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> changeFieldTreeNodeName(child, aliasToName));
        }
    }

    /** Marks each group under the node (and the node) selected exactly when all its children are. */
    public static void updateParentNodeSelect(FieldTreeNode node) {
        List<FieldTreeNode> children = node.getChildren();
        if (children == null || children.isEmpty()) {
            return;
        }
        children.forEach(WarningCommonUtils::updateParentNodeSelect);
        node.setSelected(children.stream().allMatch(FieldTreeNode::getSelected));
    }
}
