/*
 * Stand-in for the HR platform library, not the library itself: the service behind the function
 * (formula) editor. A formula as the user sees it names fields by display name in brackets, e.g.
 * [Age] + 1 > 60 and [Name] = "x"; it may also hold numbers, quoted text, + - * /, comparisons
 * (= or == for equality), and / or / not, parentheses and calls of the executor's functions, e.g.
 * IF([Age] > 60, "old", "young"). Parsed, it is kept in two forms that name fields by number:
 * viewExpr ([a.age] + 1) and runExpr ($a.age$ + 1). Either form runs on sample values keyed by
 * field number. The formula is translated to a commons-jexl3 expression, which does the parsing
 * and the evaluation.
 */
package kd.hr.hbp.business.service.function;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import com.alibaba.fastjson.JSON;

import kd.bos.lang.Lang;

public class FunctionSubPageService {

    /** Kinds of the tokens of a formula. */
    private static final String FIELD = "field";
    private static final String TEXT = "text";
    private static final String WORD = "word";
    private static final String FUNC = "func";
    private static final String OTHER = "other";

    private static final JexlEngine PARSER = new JexlBuilder().strict(true).silent(false).create();

    private static final List<String> KEYWORDS = Arrays.asList("and", "or", "not", "true", "false", "null");

    /**
     * Parses the formula as the user sees it. fieldNameToNumberJson is JSON {display name: field
     * number}; a bracketed field number is taken as it is. baseDataMap (field number to base-data
     * entity) makes a reference to x.name or x.number also count x.id; enumMap (field number to
     * enum entity) is accepted for the callers and not needed here. Returns expr (the formula as
     * given, trimmed), viewExpr, runExpr, refFieldNums (every field number referenced) and
     * isUseFunc, or null with the reason appended to errorMsg.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> parseFunctionExpr(StringBuilder errorMsg, String viewExpr, String fieldNameToNumberJson,
                                                 Map<String, String> baseDataMap, Map<String, String> enumMap) {
        String text = viewExpr == null ? "" : viewExpr.trim();
        Map<String, String> nameToNumber = fieldNameToNumberJson == null || fieldNameToNumberJson.isEmpty()
                ? Collections.emptyMap() : JSON.parseObject(fieldNameToNumberJson, Map.class);
        Set<String> refFieldNums = new LinkedHashSet<>();
        StringBuilder view = new StringBuilder();
        StringBuilder run = new StringBuilder();
        boolean isUseFunc = false;
        try {
            List<String[]> tokens = scan(text);
            for (String[] token : tokens) {
                if (FIELD.equals(token[0])) {
                    String number = nameToNumber.containsKey(token[2]) ? nameToNumber.get(token[2]) : token[2];
                    if (!nameToNumber.containsKey(token[2]) && !nameToNumber.containsValue(token[2])) {
                        errorMsg.append(String.format("字段“%s”不存在。", token[2]));
                        return null;
                    }
                    refFieldNums.add(number);
                    int dot = number.lastIndexOf('.');
                    if (baseDataMap != null && baseDataMap.get(number) != null
                            && (number.endsWith(".name") || number.endsWith(".number"))) {
                        refFieldNums.add(number.substring(0, dot + 1) + "id");
                    }
                    view.append('[').append(number).append(']');
                    run.append('$').append(number).append('$');
                    continue;
                }
                if (WORD.equals(token[0]) && !KEYWORDS.contains(token[1].toLowerCase())) {
                    errorMsg.append(String.format("无法识别“%s”，字段请用[]括起，文本请用引号括起。", token[1]));
                    return null;
                }
                isUseFunc |= FUNC.equals(token[0]);
                view.append(token[1]);
                run.append(token[1]);
            }
            PARSER.createExpression(toJexl(tokens, number -> "f0"));
        } catch (IllegalArgumentException | JexlException e) {
            errorMsg.append("表达式有误：").append(e.getMessage());
            return null;
        }
        Map<String, Object> result = new HashMap<>(8);
        result.put("expr", text);
        result.put("viewExpr", view.toString());
        result.put("runExpr", run.toString());
        result.put("refFieldNums", refFieldNums);
        result.put("isUseFunc", isUseFunc);
        return result;
    }

    /**
     * Runs a parsed formula (viewExpr or runExpr form) once with the values keyed by field number;
     * the functions are the public static methods of the executor class. Returns the result
     * (Integer, Long, Double, BigDecimal, String, Boolean, Date...), or null with the reason
     * appended to errorMsg.
     */
    public Object preExecuteExpr(String expr, Map<String, Object> paramMap, StringBuilder errorMsg,
                                 String executeServiceClassName) {
        try {
            Class<?> executor = Class.forName(executeServiceClassName);
            MapContext context = new MapContext();
            Map<String, String> variables = new HashMap<>();
            String jexl = toJexl(scan(expr == null ? "" : expr), number -> variables.computeIfAbsent(number, k -> {
                String name = "f" + variables.size();
                context.set(name, paramMap == null ? null : paramMap.get(k));
                return name;
            }));
            JexlEngine engine = new JexlBuilder().strict(true).silent(false)
                    .permissions(JexlPermissions.RESTRICTED.compose(executor.getPackage().getName() + ".*"))
                    .namespaces(Collections.singletonMap("fn", executor)).create();
            Object result = engine.createExpression(jexl).evaluate(context);
            // A long overflow on random samples must not change the kind of the result.
            return result instanceof BigInteger ? ((BigInteger) result).longValue() : result;
        } catch (ClassNotFoundException | IllegalArgumentException | JexlException | ArithmeticException e) {
            errorMsg.append("表达式执行出错：").append(e.getMessage());
            return null;
        }
    }

    /**
     * The formula with each field reference ([number] or $number$) shown as [display name], the
     * name taken from the field map of that number ("fieldName": text or {lang: text}). References
     * to no known field stay as they are.
     */
    public String replaceFieldName(String expr, List<Map<String, Object>> fields) {
        if (expr == null || expr.isEmpty()) {
            return expr;
        }
        Map<String, String> numberToName = new HashMap<>();
        for (Map<String, Object> field : fields) {
            numberToName.put(String.valueOf(field.get("fieldNumber")), getFieldName(field));
        }
        StringBuilder shown = new StringBuilder();
        for (String[] token : scan(expr)) {
            String name = FIELD.equals(token[0]) ? numberToName.get(token[2]) : null;
            shown.append(name == null ? token[1] : "[" + name + "]");
        }
        return shown.toString();
    }

    /** The display name of a field map in the request language. */
    @SuppressWarnings("unchecked")
    public static String getFieldName(Map<String, Object> field) {
        Object name = field.get("fieldName");
        if (name instanceof Map) {
            Map<String, Object> names = (Map<String, Object>) name;
            Object value = names.get(Lang.get().name());
            return value == null ? (names.isEmpty() ? null : String.valueOf(names.values().iterator().next()))
                    : String.valueOf(value);
        }
        return name == null ? null : String.valueOf(name);
    }

    /**
     * Splits a formula into tokens {kind, text as written, inner text}: a field reference ([x] or
     * $x$, inner x), quoted text, a function name (a word before "("), another word (a number or
     * a keyword), or one other character (inner "==" for a lone "=").
     */
    private static List<String[]> scan(String expr) {
        List<String[]> tokens = new ArrayList<>();
        int length = expr.length();
        int i = 0;
        while (i < length) {
            char c = expr.charAt(i);
            if (c == '[' || c == '$' || c == '"' || c == '\'') {
                char close = c == '[' ? ']' : c;
                int end = expr.indexOf(close, i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException(String.format("“%s”没有配对的“%s”。", c, close));
                }
                String written = expr.substring(i, end + 1);
                boolean text = c == '"' || c == '\'';
                tokens.add(new String[]{text ? TEXT : FIELD, written, text ? written : expr.substring(i + 1, end).trim()});
                i = end + 1;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                int end = i;
                while (end < length && (Character.isLetterOrDigit(expr.charAt(end)) || expr.charAt(end) == '_'
                        || expr.charAt(end) == '.')) {
                    end++;
                }
                int next = end;
                while (next < length && Character.isWhitespace(expr.charAt(next))) {
                    next++;
                }
                String word = expr.substring(i, end);
                boolean func = next < length && expr.charAt(next) == '(' && !KEYWORDS.contains(word.toLowerCase());
                boolean number = Character.isDigit(c) || c == '.';
                tokens.add(new String[]{func ? FUNC : number ? OTHER : WORD, word, word});
                i = end;
            } else {
                boolean lone = c == '=' && (i == 0 || "<>!=".indexOf(expr.charAt(i - 1)) < 0)
                        && (i + 1 >= length || expr.charAt(i + 1) != '=');
                tokens.add(new String[]{OTHER, String.valueOf(c), lone ? "==" : String.valueOf(c)});
                i++;
            }
        }
        return tokens;
    }

    /** The tokens as a jexl expression, each field reference replaced by the variable named for its number. */
    private static String toJexl(List<String[]> tokens, Function<String, String> variable) {
        StringBuilder jexl = new StringBuilder();
        for (String[] token : tokens) {
            switch (token[0]) {
                case FIELD:
                    jexl.append(variable.apply(token[2]));
                    break;
                case FUNC:
                    jexl.append("fn:").append(token[1].toUpperCase());
                    break;
                case WORD:
                    jexl.append(token[1].toLowerCase());
                    break;
                default:
                    jexl.append(token[2]);
            }
        }
        return jexl.toString();
    }
}
