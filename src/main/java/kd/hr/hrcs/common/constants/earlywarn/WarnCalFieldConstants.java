package kd.hr.hrcs.common.constants.earlywarn;

import java.util.Set;
import java.util.regex.Pattern;

import com.google.common.collect.ImmutableSet;

/**
 * Constants of calculated warning fields, used when an expression is scanned for the fields it
 * references.
 */
public interface WarnCalFieldConstants {

    /**
     * Characters that end a token of an expression: brackets, operators, comma, space and the
     * double quote. A token is the run of other characters between two of them, e.g. "$calA$" in
     * "$calA$ + 1", so "$", "." and "_" belong to tokens.
     */
    Set<Character> specialChar = ImmutableSet.of('[', ']', '+', '-', '*', '/', '(', ')', '"', ',', ' ', '=', '>',
            '<', '!');

    /**
     * An optionally signed integer or decimal, e.g. "-3.5" or "+12"; such tokens are literals, not
     * field references.
     */
    Pattern numberPattern = Pattern.compile("^([-+])?\\d+(\\.\\d+)?$");
}
