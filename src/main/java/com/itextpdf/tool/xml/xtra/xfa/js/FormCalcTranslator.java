/*
 * Scans the whole script into tokens, then parses it by recursive descent and writes each
 * statement's JavaScript into one body buffer that translate wraps. Each expression method returns
 * an Expr whose kind decides how value, num, bool and arg turn it into JS at the point of use, so
 * a reference is resolved or converted only where it is used. The list of declared names decides
 * whether an identifier becomes a JS variable or a SOM reference, and the useEq and useRel flags,
 * set while parsing, decide which comparison helpers are written ahead of the body.
 */
package com.itextpdf.tool.xml.xtra.xfa.js;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Translates a FormCalc script into JavaScript that runs on a node through the FormCalc functions and
 * the fc2jsHelper* functions of {@link JsXfa}. The script becomes a function called with the node as
 * <tt>this</tt>; it returns the value of the last expression evaluated, which is therefore the
 * completion value of the JavaScript.
 */
public class FormCalcTranslator {

    /**
     * Prefix of every generated helper call, so FormCalc functions run as methods of the xfa
     * object, e.g. xfa.fc2jsHelperFuncValueOf(...).
     */
    private static final String XFA = "xfa.";
    /**
     * Names here are rejected by ident and primary, compared in lower case, so they cannot be used
     * as variables, loop names or references.
     */
    private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("and", "or", "not", "eq", "ne",
            "lt", "le", "gt", "ge", "if", "then", "elseif", "else", "endif", "while", "do", "endwhile", "for",
            "upto", "downto", "step", "endfor", "foreach", "in", "var", "null",
            // reserved words of FormCalc parts not translated, so scripts using them are rejected
            "break", "continue", "return", "func", "endfunc", "end", "exit", "throw", "infinity", "nan"));

    // token kinds
    private static final int END = 0, NUM = 1, STR = 2, ID = 3, OP = 4;
    // expression kinds: a node reference, a [*] reference, a variable, a JS number, a JS boolean, any other value
    private static final int REF = 0, LIST = 1, VAR = 2, NUMBER = 3, BOOL = 4, OTHER = 5;

    /**
     * Line and column are 1-based and only serve error messages.
     */
    private static class Token {
        final int kind;
        final String text;
        final int line;
        final int column;

        Token(int kind, String text, int line, int column) {
            this.kind = kind;
            this.text = text;
            this.line = line;
            this.column = column;
        }
    }

    /**
     * The kind decides how value, num, bool and arg convert the expression, e.g. a BOOL used as a
     * value becomes 1 or 0.
     */
    private static class Expr {
        final int kind;
        // JS of the expression; for REF and LIST the JS that gives the SOM expression string
        final String js;

        Expr(int kind, String js) {
            this.kind = kind;
            this.js = js;
        }
    }

    /**
     * The list always ends with one END token, and next never moves past it, so peek is valid at
     * any point of parsing.
     */
    private final List<Token> tokens = new ArrayList<Token>();
    private int pos;
    /**
     * Names in scope that were declared with var or as loop variables; a listed name becomes the
     * JS variable v_name.
     */
    private final List<String> vars = new ArrayList<String>();
    /**
     * Counts for and foreach loops so each one gets its own helper names, such as fc$e1 and fc$s1
     * or fc$l2 and fc$i2, even when loops are nested.
     */
    private int loops;
    /**
     * Set while parsing, so translate reads them only after list has run.
     */
    private boolean useEq, useRel;

    /**
     * Tokenizing happens here, so a lexical error is thrown before any parsing starts.
     */
    private FormCalcTranslator(String source) {
        tokenize(source);
    }

    /**
     * Translates a FormCalc script into JavaScript.
     *
     * @param formCalc the FormCalc script
     * @return the JavaScript, whose completion value is the value of the script
     * @throws IllegalArgumentException if the script does not parse
     */
    public static String translate(String formCalc) {
        // A null script is translated as an empty one, giving a function that returns null.
        FormCalcTranslator translator = new FormCalcTranslator(formCalc == null ? "" : formCalc);
        StringBuilder body = new StringBuilder();
        translator.list(body);
        // list also stops at block-closing keywords, so a stray endif or endwhile at top level is
        // reported here.
        if (translator.peek().kind != END) {
            throw translator.error("unexpected '" + translator.peek().text + "'");
        }
        // fc$r holds the value of the last statement run; every statement assigns it.
        StringBuilder js = new StringBuilder("(function () {\nvar fc$r = null;\n");
        if (translator.useEq) {
            // FormCalc equality: null equals only null, two strings compare as strings, anything else as numbers
            js.append("function fc$eq(a, b) { if (a == null || b == null) return a == null && b == null;"
                    + " if (typeof a == 'string' && typeof b == 'string') return a == b;"
                    + " return " + XFA + "fc2jsHelperFuncNumericValueOf(a) == " + XFA
                    + "fc2jsHelperFuncNumericValueOf(b); }\n");
        }
        if (translator.useRel) {
            // relational order: two nulls are equal, two strings compare as strings, else numbers (null is 0)
            js.append("function fc$rel(a, b) { if (a == null && b == null) return 0;"
                    + " if (typeof a == 'string' && typeof b == 'string') return a < b ? -1 : a > b ? 1 : 0;"
                    + " return " + XFA + "fc2jsHelperFuncNumericValueOf(a) - " + XFA
                    + "fc2jsHelperFuncNumericValueOf(b); }\n");
        }
        // call(this) keeps the node as this inside the wrapper, and the returned fc$r becomes the
        // completion value.
        return js.append(body).append("return fc$r;\n}).call(this);\n").toString();
    }

    private void tokenize(String s) {
        // column is i - lineStart + 1, so the first character after a newline is column 1.
        int i = 0, line = 1, lineStart = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int start = i, column = i - lineStart + 1;
            if (c == '\n') {
                line++;
                lineStart = ++i;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (c == ';' || c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '/') {
                while (i < s.length() && s.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                // A doubled quote inside a string is one literal quote: "a""b" gives a"b.
                for (i++;; i++) {
                    if (i >= s.length()) {
                        throw error("unterminated string", line, column);
                    }
                    char d = s.charAt(i);
                    if (d == '"' && i + 1 < s.length() && s.charAt(i + 1) == '"') {
                        sb.append('"');
                        i++;
                    } else if (d == '"') {
                        break;
                    } else if (d == '\\' && i + 5 < s.length() && s.charAt(i + 1) == 'u'
                            && s.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
                        sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                        i += 5;
                    } else {
                        if (d == '\n') {
                            line++;
                            lineStart = i + 1;
                        }
                        sb.append(d);
                    }
                }
                // Steps past the closing quote.
                i++;
                tokens.add(new Token(STR, sb.toString(), line, column));
            } else if (Character.isDigit(c) || c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
                // Digits and dots are taken greedily, so 1.2.3 becomes one token and is rejected
                // by BigDecimal in primary.
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                // An exponent is taken only when a digit follows the e and its optional sign; in
                // 2ex the e is left for the identifier branch.
                if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                    int e = i + 1;
                    if (e < s.length() && (s.charAt(e) == '+' || s.charAt(e) == '-')) {
                        e++;
                    }
                    if (e < s.length() && Character.isDigit(s.charAt(e))) {
                        for (i = e; i < s.length() && Character.isDigit(s.charAt(i)); i++) {
                        }
                    }
                }
                tokens.add(new Token(NUM, s.substring(start, i), line, column));
            } else if (Character.isLetter(c) || c == '_' || c == '$' || c == '!' || c == '#') {
                for (i++; i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'
                        || s.charAt(i) == '$'); i++) {
                }
                tokens.add(new Token(ID, s.substring(start, i), line, column));
            } else {
                String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                // Two-character operators are checked first so <= is not split into < and =, and
                // .. is not read as two dots.
                if (two.equals("==") || two.equals("<>") || two.equals("<=") || two.equals(">=") || two.equals("..")) {
                    tokens.add(new Token(OP, two, line, column));
                    i += 2;
                } else if ("=<>+-*/&|()[],.".indexOf(c) >= 0) {
                    tokens.add(new Token(OP, String.valueOf(c), line, column));
                    i++;
                } else {
                    throw error("unexpected character '" + c + "'", line, column);
                }
            }
        }
        // The END token carries the final position, so errors at the end of the script still point
        // somewhere.
        tokens.add(new Token(END, "end of script", line, i - lineStart + 1));
    }

    private Token peek() {
        return tokens.get(pos);
    }

    private Token next() {
        Token t = tokens.get(pos);
        if (t.kind != END) {
            pos++;
        }
        return t;
    }

    /**
     * Keywords match in any case, so IF, If and if are the same.
     */
    private boolean isKw(Token t, String... words) {
        if (t.kind == ID) {
            for (String w : words) {
                if (t.text.equalsIgnoreCase(w)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isOp(Token t, String... ops) {
        return t.kind == OP && Arrays.asList(ops).contains(t.text);
    }

    /** Consumes the next token if it is one of the operators or keywords. */
    private Token accept(String... words) {
        Token t = peek();
        // One word list serves both kinds of token, so accept("|", "or") matches the operator and
        // the keyword alike.
        if (isOp(t, words) || isKw(t, words)) {
            return next();
        }
        return null;
    }

    private void expect(String word) {
        if (accept(word) == null) {
            throw error("expected '" + word + "' but found '" + peek().text + "'");
        }
    }

    private String ident() {
        Token t = next();
        if (t.kind != ID || KEYWORDS.contains(t.text.toLowerCase(Locale.ROOT))) {
            throw error("expected a name but found '" + t.text + "'", t);
        }
        return t.text;
    }

    private IllegalArgumentException error(String message) {
        return error(message, peek());
    }

    private static IllegalArgumentException error(String message, Token t) {
        return error(message, t.line, t.column);
    }

    private static IllegalArgumentException error(String message, int line, int column) {
        return new IllegalArgumentException("FormCalc syntax error at line " + line + ", column " + column + ": "
                + message);
    }

    /** Translates expressions until the end of the script or a keyword that ends a block. */
    private void list(StringBuilder sb) {
        // Names declared inside the block are dropped when it ends, so a var declared inside an if
        // is not a variable after endif.
        int scope = vars.size();
        // Block-closing keywords are left unconsumed for the caller's expect.
        while (peek().kind != END && !isKw(peek(), "elseif", "else", "endif", "endwhile", "endfor")) {
            statement(sb);
        }
        vars.subList(scope, vars.size()).clear();
    }

    private void statement(StringBuilder sb) {
        if (accept("var") != null) {
            String name = ident();
            // Without an initializer the variable starts as the empty string; with one, e.g. var x
            // = 5, the output is var v_x = 5; then fc$r = v_x;.
            String value = accept("=") != null ? value(simple()) : "\"\"";
            // The name is added only after its initializer is parsed, so in var x = x the right
            // side is a reference unless x was declared earlier.
            vars.add(name);
            sb.append("var v_").append(name).append(" = ").append(value).append(";\nfc$r = v_").append(name)
                    .append(";\n");
        } else if (accept("if") != null) {
            // A condition that is not already BOOL is tested as a number other than 0.
            sb.append("if (").append(bool(simple())).append(") {\n");
            expect("then");
            list(sb);
            while (accept("elseif") != null) {
                sb.append("} else if (").append(bool(simple())).append(") {\n");
                expect("then");
                list(sb);
            }
            if (accept("else") != null) {
                sb.append("} else {\n");
                list(sb);
            }
            expect("endif");
            sb.append("}\n");
        } else if (accept("while") != null) {
            sb.append("while (").append(bool(simple())).append(") {\n");
            expect("do");
            list(sb);
            expect("endwhile");
            sb.append("}\n");
        } else if (accept("for") != null) {
            // End and step are evaluated once into fc$eN and fc$sN; e.g. for i = 1 upto 3 do, as
            // the first loop, gives for (var v_i = 1, fc$e1 = 3, fc$s1 = 1; v_i <= fc$e1; v_i +=
            // fc$s1). downto uses >= and -=.
            String v = "v_" + ident(), n = String.valueOf(++loops);
            expect("=");
            String start = num(simple());
            boolean up = accept("upto") != null;
            if (!up) {
                expect("downto");
            }
            String end = num(simple());
            String step = accept("step") != null ? num(simple()) : "1";
            expect("do");
            sb.append("for (var ").append(v).append(" = ").append(start).append(", fc$e").append(n).append(" = ")
                    .append(end).append(", fc$s").append(n).append(" = ").append(step).append("; ").append(v)
                    .append(up ? " <= " : " >= ").append("fc$e").append(n).append("; ").append(v)
                    .append(up ? " += " : " -= ").append("fc$s").append(n).append(") {\n");
            // The loop variable is in scope for the body only; substring(2) drops the v_ prefix to
            // store the plain name.
            vars.add(v.substring(2));
            list(sb);
            vars.remove(vars.size() - 1);
            expect("endfor");
            sb.append("}\n");
        } else if (accept("foreach") != null) {
            String name = ident(), n = String.valueOf(++loops);
            expect("in");
            expect("(");
            List<String> args = new ArrayList<String>();
            do {
                args.add(arg(simple()));
            } while (accept(",") != null);
            expect(")");
            expect("do");
            // [].concat flattens each argument one level, so the nodes of a [*] reference enter
            // the loop one by one; each element is read through fc2jsHelperFuncValueOf before the
            // body runs.
            sb.append("for (var fc$l").append(n).append(" = [].concat(").append(String.join(", ", args))
                    .append("), fc$i").append(n).append(" = 0; fc$i").append(n).append(" < fc$l").append(n)
                    .append(".length; fc$i").append(n).append("++) {\nvar v_").append(name).append(" = ").append(XFA)
                    .append("fc2jsHelperFuncValueOf(fc$l").append(n).append("[fc$i").append(n).append("]);\n");
            vars.add(name);
            list(sb);
            vars.remove(vars.size() - 1);
            expect("endfor");
            sb.append("}\n");
        } else {
            // Kept so an invalid assignment target is reported where the statement starts.
            Token start = peek();
            Expr e = simple();
            // Only a variable or a single reference can be assigned; a reference sets the node's
            // rawValue, and the assigned value also becomes fc$r.
            if (accept("=") != null) {
                String value = value(simple());
                if (e.kind == VAR) {
                    sb.append("fc$r = (").append(e.js).append(" = ").append(value).append(");\n");
                } else if (e.kind == REF) {
                    sb.append("fc$r = (").append(node(e)).append(".rawValue = ").append(value).append(");\n");
                } else {
                    throw error("only a variable or a single reference can be assigned", start);
                }
            } else {
                sb.append("fc$r = ").append(value(e)).append(";\n");
            }
        }
    }

    private Expr simple() {
        Expr l = and();
        // Precedence goes from or (lowest) through and, equality, relational, additive and
        // multiplicative to unary and primary, each level left-associative: in a + b * c, b * c is
        // built first.
        while (accept("|", "or") != null) {
            l = new Expr(BOOL, "(" + bool(l) + " || " + bool(and()) + ")");
        }
        return l;
    }

    private Expr and() {
        Expr l = equality();
        while (accept("&", "and") != null) {
            l = new Expr(BOOL, "(" + bool(l) + " && " + bool(equality()) + ")");
        }
        return l;
    }

    private Expr equality() {
        Expr l = relational();
        for (Token t; (t = accept("==", "<>", "eq", "ne")) != null;) {
            useEq = true;
            // <> and ne are the negation of fc$eq.
            boolean not = t.text.equals("<>") || t.text.equalsIgnoreCase("ne");
            l = new Expr(BOOL, (not ? "!" : "") + "fc$eq(" + value(l) + ", " + value(relational()) + ")");
        }
        return l;
    }

    private Expr relational() {
        Expr l = additive();
        for (Token t; (t = accept("<", ">", "<=", ">=", "lt", "gt", "le", "ge")) != null;) {
            useRel = true;
            String op = t.text.toLowerCase(Locale.ROOT);
            // Keyword forms map to the JS operator applied to the fc$rel difference: a lt b gives
            // (fc$rel(a, b) < 0).
            op = op.equals("lt") ? "<" : op.equals("gt") ? ">" : op.equals("le") ? "<=" : op.equals("ge") ? ">=" : op;
            l = new Expr(BOOL, "(fc$rel(" + value(l) + ", " + value(additive()) + ") " + op + " 0)");
        }
        return l;
    }

    private Expr additive() {
        Expr l = multiplicative();
        for (Token t; (t = accept("+", "-")) != null;) {
            // + and - are always numeric; both sides pass through num, so a string operand is
            // converted by the helper, not concatenated.
            l = new Expr(NUMBER, "(" + num(l) + " " + t.text + " " + num(multiplicative()) + ")");
        }
        return l;
    }

    private Expr multiplicative() {
        Expr l = unary();
        for (Token t; (t = accept("*", "/")) != null;) {
            l = new Expr(NUMBER, "(" + num(l) + " " + t.text + " " + num(unary()) + ")");
        }
        return l;
    }

    private Expr unary() {
        if (accept("-") != null) {
            // Recursion allows repeated signs: --1 gives (-(-1)).
            return new Expr(NUMBER, "(-" + num(unary()) + ")");
        } else if (accept("+") != null) {
            return new Expr(NUMBER, num(unary()));
        } else if (accept("not") != null) {
            return new Expr(BOOL, "!" + bool(unary()));
        }
        return primary();
    }

    private Expr primary() {
        Token t = peek();
        if (t.kind == NUM) {
            next();
            try {
                // BigDecimal normalizes the literal, e.g. 1e3 becomes 1E+3, still valid JS; a
                // malformed number such as 1.2.3 becomes a syntax error.
                return new Expr(NUMBER, new BigDecimal(t.text).toString());
            } catch (NumberFormatException e) {
                throw error("bad number '" + t.text + "'", t);
            }
        } else if (t.kind == STR) {
            next();
            return new Expr(OTHER, jsString(t.text));
        } else if (accept("null") != null) {
            return new Expr(OTHER, "null");
        } else if (accept("(") != null) {
            Expr e = simple();
            expect(")");
            // A parenthesized reference keeps its kind unwrapped, so (a.b) can still be assigned
            // or resolved; other kinds are wrapped and keep their kind.
            return e.kind == REF || e.kind == LIST ? e : new Expr(e.kind, "(" + e.js + ")");
        }
        if (t.kind != ID || KEYWORDS.contains(t.text.toLowerCase(Locale.ROOT))) {
            throw error("expected an expression but found '" + t.text + "'", t);
        }
        String name = next().text;
        if (accept("(") != null) {
            return call(name, t);
        }
        // A declared name followed by [, . or .. is read as the start of a SOM path, not as the
        // variable.
        if (vars.contains(name) && !isOp(peek(), "[", ".", "..")) {
            return new Expr(VAR, "v_" + name);
        }
        // a SOM reference: literal parts are collected in som, computed indexes are joined in as JS
        StringBuilder js = new StringBuilder();
        StringBuilder som = new StringBuilder(name);
        boolean all = false;
        while (true) {
            if (accept("[") != null) {
                if (accept("*") != null) {
                    som.append("[*]");
                    all = true;
                } else if (peek().kind == NUM && isOp(tokens.get(pos + 1), "]")) {
                    som.append('[').append(next().text).append(']');
                } else if (isOp(peek(), "+", "-") && tokens.get(pos + 1).kind == NUM && isOp(tokens.get(pos + 2), "]")) {
                    som.append('[').append(next().text).append(next().text).append(']');
                } else {
                    // A computed index ends the literal part: a[i].b gives "a[" +
                    // xfa.fc2jsHelperFuncNumericValueOf(v_i) + "].b" when i is a declared
                    // variable.
                    js.append(jsString(som.append('[').toString())).append(" + ").append(num(simple())).append(" + ");
                    som.setLength(0);
                    som.append(']');
                }
                expect("]");
            }
            Token dot = accept(".", "..");
            if (dot == null) {
                break;
            }
            Token part = next();
            if (part.kind != ID) {
                throw error("expected a name after '" + dot.text + "' but found '" + part.text + "'", part);
            }
            // The dot is kept as written, so a .. step stays in the SOM expression.
            som.append(dot.text).append(part.text);
        }
        // A [*] anywhere in the path makes the whole reference a LIST.
        return new Expr(all ? LIST : REF, js.append(jsString(som.toString())).toString());
    }

    private Expr call(String name, Token t) {
        String fn = name.toLowerCase(Locale.ROOT);
        // Function names match in any case and must be keys of JsXfa.formCalcFunc; an unknown one
        // fails at translation time.
        String jsName = JsXfa.formCalcFunc.get(fn);
        if (jsName == null) {
            throw error("unknown function '" + name + "'", t);
        }
        List<String> args = new ArrayList<String>();
        if (accept(")") == null) {
            do {
                Expr e = simple();
                // Sum and Concat receive nodes or node lists; Exists receives the unresolved SOM
                // string of a reference; every other function gets single values, so a [*]
                // argument to it throws.
                if (fn.equals("sum") || fn.equals("concat")) {
                    args.add(arg(e));
                } else if (fn.equals("exists") && (e.kind == REF || e.kind == LIST)) {
                    args.add(e.js);
                } else {
                    args.add(value(e));
                }
            } while (accept(",") != null);
            expect(")");
        }
        return new Expr(OTHER, XFA + jsName + "(" + String.join(", ", args) + ")");
    }

    /** The node a single reference stands for. */
    private String node(Expr e) {
        // A lone $ is the current node itself.
        return e.js.equals("\"$\"") ? "this" : "this.resolveNode(" + e.js + ")";
    }

    /** An argument that may stay a node or a list of nodes (flattened by Sum, Concat and foreach). */
    private String arg(Expr e) {
        if (e.kind == LIST) {
            return "this.resolveNodes(" + e.js + ")";
        }
        return e.kind == REF ? node(e) : value(e);
    }

    private String value(Expr e) {
        switch (e.kind) {
        case REF:
            // A reference is resolved to its node and read through the value helper at this point.
            return XFA + "fc2jsHelperFuncValueOf(" + node(e) + ")";
        case LIST:
            throw new IllegalArgumentException("FormCalc reference " + e.js + " gives several values where one is needed");
        case BOOL:
            return "(" + e.js + " ? 1 : 0)";
        default:
            return e.js;
        }
    }

    private String num(Expr e) {
        if (e.kind == NUMBER) {
            return e.js;
        }
        // A BOOL becomes 1 or 0 directly; anything else goes through the numeric helper, with a
        // reference passed as its resolved node.
        return e.kind == BOOL ? value(e) : XFA + "fc2jsHelperFuncNumericValueOf(" + (e.kind == REF ? node(e) : value(e)) + ")";
    }

    private String bool(Expr e) {
        // Any non-BOOL is true when its numeric value is not 0.
        return e.kind == BOOL ? e.js : "(" + num(e) + " != 0)";
    }

    private static String jsString(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
