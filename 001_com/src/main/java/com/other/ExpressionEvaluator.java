/*
 * Decides whether a string of variables satisfies a query built from regex operands joined by AND,
 * OR and a prefix NOT. tokenize turns the expression into a flat token list, and evaluate runs
 * that list through an operator stack and a result stack. Each operand becomes true or false by
 * whether it matches the whole variables string through RegexUtil.matches. Intermediate results
 * are pushed back as the marker strings TRUE_VALUE and FALSE_VALUE.
 */
package com.other;

import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Simple boolean expression evaluator for queries. It will throw exceptions
 * on odd inputs.
 */
public class ExpressionEvaluator {

    private String expression;

    /**
     * Text that every operand pattern is matched against.
     */
    private String variables;

    /**
     * Marker strings for computed results; toBoolValue passes them through unchanged instead of
     * matching them as patterns.
     */
    private static String TRUE_VALUE = "!true!";

    private static String FALSE_VALUE = "!false!";

    public ExpressionEvaluator(String expr, String var) {
        expression = expr;
        variables = var;
    }

    /**
     * Split into operators and operands on " AND ", " OR " and a leading
     * "NOT ". Operands are trimmed and empty operands are dropped.
     */
    public Vector tokenize(String s) {
        // With an empty delimiter set, the whole string comes back as a single token, so the
        // splitting below does all the work; an empty string yields no tokens.
        StringTokenizer st =

        new StringTokenizer(s, "", true);
        Vector v = new Vector();
        while (st.hasMoreTokens()) {
            String curTok = st.nextToken();
            if (isOperator(curTok)) {
                v.addElement(curTok);
            } else {
                if (curTok.equals(""))
                    continue;
                // Splitting on AND first, and on OR inside each piece, keeps the source order: "x
                // OR NOT y AND z" gives x, OR, NOT, y, AND, z.
                Enumeration e = RegexUtil.split(curTok, " AND ").elements();
                while (e.hasMoreElements()) {
                    String curAndTok = (String) e.nextElement();
                    Enumeration ee = RegexUtil.split(curAndTok, " OR ").elements();
                    while (ee.hasMoreElements()) {
                        // Strip white space
                        String curOr = ((String) ee.nextElement()).trim();
                        // NOT is recognised only at the start of an OR piece and is emitted as its
                        // own token ahead of the operand.
                        if (curOr.indexOf("NOT ") == 0) {
                            v.addElement("NOT");
                            curOr = curOr.trim().substring(4).trim();
                        }
                        if (!curOr.equals(""))
                            v.addElement(curOr);
                        if (ee.hasMoreElements())
                            v.addElement("OR");
                    }
                    if (e.hasMoreElements())
                        v.addElement("AND");
                }

            }
        }
        return v;
    }

    /**
     * Parse and evaluate the expression for true or false. Does evaluation by
     * means of an operator stack and a result stack.
     */
    public boolean evaluate() {
        // Break up string into elements
        Vector tokens = tokenize(expression);
        String curTok;
        Stack operatorStack = new Stack();
        Stack resultStack = new Stack();

        for (Enumeration e = tokens.elements(); e.hasMoreElements();) {
            curTok = (String) e.nextElement();

            if (isOpenParen(curTok)) {
                operatorStack.push(curTok);
            }

            if (isOperand(curTok)) {
                resultStack.push(curTok);
            }

            if (isOperator(curTok)) {
                // NOT never pops anything, since it must wait for its operand. Other operators
                // first apply stacked operators of equal or higher precedence: "a OR b AND c"
                // reduces a OR b when AND arrives, giving (a OR b) AND c, while "a AND b OR c"
                // keeps AND stacked and gives a AND (b OR c).
                while (!curTok.equals("NOT") && !operatorStack.isEmpty() && precedence(curTok) <= precedence((String) operatorStack.peek())) {
                    applyTopOperator(operatorStack, resultStack);
                }
                operatorStack.push(curTok);
            }

            if (isCloseParen(curTok)) {
                if (operatorStack.isEmpty())
                    System.out.println("Invalid Input, try again with a valid expression.");
                while (!isOpenParen((String) operatorStack.peek())) {
                    // Evaluate until you get back to the open paren
                    applyTopOperator(operatorStack, resultStack);
                    if (operatorStack.isEmpty())
                        System.out.println("Invalid Input, try again with a valid expression.");
                }
                operatorStack.pop();
            }
        }

        // Applies the remaining operators from the top down, so a stacked NOT takes the last
        // operand before any binary operator below it.
        while (!operatorStack.isEmpty()) {
            applyTopOperator(operatorStack, resultStack);
        }

        // A lone operand with no operator is matched here; an empty expression leaves the result
        // stack empty, and pop throws EmptyStackException.
        return (toBoolValue((String) resultStack.pop()).equals(TRUE_VALUE));

    }

    private boolean isOperator(String token) {
        return (token.equals("AND") || token.equals("OR") || token.equals("NOT"));
    }

    private boolean isOpenParen(String token) {
        return false;
    }

    private boolean isCloseParen(String token) {
        return false;
    }

    private boolean isOperand(String token) {
        if (isOperator(token) || isOpenParen(token) || isCloseParen(token)) {
            return false;
        }
        return true;
    }

    private int precedence(String token) {
        if (isOpenParen(token) || isCloseParen(token)) {
            return 0;
        }
        if (token.equals("AND")) {
            return 1;
        }
        return 2; // OR and NOT bind tighter than AND
    }

    /**
     * Pops the operator and its right operand, plus a left operand unless the operator is NOT; a
     * missing operand is passed as null.
     */
    private void applyTopOperator(Stack operatorStack, Stack resultStack) {
        String operator, operandOne, operandTwo;
        operandOne = null;
        operandTwo = null;
        operator = (String) operatorStack.pop();
        if (!resultStack.empty())
            operandTwo = (String) resultStack.pop();
        if (!resultStack.empty() && !operator.equals("NOT")) {
            operandOne = (String) resultStack.pop();
        }
        resultStack.push(applyOperator(operator, operandOne, operandTwo));
    }

    // See if its a string that really should be a boolean
    private String toBoolValue(String token) {
        // Operands are patterns matched against the whole variables string: with variables "bug
        // open", the operand "open" is false but ".*open" is true.
        if (token == null)
            return null;
        if (token.equals(TRUE_VALUE) || token.equals(FALSE_VALUE)) {
            return token;
        }
        if (RegexUtil.matches(variables, token)) {
            token = TRUE_VALUE;
        } else {
            token = FALSE_VALUE;
        }
        return token;
    }

    /**
     * Both operands are converted first; x is not used for NOT, whose left side is null.
     */
    private String applyOperator(String operator, String x, String y) {
        x = toBoolValue(x);
        y = toBoolValue(y);

        if (operator.equals("AND")) {
            if (x.equals(TRUE_VALUE) && y.equals(TRUE_VALUE)) {
                return TRUE_VALUE;
            } else {
                return FALSE_VALUE;
            }
        }

        if (operator.equals("OR")) {
            if (x.equals(FALSE_VALUE) && y.equals(FALSE_VALUE)) {
                return FALSE_VALUE;
            } else {
                return TRUE_VALUE;
            }
        }

        // NOT: negate the right operand
        if (y.equals(FALSE_VALUE)) {
            return TRUE_VALUE;
        } else {
            return FALSE_VALUE;
        }
    }

    public String toString() {
        return expression;
    }

    /**
     * Logs the case, throws when the evaluation differs from expected, and prints OK when it
     * matches.
     */
    public static void runTest(String x, String y, boolean expected) throws Exception {
        ExpressionEvaluator ee = new ExpressionEvaluator(x, y);
        System.err.println("TEST: " + x + "," + y + " != " + expected);
        boolean result = ee.evaluate();
        if (result != expected)
            throw new Exception("ERROR: " + x + "," + y + " != " + expected);
        System.err.println("OK");
    }

}
