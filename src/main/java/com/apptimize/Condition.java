/*
 * Parses JSON condition objects into immutable trees and evaluates them against runtime values
 * with three-valued logic: true, false, or null for unknown. parse picks an operand and maps the
 * operator to an OperandKind through operatorKinds. It then reads the value in the shape that kind
 * needs, recursing into nested conditions for ARRAY, and toJson writes the same shape back.
 * evaluate dispatches on the kind: UNTYPED, LIST and SET fetch the operand value from LoadOptions
 * and compare it, ARRAY combines child results, and TYPED checks a ValueLookup. keys walks the
 * tree and turns key operands into URLs by filling placeholders and appending the account id,
 * while log messages and JSON field names come from the strings table filled when the class loads.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 This is an immutable class.
  If value is present, it is either:
    a: List<Condition>, when kind == ARRAY
    b: List<String or Number>, when kind == LIST
    c: Set<String>, when kind == SET
    d: a String or Number, when kind == UNTYPED or TYPED
    e: any JSON value, otherwise
*/
public class Condition {

    // Obfuscated string literals, decoded at class load.
    private static final String[] strings = new String[83];
    static {
        // Each entry is passed through decode and stored at the same index in strings, so every
        // strings[n] used below depends on its position in this array, and the array must not hold
        // more than 83 entries.
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", ""
        };
        for (int k = 0; k < encoded.length; k++) {
            strings[k] = decode(encoded[k]);
        }
    }

    /**
     * Log tag used by every Logger call in this class; it is taken from the simple class name, so
     * it follows the class name.
     */
    static final String tag = Condition.class.getSimpleName();

    /**
     * Chosen once in parse from the operator by operandKindOf; it decides the shape of value and
     * which evaluate branch runs.
     */
    private final OperandKind kind;
    /**
     * Null when the JSON object named none of the operand fields; UNTYPED, LIST and SET conditions
     * then evaluate to null.
     */
    private final Operand operand;
    /**
     * May be Operator.UNKNOWN, in which case kind is NONE and evaluate returns null.
     */
    private final Operator operator;

    /**
     * Shape depends on kind as the class comment lists; parse wraps collections unmodifiable, and
     * null means no usable value was given.
     */
    private final Object value;
    /**
     * Kept from parse, which also hands it to ExpressionOperand and to every nested Condition
     * parsed from an ARRAY value.
     */
    private final SdkContext context;

    /**
     * Used by compareVersions: each find() must yield one group that Integer.parseInt can read as
     * a version component.
     */
    private final static Pattern versionPattern = Pattern.compile(decode(""));

    /**
     * XORs each character with a mask picked by its position modulo 5, so the key repeats every
     * five characters; for example the character at index 7 uses mask 32. Because XOR is its own
     * inverse, running decode on its own output restores the input. The result is interned, so
     * equal decoded strings share one instance.
     */
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            final int mask;
            switch (k % 5) {
                case 0:
                    mask = 122;
                    break;
                case 1:
                    mask = 8;
                    break;
                case 2:
                    mask = 32;
                    break;
                case 3:
                    mask = 39;
                    break;
                default:
                    mask = 60;
                    break;
            }
            chars[k] = (char) (chars[k] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Private, so instances come only from parse, which makes sure value has the shape that kind
     * requires.
     */
    private Condition(
            final OperandKind kind,
            final Operand operand,
            final Operator operator,
            final Object value,
            final SdkContext context) {
        this.kind = kind;
        this.operand = operand;
        this.operator = operator;
        this.value = value;
        this.context = context;
    }

    public static Condition parse(final JSONObject obj, final SdkContext context) throws ConfigException, JSONException {
        // The operand fields are checked in a fixed order and each later hit overwrites the
        // earlier one, so with several present the key operand wins, then expression, regex,
        // template and constant.
        Operand operand = null;
        final String constantValue = obj.optString(strings[10], null);
        if (constantValue != null) {
            operand = new ConstantOperand(constantValue);
        }
        final String templateValue = obj.optString(strings[6], null);
        if (templateValue != null) {
            operand = new TemplateOperand(templateValue);
        }
        final String regexValue = obj.optString(strings[19], null);
        if (regexValue != null) {
            operand = new RegexOperand(regexValue);
        }
        final String expressionValue = obj.optString(strings[15], null);
        if (expressionValue != null) {
            operand = new ExpressionOperand(expressionValue, context);
        }
        final String keyValue = obj.optString(strings[12], null);
        if (keyValue != null) {
            operand = new KeyOperand(keyValue);
        }
        // Read the Condition Operator //
        final Operator operator = parseOperator(obj.optString(strings[8]));

        // Read the Condition value //
        Object value;
        // An operator missing from operatorKinds, including UNKNOWN, yields NONE, which falls
        // through to the last branch and keeps the raw JSON value.
        final OperandKind kind = operandKindOf(operator);

        if (kind == OperandKind.ARRAY) {
            final JSONArray array = obj.optJSONArray(strings[11]);

            if (array == null) {
                value = null;
            } else {
                final List<Condition> list = new ArrayList<Condition>();
                // Each child is parsed recursively; a child that throws is stored as null instead
                // of being dropped, so positions stay aligned and evaluateArray treats it as an
                // unknown result.
                for (int i = 0; i != array.length(); i++) {
                    try {
                        list.add(Condition.parse(array.getJSONObject(i), context));
                    } catch (final Exception e) {
                        // ignore invalid conditions
                        list.add(null);
                    }
                }
                // Wrapped so the stored list cannot change after construction, keeping the class
                // immutable.
                value = Collections.unmodifiableList(list);
            }
        } else if (kind == OperandKind.LIST) {
            final JSONArray array = obj.optJSONArray(strings[13]);

            if (array == null) {
                value = null;
            } else {
                final List<Object> list = new ArrayList<Object>();
                // Only strings and numbers are kept; JSON null and nested objects or arrays become
                // null entries, which evaluateList reads as unknown. For example ["a", 2, {}]
                // becomes ["a", 2, null].
                for (int i = 0; i != array.length(); i++) {
                    if (array.isNull(i)) {
                        list.add(null);
                    } else {
                        final Object o = array.get(i);
                        if (o instanceof String || o instanceof Number) {
                            list.add(array.get(i));
                        } else {
                            list.add(null);
                        }
                    }
                }
                value = Collections.unmodifiableList(list);
            }

        } else if (kind == OperandKind.SET && operator == Operator.INTERSECTS) {
            final JSONArray array = obj.optJSONArray(strings[17]);

            if (array == null) {
                value = null;
            } else {
                final Set<String> set = new HashSet<String>();
                // Numbers are stored in their toString form so the set holds only strings and
                // nulls; for example [1, "1"] collapses to the single entry "1" because the set
                // drops the duplicate.
                for (int i = 0; i != array.length(); i++) {
                    if (array.isNull(i)) {
                        set.add(null);
                    } else {
                        final Object o = array.get(i);
                        if (o instanceof String) {
                            set.add((String) array.get(i));
                        } else if (o instanceof Integer || o instanceof Number) {
                            set.add(array.get(i).toString());
                        } else {
                            set.add(null);
                        }
                    }
                }
                value = Collections.unmodifiableSet(set);
            }
        } else if (kind == OperandKind.UNTYPED || kind == OperandKind.TYPED) {
            // A null entry means there is no value
            if (obj.isNull(strings[16])) {
                value = null;
            } else {
                value = obj.get(strings[18]);
                // A value that is neither a string nor a number, such as a boolean or an object,
                // is discarded so evaluation sees no value.
                if (!(value instanceof String || value instanceof Number)) {
                    value = null;
                }
            }
        } else {
            // Reached only for kind NONE; the raw value is kept as it is, matching case e of the
            // class comment.
            Logger.logInfo(tag, strings[9]);
            value = obj.opt(strings[14]);
        }
        // Check for Multiple Operands //
        final int operandAssociatedWithKeyCount = DeviceIdentity.countNonNull(constantValue, templateValue, expressionValue);
        if (operandAssociatedWithKeyCount > 1) {
            throw new JSONException(strings[7]);
        }

        return new Condition(kind, operand, operator, value, context); }

    /** Returns a JSON object that represents the condition. */
    public JSONObject toJson() throws JSONException {
        // Builds the inverse of parse: operand field, operator name, then the value under the key
        // its kind uses.
        final JSONObject obj = new JSONObject();

        // The operand writes its own field, so toJson need not know which operand type it holds.
        if (this.operand != null) {
            this.operand.writeTo(obj);
        }
        obj.put(strings[24], operatorName(this.operator));

        // With no value only the operand and operator are written, so a later parse sees the value
        // field absent and stores null again.
        if (this.value == null) {
            return obj;
        }

        if (this.kind == OperandKind.ARRAY) {
            final List<Condition> list = (List<Condition>) this.value;

            final JSONArray array = new JSONArray();
            for (final Condition condition: list) {
                // Null children, left by failed child parses, are written as JSON null so
                // positions are kept.
                if (condition == null) {
                    array.put(JSONObject.NULL);
                } else {
                    array.put(condition.toJson());
                }
            }
            obj.put(strings[23], array);
        } else if (this.kind == OperandKind.LIST) {
            final List<Object> list = (List<Object>) this.value;

            final JSONArray array = new JSONArray();
            for (final Object item: list) {
                array.put(item);
            }
            obj.put(strings[21], array);
        } else if (this.kind == OperandKind.SET) {
            final Set<Object> set = (Set<Object>) this.value;

            final JSONArray array = new JSONArray();
            for (final Object item : set) {
                array.put(item);
            }
            obj.put(strings[22], array);
        } else {
            // UNTYPED, TYPED and NONE values all go under one key as a bare JSON value.
            obj.put(strings[25], this.value);
        }

        return obj;
    }

    public static JSONArray toJsonArray(final List<Condition> conditions) throws JSONException {
        // Every element must be non-null; a null entry fails at its toJson call.
        final JSONArray array = new JSONArray();
        for (final Condition condition: conditions) {
            array.put(condition.toJson());
        }
        return array;
    }

    /** Returns the JSON representation together with the current operand value.
     *  Returns null for kinds other than UNTYPED and LIST. */
    public JSONObject toJsonFor(final LoadOptions options) throws JSONException {
        // Only kinds that read an operand value have one to report; the null returned for other
        // kinds is dropped by toJsonArrayFor.
        if (this.kind != OperandKind.UNTYPED && this.kind != OperandKind.LIST) {
            return null;
        }
        final JSONObject obj = this.toJson();
        // getValue needs a non-null operand, and calling it may trigger the operand's
        // onMissingValue hook when no value is found.
        if (this.operand != null) {
            obj.put(strings[71], getValue(options));
        }

        return obj;
    }

    /***
     * Returns the set of conditions that currently evaluate to true.
     * Conditions that evaluate to an unknown result are left out.
     */
    public static Set<Condition> matchingConditions(final List<Condition> conditions, final LoadOptions options) {
        // Only an explicit TRUE counts; FALSE and unknown results both stay out. Condition does
        // not override equals or hashCode, so the set compares conditions by identity and a
        // repeated instance appears once.
        final Set<Condition> set = new HashSet<Condition>();
        for (final Condition condition: conditions) {
            final Boolean isMatching = condition.evaluate(options);
            if (isMatching != null && isMatching) {
                set.add(condition);
            }
        }

        return set;
    }

    public static Set<Condition> nonMatchingConditions(final List<Condition> conditions, final LoadOptions options) {
        // Starts from every condition and removes the matches, so the result holds both false and
        // unknown ones; each condition is evaluated once, inside matchingConditions.
        final Set<Condition> set = new HashSet<Condition>(conditions);
        set.removeAll(Condition.matchingConditions(conditions, options));
        return set;
    }

    public static JSONArray toJsonArrayFor(final Collection<Condition> conditions, final LoadOptions options) throws JSONException {
        final JSONArray array = new JSONArray();
        for (final Condition condition: conditions) {
            final JSONObject obj = condition.toJsonFor(options);
            // Conditions whose kind is not UNTYPED or LIST produce null and are left out, so the
            // array can be shorter than the input.
            if (obj != null) {
                array.put(obj);
            }
        }
        return array;
    }

    /** Returns whether the condition currently matches the values supplied by LoadOptions, or null if unknown. */
    public Boolean evaluate(final LoadOptions options) {
        // NONE comes from an operator that operatorKinds does not list.
        if (this.kind == OperandKind.NONE) {
            // Conditions with an unknown operator are never evaluated.
            Logger.logInfo(tag, strings[45]);
            return null;
        } else if (this.kind == OperandKind.UNTYPED || this.kind == OperandKind.LIST || this.kind == OperandKind.SET) {
            if (this.operand == null) {
                Logger.logWarning(tag, strings[43]);
                return null;
            }

            // determine whether an operand exists or not
            final boolean exists = this.operand.exists(options);

            // get value or null if does not exists
            final Object operandValue = getValue(options);

            // A missing value, after onMissingValue has run inside getValue, makes the result
            // unknown before any comparison.
            if (operandValue == null) {
                return null;
            }

            if (this.kind == OperandKind.UNTYPED) {
                // exists is passed down because compareStrings uses it to choose between
                // case-insensitive equality and version comparison.
                return evaluateWithValue(operandValue, exists);
            } else if (this.kind == OperandKind.LIST) {
                return evaluateList(operandValue, exists);
            } else if (this.kind == OperandKind.SET) {
                // evaluateSet ignores exists and only intersects sets.
                return evaluateSet(operandValue);
            }
        } else if (this.kind == OperandKind.ARRAY) {
            return evaluateArray(options);
        }
        else if (this.kind == OperandKind.TYPED) {
            // TYPED conditions read the lookup from options and do not use the operand.
            return evaluateTyped(options.valueLookup());
        } else {
            Logger.logError(tag, strings[44] + this.kind);
            return null;
        }

        // Should never be here, all the kinds have been covered earlier
        return false;
    }

    private Boolean evaluateWithValue(Object operandValue, final boolean exists) {
        // Guards against a call for another kind, where value would have a different shape.
        if (this.kind != OperandKind.UNTYPED) {
            throw new IllegalStateException();
        }

        if (operandValue == null) {
            Logger.logInfo(tag, strings[20]);
            return null;
        }

        return compareValues(operandValue, this.operator, this.value, exists);
    }

    /**
     * Coerces mixed string and number pairs, then dispatches by the field value's type: strings to
     * compareStrings, numbers to compareDoubles, booleans to compareBooleans or the IS_TRUE
     * shortcut. Any pair it cannot line up gives null, not false.
     */
    private static Boolean compareValues(Object fieldValue, final Operator operator, Object conditionValue, final boolean exists) {
        // Boolean values could only be compared for equality

        if (fieldValue == null) {
            // This check is performed before every call of `compareValues`. However to be
            // more stable an additional check is performed here.
            return null;
        }

        // If one of the operands is a string and another a number
        // try to parse the string as a number. If such conversion is not possible
        // the string is kept as it is.

        if (fieldValue instanceof Number && conditionValue instanceof String) {
            // number value and string condition
            try {
                // Example: field 3 and condition "3.5" become 3 and 3.5 and compare numerically; a
                // condition "abc" stays a string and falls to the type-mismatch null below.
                conditionValue = Double.valueOf((String) conditionValue);
            } catch (final NumberFormatException ne) {
                // pass
            }
        }

        // string value and number condition
        if (fieldValue instanceof String && conditionValue instanceof Number) {
            // Example: field "10" against condition 9 becomes 10.0 against 9, so GREATER is true;
            // a field "v10" stays a string, and the String branch then returns null because the
            // condition is a Number.
            try {
                fieldValue = Double.valueOf((String) fieldValue);
            } catch (final NumberFormatException ne) {
                // pass
            }
        }

        // string value and string condition
        if (fieldValue instanceof String) {
            // A null condition value cannot be compared with a string, so the result is unknown.
            if (conditionValue == null) {
                Logger.logError(tag, strings[77]);
                return null;
            }
            if (!(conditionValue instanceof String)) {
                Logger.logError(tag, strings[75] + conditionValue +
                        strings[76] + conditionValue.getClass() + strings[82]);
                return null;
            }

            // this is not number case

            return compareStrings((String)fieldValue, operator, (String)conditionValue, exists);

        } else if (fieldValue instanceof Number) {
            // number value and number condition
            if (conditionValue == null) {
                Logger.logError(tag, strings[78]);
                return null;
            }
            if (!(conditionValue instanceof Number)) {
                Logger.logError(tag, strings[80] + conditionValue +
                        strings[81] + conditionValue.getClass() + strings[79]);
                return null;
            }

            // Both sides become doubles, so an Integer and a Long holding the same number compare
            // equal.
            return compareDoubles(((Number) fieldValue).doubleValue(), operator, ((Number) conditionValue).doubleValue());
        }
        else if (fieldValue instanceof Boolean
	            && conditionValue == null
	            && operator == Operator.IS_TRUE) {
	        	// boolean value and null condition
	        	return (Boolean)fieldValue;
	    }
        else if (fieldValue instanceof Boolean
                && conditionValue instanceof String) {
            // boolean value and string condition
            String conditionStringValue = (String)conditionValue;
            // The condition string must equal one of two fixed strings, mapped to true and false;
            // anything else is logged and gives null. compareBooleans then accepts only EQUALS.
            if (conditionStringValue.equals(strings[74])) {
                conditionValue = true;
            } else if (conditionStringValue.equals(strings[73])) {
                conditionValue = false;
            } else {
                Logger.logError(tag, strings[72] + conditionValue);
                return null;
            }
            return compareBooleans((Boolean) fieldValue, operator, (Boolean) conditionValue);
        }
        // boolean value and not boolean condition
        return null;
    }

    /**
     * Any operator other than EQUALS, including NOT_EQUALS, is logged as unsupported and yields
     * null.
     */
    private static Boolean compareBooleans(boolean fieldValue, Operator operator, boolean conditionValue) {
        Logger.logVerbose(tag, strings[38] + operatorName(operator) +
                strings[35] + fieldValue + strings[37] + conditionValue);
        if (operator == Operator.EQUALS)
            return fieldValue == conditionValue;
        Logger.logError(tag, strings[36] + operator);
        return null;
    }

    private static Boolean compareDoubles(double a, Operator operator, double b) {
        Logger.logVerbose(tag, strings[64] + operatorName(operator) +
                strings[63] + a + strings[62] + b);
        // Comparisons use a tolerance of 1e-8 on a - b. Example: a = 2 and b = 2.000000001 give a
        // difference of -1e-9, so EQUALS and GREATER_OR_EQUAL are true while LESS is false,
        // because -1e-9 is not below -1e-8.
        double difference = a - b;
        double precision = 1e-8;

        switch (operator) {
            case EQUALS:
                return Math.abs(difference) < precision;
            case NOT_EQUALS:
                return Math.abs(difference) > precision;
            case GREATER:
                return difference > precision;
            case GREATER_OR_EQUAL:
                return difference > -precision;
            case LESS:
                return difference < -precision;
            case LESS_OR_EQUAL:
                return difference < precision;
            // Operators without a numeric meaning, such as MATCHES or IN, give null.
            default:
                return null;
        }
    }

    private static Boolean compareStrings(final String a, final Operator operator, final String b, final boolean exists) {
        Logger.logVerbose(tag, strings[52] + operatorName(operator) +
                strings[51] + a + strings[53] + b);
        // Regex operators ignore exists. Otherwise, when the operand does not exist only
        // case-insensitive EQUALS and NOT_EQUALS are answered; when it exists every ordering
        // operator is read as a version comparison done component by component in compareVersions.
        if (operator == Operator.MATCHES) {
            // Regular expressions
            return regexMatches(a, b);

        } else if (operator == Operator.NOT_MATCHES) {
            final Boolean result = regexMatches(a, b);
            // Unknown stays unknown; only a definite match result is negated.
            return (result == null) ? null : !result;
        } else if (!exists) {
            if (operator == Operator.EQUALS) {
                return a.toLowerCase().equals(b.toLowerCase());
            } else if (operator == Operator.NOT_EQUALS) {
                return !a.toLowerCase().equals(b.toLowerCase());
            }
            return null;
        } else {
            // Semantic version comparisons
            try {
                if (operator == Operator.EQUALS) {
                    return compareVersions(a,b) == 0;
                } else if (operator == Operator.NOT_EQUALS) {
                    return compareVersions(a,b) != 0;
                } else if (operator == Operator.GREATER) {
                    return compareVersions(a,b) > 0;
                } else if (operator == Operator.GREATER_OR_EQUAL) {
                    return compareVersions(a,b) >= 0;
                } else if (operator == Operator.LESS) {
                    return compareVersions(a,b) < 0;
                } else if (operator == Operator.LESS_OR_EQUAL) {
                    return compareVersions(a,b) <= 0;
                }
            } catch(final NumberFormatException e) {
                // Integer.parseInt inside compareVersions throws NumberFormatException for a
                // component it cannot read as an int; that is logged here and the result becomes
                // null.
                Logger.logErrorThrowable(tag, strings[50], e);
            }

            return null;
        }
    }

    /**
     * The whole target must match, since matches() is used and not find(), and letter case is
     * ignored. Example: regex "ab" matches "AB" but not "xab". The pattern is compiled on every
     * call, and a syntax error is logged and yields null.
     */
    private static Boolean regexMatches(final String target, final String regex) {
        try {
            final Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            final Matcher matcher = pattern.matcher(target);

            return matcher.matches();
        } catch (final PatternSyntaxException e) {
            Logger.logWarning(tag, strings[5] + regex);
            return null;
        }
    }

    /**
     * ARRAY nodes recurse into their non-null children; every other node adds its own resolved
     * key, skipping null and empty results. An exception from resolveKey propagates and stops the
     * whole walk.
     */
    private void collectKeys(final Set<String> keys, final LoadOptions options)
            throws ConfigException, MalformedURLException, UnsupportedEncodingException {
        if (this.value != null && this.kind == OperandKind.ARRAY) {
            for (final Condition condition : (List<Condition>) this.value) {
                if (condition != null) {
                    condition.collectKeys(keys, options);
                }
            }
        } else {
            final String key = resolveKey(options);
            if (key != null && "".compareTo(key) != 0) {
                keys.add(key);
            }
        }
    }

    private String resolveKey(final LoadOptions options)
            throws ConfigException, MalformedURLException, UnsupportedEncodingException {
		// Only key operands produce a key. The key name selects a format from the options' key
		// settings; a missing name or format throws ConfigException, so one bad key makes keys()
		// fail for the whole tree.
		if (this.operand instanceof KeyOperand) {
			final KeyOperand keyOperand = (KeyOperand) this.operand;
			final String keyName = keyOperand.key;
	        String keyFormat = null;
	        if (keyName != null) {
	            keyFormat = options.keySettings().keyFormats().get(keyName);
	        }
	        if (keyFormat == null) {
	            throw new ConfigException(strings[34]);
	        }
	        // Can still return null when a placeholder in the format has no value.
	        return buildUrl(keyFormat, options.placeholders(), options.accountId());
    	}
    	return null;
    }

    /**
     * Fills the format's placeholders, parses the result as a URL, then appends the account id as
     * a query parameter. A missing placeholder value returns null; text that is not a valid URL
     * throws MalformedURLException.
     */
    public static String buildUrl(final String keyFormat, final Map<String, Object> placeholders, final int accountID)
            throws MalformedURLException, UnsupportedEncodingException {
        final String urlAbsoluteString = substitutePlaceholders(keyFormat, placeholders);

        if (urlAbsoluteString == null) {
            return null;
        }

        final URL url;
        final URL urlWithQueryArgs;
        url = new URL(urlAbsoluteString);
        urlWithQueryArgs = Condition.appendQueryParams(url, strings[57], Integer.toString(accountID));

        return urlWithQueryArgs.toString();
    }

    /** Substitutes the placeholders with values in the string key format. Returns null if a substitution value is not
     *  found. */
    static String substitutePlaceholders(final String keyFormat, final Map<String, Object> placeholders)
            throws UnsupportedEncodingException {

        // Each placeholder's name is its first capture group; its value is looked up, turned into
        // text with toString and URL-encoded before it replaces the placeholder. One absent name
        // makes the whole result null, even if earlier ones were filled.
        String result = keyFormat;
        final Pattern variablePattern = Pattern.compile(strings[54]);
        Matcher matcher = variablePattern.matcher(result);
        // Find all placeholders
        while (matcher.find() == true) {
            // Pull out the name
            final String name = matcher.group(1);

            final Object value = placeholders.get(name);
            if (value == null) {
                return null;
            }
            final String valueUrlEncoded = URLEncoder.encode(value.toString(), strings[55]);
            // replaceFirst rewrites the first match in the whole current string and leaves this
            // matcher on that match, so start(0) below is where the encoded value was inserted.
            result = matcher.replaceFirst(valueUrlEncoded);

            // Continue searching after the substituted value.
            final int skipToPosition = matcher.start(0) + valueUrlEncoded.length();
            // A fresh matcher is needed because result is a new string; the region starts after
            // the inserted text, so the next find does not scan inside it. Example: a placeholder
            // starting at index 8 replaced by a 5-character value resumes the search at index 13.
            matcher = variablePattern.matcher(result);
            matcher.region(skipToPosition, result.length());
        }

        return result;
    }

    static URL appendQueryParams(final URL url, final String queryKey, final String queryValue)
            throws UnsupportedEncodingException, MalformedURLException {

        final String originalQueryString = url.getQuery();
        String separator = "";
        if (originalQueryString == null || originalQueryString.length() == 0) {
            separator = "";
        } else {
            separator = "";
        }

        final String encodedKey;
        final String encodedValue;
        // Key and value are URL-encoded with the named charset, and the pair is concatenated onto
        // the full URL text, which is parsed again into a new URL; the input URL is not modified.
        encodedKey = URLEncoder.encode(queryKey.toString(), strings[66]);
        encodedValue = URLEncoder.encode(queryValue.toString(), strings[65]);
        final String queryParamToAppend = separator + encodedKey + "" + encodedValue;

        final String originalURLString = url.toString();
        final String newURLString = originalURLString + queryParamToAppend;

        return new URL(newURLString);
    }

    /** Returns a set of keys that this tree of Conditions depend on. Conditions without keys are ignored. */
    public Set<String> keys(final LoadOptions options)
            throws ConfigException, MalformedURLException, UnsupportedEncodingException {
        // Keys from all branches go into one set shared by the recursive walk, so duplicates
        // collapse.
        final Set<String> keys = new HashSet<String>();
        collectKeys(keys, options);
        return keys;
    }

    /** Returns -1 if a<b, 1 if a>b, 0 otherwise. */
    static int compareVersions(final String a, final String b) {
        // The two strings are scanned in step, one numeric component per round; a side that has
        // run out counts as 0, and the first unequal pair decides. Example: if a yields 2, 1 and b
        // yields 2, 1, 0, the third round compares 0 with 0, the fourth finds nothing on either
        // side, and the result is 0. Strings with no components at all compare equal.
        final Matcher matcherA = versionPattern.matcher(a);
        final Matcher matcherB = versionPattern.matcher(b);

        boolean foundA = true;
        boolean foundB = true;

        // Attempt to find another match in a matcher
        // If there is no match, a current version will be 0
        // If at least one matcher has at least one match, the iteration (and the loop) continue
        // Versions 1.5 and 1.5.0 would be treated as equal.
        while (foundA || foundB) {
            int versionNumberA = 0;
            foundA = matcherA.find();
            if (foundA) {
                versionNumberA = Integer.parseInt(matcherA.group());
            }

            int versionNumberB = 0;
            foundB = matcherB.find();
            if (foundB) {
                versionNumberB = Integer.parseInt(matcherB.group());
            }

            if (versionNumberA < versionNumberB) {
                return -1;
            } else if (versionNumberA > versionNumberB) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Looks for a range entry equal to the operand, first by equals and then through compareValues
     * with EQUALS so that "5" and 5 can match. A definite match ends the scan; a null or
     * uncomparable entry only marks the result unknown, since a later entry may still match.
     * Example: operand 5 with range [null, "x", "5"] goes unknown, unknown, then true, so IN gives
     * true and NOT_IN false.
     */
    private Boolean evaluateList(final Object operandValue, final boolean exists) {
        if (this.kind != OperandKind.LIST) {
            throw new IllegalStateException();
        }
        // A list operator whose JSON had no array has nothing to test against.
        if (this.value == null) {
            return null;
        }
        final List<Object> range = (List<Object>) this.value;

        if (operandValue == null) {
            Logger.logInfo(tag, strings[29]);
            return null;
        }

        Logger.logVerbose(tag, strings[26] + operatorName(this.operator) +
                strings[28] + operandValue + strings[33] + range);

        Boolean contains = Boolean.FALSE;
        for (final Object o: range) {
            if (o == null) {
                contains = null;
                Logger.logVerbose(tag, strings[27] + operandValue + strings[30]);
                continue;
            }
            if (operandValue.equals(o)) {
                // Short-circuit here before handling the unknown value "null" case.
                contains = Boolean.TRUE;
                Logger.logVerbose(tag, strings[31] + operandValue + strings[32] + o);
                break;
            }

            // Otherwise compare for equality as values.
           final Boolean b = compareValues(operandValue, Operator.EQUALS, o, exists);
            if (b == null) {
                // Short-circuits don't work here. It's possible to see a later, matching value after encountering a
                // null value.
                contains = null;
            } else if (b) {
                contains = Boolean.TRUE;
                break;
            }
        }

        // contains may still be null, implying that contains is unknown.
        if (contains == null) {
            return null;
        }
        if (this.operator == Operator.NOT_IN) {
            return !contains;
        } else if (this.operator == Operator.IN) {
            return contains;
        }

        return null;
    }

    /**
     * The operand value must itself be a Set, or the cast fails with ClassCastException. Since the
     * stored range holds only strings and nulls, operand elements match only when equal to those;
     * for example range {"1"} and operand {1} do not intersect. The result is true when at least
     * one element is shared.
     */
    private Boolean evaluateSet(final Object operandValue) {
        if (this.kind != OperandKind.SET) {
            throw new IllegalStateException();
        }
        if (this.value == null) {
            return null;
        }
        final Set<Object> range = (Set<Object>) this.value;

        if (operandValue == null) {
            Logger.logInfo(tag, strings[58]);
            return null;
        }

        Logger.logVerbose(tag, strings[59] + operatorName(this.operator) +
                strings[61] + operandValue + strings[60] + range);

        final Set<Object> operand = (Set<Object>) operandValue;
        final Set<Object> intersection = new HashSet<Object>(range);
        intersection.retainAll(operand);

        return new Boolean(!intersection.isEmpty());
    }

    /**
     * Children are combined with three-valued logic, and a null child, left by a failed parse,
     * counts as unknown. An empty list gives null for every operator.
     */
    private Boolean evaluateArray(final LoadOptions options) {
        if (this.kind != OperandKind.ARRAY) {
            throw new IllegalStateException();
        }
        if (this.value == null) {
            return null;
        }
        final List<Condition> conditions = (List<Condition>)this.value;

        if (conditions.size() < 1) {
            Logger.logDebug(tag, strings[69]);
            return null;
        }

        if (this.operator == Operator.AND) {
            // 'and': all conditions must be true
            Boolean result = true;
            for (final Condition condition: conditions) {
                if (condition == null) {
                    result = null;
                    continue;
                }

                final Boolean conditionMatch = condition.evaluate(options);
                if (conditionMatch == null) {
                    // Match is unknown (returned null)
                    result = null;
                } else if (!conditionMatch) {
                    result = false;
                    break;
                } else {
                    // True and return true. Waiting for an answer from the rest conditions
                }
            }
            return result;

        } else if (this.operator == Operator.OR) {
            // 'or': one or more conditions must be true
            Boolean result = false;
            for (final Condition condition: conditions) {
                if (condition == null) {
                    result = null;
                    continue;
                }

                final Boolean conditionMatch = condition.evaluate(options);
                if (conditionMatch == null) {
                    result = null;
                } else if (conditionMatch) {
                    result = true;
                    break;
                }
            }
            return result;
        } else if (this.operator == Operator.NOT) {
            // 'not' takes exactly one operand
            if (conditions.size() != 1) {
                Logger.logError(tag, strings[70]);
                return null;
            }

            final Condition condition = conditions.get(0);
            if (condition == null) {
                return null;
            }
            
            // Negation keeps unknown as unknown.
            final Boolean conditionEvalResult = condition.evaluate(options);
            if (conditionEvalResult == null) {
                return null;
            }
            return !conditionEvalResult;
        } else if (this.operator == Operator.UNDETERMINED || this.operator == Operator.DETERMINED) {
            // whether the single operand has an unknown result

            if (conditions.size() == 1) {
                // The child's own truth value is ignored; only whether it is known matters. A null
                // child counts as unknown, so UNDETERMINED is true and DETERMINED false for it.
                final Condition condition = conditions.get(0);
                if (condition == null) {
                    return this.operator == Operator.UNDETERMINED;
                }

                final Boolean conditionMatched = condition.evaluate(options);
                if (conditionMatched == null) {
                    return this.operator == Operator.UNDETERMINED;
                }
                return this.operator != Operator.UNDETERMINED;
            }

            // Any child count other than one is logged and gives null.
            Logger.logError(tag, strings[67] + operatorName(this.operator) + strings[68]);
            return null;
        }

        return null;
    }

    /**
     * Here value holds a key name or an operator name, not a value to compare with. VALUE_MISSING
     * and VALUE_PRESENT ask whether the lookup returns a non-null value, KEY_MISSING and
     * KEY_PRESENT only whether the key is present, and OPERATOR_VALID and OPERATOR_INVALID whether
     * the string parses as a known operator.
     */
    private Boolean evaluateTyped(final ValueLookup lookup) {
        if (this.value != null && this.value instanceof String) {
            if (this.operator == Operator.VALUE_MISSING) {
                return null == lookupValue((String) this.value, lookup);
            } else if (this.operator == Operator.VALUE_PRESENT) {
                return null != lookupValue((String) this.value, lookup);
            } else if (this.operator == Operator.KEY_PRESENT) {
                return checkKey((String) this.value, lookup);
            } else if (this.operator == Operator.KEY_MISSING) {
                return !checkKey((String) this.value, lookup);
            } else if (this.operator == Operator.OPERATOR_VALID) {
                return Condition.parseOperator((String) this.value) != Operator.UNKNOWN;
            } else if (this.operator == Operator.OPERATOR_INVALID) {
                return Condition.parseOperator((String) this.value) == Operator.UNKNOWN;
            } else {
                Logger.logError(tag, strings[41] + operatorName(this.operator));
                return null;
            }
        }
        // Without a string value there is no key or operator name to check, so the missing and
        // invalid checks are true and the present and valid checks are false.
        if (this.operator == Operator.VALUE_MISSING || this.operator == Operator.KEY_MISSING || this.operator == Operator.OPERATOR_INVALID) {
            return Boolean.TRUE;
        } else if (this.operator == Operator.VALUE_PRESENT || this.operator == Operator.KEY_PRESENT || this.operator == Operator.OPERATOR_VALID) {
            return Boolean.FALSE;
        }

        Logger.logError(tag, strings[42] + operatorName(this.operator));
        return null;
    }

    /**
     * Callers must make sure operand is non-null; evaluate and toJsonFor both check it first. A
     * null result triggers the operand's onMissingValue before it is returned.
     */
    private Object getValue(final LoadOptions options) {
        if (this.kind != OperandKind.UNTYPED && this.kind != OperandKind.LIST && this.kind != OperandKind.SET) {
            throw new IllegalStateException(strings[56]);
        }

        final Object value = this.operand.valueFor(options);
        if (value == null) {
            this.operand.onMissingValue();
        }

        return value;
    }

    /**
     * Returns null in three cases: the key is absent, its value is null, or the lookup throws a
     * RuntimeException, which is logged. VALUE_MISSING cannot tell these cases apart.
     */
    private static Object lookupValue(final String key, final ValueLookup lookup) {
        if (!checkKey(key, lookup)) {
            return null;
        }
        try {
            final Object value = lookup.get(key);
            if (value == null) {
                Logger.logDebug(tag, strings[2] + key);
            }
            return value;
        } catch(final RuntimeException e) {
            Logger.logErrorThrowable(tag, strings[1] + key, e);
            Logger.logDebug(tag, strings[0] + key);
        }
        return null;
    }

    private static boolean checkKey(final String key, final ValueLookup lookup) {
        // Shared by the KEY_MISSING and KEY_PRESENT checks and by lookupValue, which calls it
        // before reading the value.
        final boolean result = lookup.hasKey(key);
        if (!result) {
            Logger.logDebug(tag, strings[3] + key + strings[4]);
        }
        return result;
    }

    /**
     * Unrecognised names come back as Operator.UNKNOWN with a warning, not an exception, so parse
     * still builds a condition whose kind becomes NONE.
     */
    static Operator parseOperator(final String operator){
        final Operator op = Operator.fromString(operator);
        if (op == Operator.UNKNOWN) {
            Logger.logWarning(tag, strings[47] + operator + strings[46]);
        }
        return op;
    }

    static String operatorName(final Operator operator){
        // Logs an error for UNKNOWN but still returns its toString name, so log lines and toJson
        // output carry it.
        if (operator == Operator.UNKNOWN) {
            Logger.logError(tag, strings[49] + operator + strings[48]);
        }
        return operator.toString();
    }

    static OperandKind operandKindOf(final Operator operator) {
        // UNKNOWN and any operator not registered below map to NONE with an error log.
        if (!operatorKinds.containsKey(operator)) {
            Logger.logError(tag, strings[39] + operator + strings[40]);
            return OperandKind.NONE;
        }
        return operatorKinds.get(operator);
    }

    /**
     * Table read by operandKindOf; an operator not listed here gets kind NONE, and evaluate
     * returns null for it.
     */
    private static final Map<Operator, OperandKind> operatorKinds = new HashMap<Operator, OperandKind>();
    static {
        operatorKinds.put(Operator.EQUALS, OperandKind.UNTYPED);
        operatorKinds.put(Operator.NOT_EQUALS, OperandKind.UNTYPED);
        operatorKinds.put(Operator.MATCHES, OperandKind.UNTYPED);
        operatorKinds.put(Operator.NOT_MATCHES, OperandKind.UNTYPED);
        operatorKinds.put(Operator.GREATER, OperandKind.UNTYPED);
        operatorKinds.put(Operator.GREATER_OR_EQUAL, OperandKind.UNTYPED);
        operatorKinds.put(Operator.LESS, OperandKind.UNTYPED);
        operatorKinds.put(Operator.LESS_OR_EQUAL, OperandKind.UNTYPED);
        operatorKinds.put(Operator.IS_TRUE, OperandKind.UNTYPED);
        operatorKinds.put(Operator.IN, OperandKind.LIST);
        operatorKinds.put(Operator.NOT_IN, OperandKind.LIST);
        operatorKinds.put(Operator.INTERSECTS, OperandKind.SET);
        operatorKinds.put(Operator.AND, OperandKind.ARRAY);
        operatorKinds.put(Operator.OR, OperandKind.ARRAY);
        operatorKinds.put(Operator.NOT, OperandKind.ARRAY);
        operatorKinds.put(Operator.UNDETERMINED, OperandKind.ARRAY);
        operatorKinds.put(Operator.DETERMINED, OperandKind.ARRAY);
        operatorKinds.put(Operator.VALUE_MISSING, OperandKind.TYPED);
        operatorKinds.put(Operator.VALUE_PRESENT, OperandKind.TYPED);
        operatorKinds.put(Operator.KEY_PRESENT, OperandKind.TYPED);
        operatorKinds.put(Operator.KEY_MISSING, OperandKind.TYPED);
        operatorKinds.put(Operator.OPERATOR_VALID, OperandKind.TYPED);
        operatorKinds.put(Operator.OPERATOR_INVALID, OperandKind.TYPED);
    }
}
