package kd.hr.hrcs.formplugin.web.earlywarn.scheme.enums;

/**
 * Operators of the advanced-condition editor. The alias is the text the editor recognises and
 * highlights as an operator; it is the text the operator buttons insert, without the padding.
 */
public enum OperatorEnum {
    PLUS("+"),
    SUBTRACT("-"),
    MULTIPLY("*"),
    DIVIDE("/"),
    GT(">"),
    LT("<"),
    GT_OR_EQUAL(">="),
    LT_OR_EQUAL("<="),
    UNEQUAL("!="),
    EQUAL("="),
    LEFT_PARENTHESIS("("),
    RIGHT_PARENTHESIS(")"),
    AND("and"),
    OR("or");

    private final String alias;

    OperatorEnum(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
