/*
 * A recursive-descent scan that walks the pattern once with the shared cursor at. group sums atom
 * widths along each alternative and keeps the widest branch. atom reads parentheses, bracket
 * classes, escapes and single characters, and recurses into group for nested groups. Only fixed
 * {n} or {n,m} repeats are accepted; any failure returns -1 up the call chain, and overlap turns
 * the final width into the result.
 */
package com.example.bignote;

/**
 * Conservative parser for finite regular expressions.
 *
 * <p>It estimates an upper bound for the width of a match, plus a fixed margin.
 * Unsupported or unbounded syntax returns -1.
 */
final class RegexWindowBound {
    /**
     * Any sum or repeat count above this is rejected, which also keeps the int arithmetic from
     * overflowing.
     */
    private static final int MAX_WIDTH = 0x40000;

    private final String expression;
    private int at;

    private RegexWindowBound(String expression) {
        this.expression = expression;
    }

    /**
     * Needs a positive width with the whole pattern consumed. "ab|c{3}" gives branches of 16 and
     * 24, so the result is 24 + 12 = 36.
     */
    static int overlap(String pattern) {
        RegexWindowBound parser = new RegexWindowBound(pattern);
        int width = parser.group(0);
        if (width <= 0 || parser.at != pattern.length()) {
            return -1;
        }
        return width + 12;
    }

    private int group(int depth) {
        // Nesting deeper than 32 groups is rejected, which bounds the recursion.
        if (depth > 32) return -1;
        int total = 0;
        int maximum = 0;
        boolean empty = true;
        while (at < expression.length()) {
            char current = expression.charAt(at);
            if (current == ')') {
                // A ')' at the top level, or one closing an empty group or branch, is rejected.
                if (depth == 0 || empty) return -1;
                at++;
                return Math.max(maximum, total);
            }
            if (current == '|') {
                // An empty branch, as in "a||b" or a leading '|', is rejected.
                if (empty) return -1;
                maximum = Math.max(maximum, total);
                total = 0;
                empty = true;
                at++;
                continue;
            }
            int unit = atom(depth);
            if (unit < 0) return -1;
            int count = 1;
            if (at < expression.length() && expression.charAt(at) == '{') {
                at++;
                int minimum = number();
                // A {0} or missing minimum is rejected; "{2,}" also fails because number returns
                // -1 below the minimum.
                if (minimum < 1) return -1;
                int maximumCount = minimum;
                if (at < expression.length() && expression.charAt(at) == ',') {
                    at++;
                    maximumCount = number();
                }
                if (maximumCount < minimum
                        || at >= expression.length()
                        || expression.charAt(at++) != '}') {
                    return -1;
                }
                // The upper count is used, so "x{2,5}" adds 8 * 5 = 40.
                count = maximumCount;
            }
            if ((long) total + (long) unit * count > MAX_WIDTH) return -1;
            total += unit * count;
            empty = false;
        }
        // Reaching the end inside a group (an unclosed '(') or with an empty last branch is
        // rejected.
        if (depth != 0 || empty) return -1;
        return Math.max(maximum, total);
    }

    private int atom(int depth) {
        char current = expression.charAt(at++);
        if (current == '(') {
            // Only "(?:" and "(?<name>" with an ASCII letter first are accepted; every other "(?"
            // form fails.
            if (at < expression.length() && expression.charAt(at) == '?') {
                if (expression.startsWith("?:", at)) {
                    at += 2;
                } else if (expression.startsWith("?<", at) && at + 2 < expression.length()
                        && asciiLetter(expression.charAt(at + 2))) {
                    at += 2;
                    while (at < expression.length()
                            && (asciiLetter(expression.charAt(at))
                            || asciiDigit(expression.charAt(at)))) {
                        at++;
                    }
                    if (at == expression.length() || expression.charAt(at++) != '>') {
                        return -1;
                    }
                } else {
                    return -1;
                }
            }
            return group(depth + 1);
        }
        if (current == '[') {
            if (at < expression.length() && expression.charAt(at) == '^') {
                at++;
            }
            int start = at;
            while (at < expression.length()) {
                char value = expression.charAt(at++);
                if (value == ']') {
                    // at is past ']', so at - start counts the closing bracket: "[]" and "[^]"
                    // give 1 and fail, while "[a]" gives 2. The first ']' always closes the class.
                    return at - start > 1 ? 8 : -1;
                }
                // Nested classes, intersections and braces inside a class are rejected.
                if (value == '[' || value == '&' || value == '{' || value == '}') {
                    return -1;
                }
                if (value == '\\' && !consumingEscape()) {
                    return -1;
                }
            }
            return -1;
        }
        if (current == '\\') {
            return consumingEscape() ? 8 : -1;
        }
        // Bare anchors and quantifiers such as * + ? are rejected here, so "a?" fails on its
        // second character; '.' falls through as an ordinary atom.
        if ("^$*+?{}]".indexOf(current) >= 0) return -1;
        return 8;
    }

    /**
     * Consumes one character after a backslash and accepts only the listed class letters, control
     * letters and escaped metacharacters.
     */
    private boolean consumingEscape() {
        if (at >= expression.length()) return false;
        char value = expression.charAt(at++);
        return "dDsSwWnrtf".indexOf(value) >= 0
                || "\\.^$|?*+()[]{}-".indexOf(value) >= 0;
    }

    private int number() {
        int start = at;
        int value = 0;
        while (at < expression.length() && asciiDigit(expression.charAt(at))) {
            value = value * 10 + expression.charAt(at++) - '0';
            // Stops before the running value can overflow an int.
            if (value > MAX_WIDTH) return -1;
        }
        // Returns -1 when no digit was read, as in "{,3}".
        return at > start ? value : -1;
    }

    private static boolean asciiDigit(char value) {
        return value >= '0' && value <= '9';
    }

    private static boolean asciiLetter(char value) {
        return value >= 'a' && value <= 'z' || value >= 'A' && value <= 'Z';
    }
}
