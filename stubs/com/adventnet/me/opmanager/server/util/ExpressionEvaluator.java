// Stand-in for the surrounding monitoring server (ExpressionEvaluator): counter expressions in infix form
// (numbers, variables, + - * / % ^, comparisons, parentheses, max(a,b), min(a,b), sum(a)) turned into postfix
// and evaluated with the variables' values. "$DELTA" marks its operand as a delta: it is kept in the postfix
// before that operand for the caller and is skipped in evaluation.
package com.adventnet.me.opmanager.server.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionEvaluator {

    private static final Pattern TOKEN = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?|[A-Za-z_$][\\w$.]*|<=|>=|==|!=|[-+*/%^()<>,])");
    private static final List<String> OPERATORS = List.of("+", "-", "*", "/", "%", "^", "<", ">", "<=", ">=", "==", "!=", "max", "min", "sum");

    public Vector<String> convert_toPostFix(String expression) {
        Vector<String> out = new Vector<>();
        Deque<String> stack = new ArrayDeque<>();
        Matcher m = TOKEN.matcher(expression);
        while (m.find()) {
            String token = m.group(1);
            if (token.equals("$DELTA")) {
                out.add(token);
            } else if (token.equals("max") || token.equals("min") || token.equals("sum") || token.equals("(")) {
                stack.push(token);
            } else if (token.equals(",") || token.equals(")")) {
                while (!stack.isEmpty() && !stack.peek().equals("(")) {
                    out.add(stack.pop());
                }
                if (token.equals(")")) {
                    stack.pop();
                    if (!stack.isEmpty() && isFunction(stack.peek())) {
                        out.add(stack.pop());
                    }
                }
            } else if (oper(token)) {
                while (!stack.isEmpty() && oper(stack.peek()) && !isFunction(stack.peek())
                        && (precedence(stack.peek()) > precedence(token) || (precedence(stack.peek()) == precedence(token) && !token.equals("^")))) {
                    out.add(stack.pop());
                }
                stack.push(token);
            } else {
                out.add(token);
            }
        }
        while (!stack.isEmpty()) {
            out.add(stack.pop());
        }
        return out;
    }

    public boolean oper(String token) {
        return OPERATORS.contains(token);
    }

    /** The value, or null when a variable has no numeric value or the expression is incomplete. */
    public Double evaluateExpr(Vector expressionPostFix, HashMap valueHashMap) {
        Deque<Double> stack = new ArrayDeque<>();
        for (Object element : expressionPostFix) {
            String token = (String) element;
            if (token.equals("$DELTA")) {
                continue;
            }
            if (token.equals("sum")) {
                continue;
            }
            if (oper(token)) {
                if (stack.size() < 2) {
                    return null;
                }
                double b = stack.pop();
                double a = stack.pop();
                stack.push(apply(token, a, b));
            } else {
                String value = isValidNumericVal(token) ? token : (String) valueHashMap.get(token);
                if (!isValidNumericVal(value)) {
                    return null;
                }
                stack.push(Double.parseDouble(value));
            }
        }
        return stack.size() == 1 ? stack.pop() : null;
    }

    public boolean isValidNumericVal(String value) {
        if (value == null) {
            return false;
        }
        try {
            Double.parseDouble(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isFunction(String token) {
        return token.equals("max") || token.equals("min") || token.equals("sum");
    }

    private static int precedence(String op) {
        switch (op) {
            case "^":
                return 4;
            case "*": case "/": case "%":
                return 3;
            case "+": case "-":
                return 2;
            default:
                return 1;
        }
    }

    private static double apply(String op, double a, double b) {
        switch (op) {
            case "+": return a + b;
            case "-": return a - b;
            case "*": return a * b;
            case "/": return a / b;
            case "%": return a % b;
            case "^": return Math.pow(a, b);
            case "max": return Math.max(a, b);
            case "min": return Math.min(a, b);
            case "<": return a < b ? 1 : 0;
            case ">": return a > b ? 1 : 0;
            case "<=": return a <= b ? 1 : 0;
            case ">=": return a >= b ? 1 : 0;
            case "==": return a == b ? 1 : 0;
            default: return a != b ? 1 : 0;
        }
    }
}
