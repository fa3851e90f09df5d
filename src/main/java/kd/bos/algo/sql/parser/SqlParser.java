/*
 * Turns expression text into a tree of Expr nodes in two passes: lex splits the text into tokens
 * and records where each starts, then one recursive-descent method per precedence level, from or
 * down to primary, consumes the tokens through the cursor p. The text, the token lists and p are
 * instance state that each parseExpr call resets, so one parser can't parse two expressions at
 * once.
 */
package kd.bos.algo.sql.parser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.AlgoException;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.FieldRef;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.algo.sql.tree.Operation;
import kd.bos.algo.sql.tree.Parameter;

/**
 * Parses an expression. Operands: field names, numbers ({@code 12}, {@code 1.5}), strings
 * ({@code 'it''s'}), {@code true}, {@code false}, {@code null} and parameters ({@code :name}).
 * Operators from the loosest: {@code or}; {@code and}; {@code not}; {@code = <> != < <= > >=} and
 * {@code is [not] null}; {@code + -}; {@code * /}; unary {@code -}; parentheses. Keywords ignore case.
 * A syntax error fails with an AlgoException that names the expression and the position.
 */
public class SqlParser {

	/**
	 * Holds the two-character operators that lex reads as one token; != is accepted only in that
	 * form.
	 */
	private static final List<String> COMPARISONS = List.of("=", "<>", "!=", "<", "<=", ">", ">=");

	private String text;

	/** Tokens: words and symbols as written, numbers, ":name" for parameters and "'" + content for strings. */
	private final List<String> tokens = new ArrayList<>();

	/**
	 * The start offset of each token, parallel to tokens, used in error messages.
	 */
	private final List<Integer> positions = new ArrayList<>();

	/**
	 * The index of the next token not yet consumed.
	 */
	private int p;

	public Expr parseExpr(String text) {
		this.text = text;
		tokens.clear();
		positions.clear();
		p = 0;
		lex();
		Expr e = or();
		// Tokens left over are an error, e.g. in "a b" the parse stops after a and b is reported
		// as unexpected.
		if (p < tokens.size()) {
			throw unexpected();
		}
		return e;
	}

	private void lex() {
		int i = 0;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			if (c == '\'') {
				StringBuilder sb = new StringBuilder("'");
				while (true) {
					if (++i >= n) {
						// The error is reported at the opening quote's position.
						throw error(start, "unterminated string");
					}
					// A doubled quote stands for one quote, e.g. 'it''s' gives the token 'it's,
					// and a single quote closes the string.
					if (text.charAt(i) == '\'' && (++i >= n || text.charAt(i) != '\'')) {
						break;
					}
					sb.append(text.charAt(i));
				}
				add(sb.toString(), start);
				continue;
			}
			if (Character.isDigit(c)) {
				while (i < n && Character.isDigit(text.charAt(i))) {
					i++;
				}
				// A fraction is taken only when a digit follows the dot, so "1." lexes 1 and then
				// fails on the '.'.
				if (i + 1 < n && text.charAt(i) == '.' && Character.isDigit(text.charAt(i + 1))) {
					for (i++; i < n && Character.isDigit(text.charAt(i)); i++) {
					}
				}
			} else if (c == ':' || isWordChar(c)) {
				// A parameter token keeps its colon, e.g. ":min", which primary strips.
				for (i++; i < n && isWordChar(text.charAt(i)); i++) {
				}
				if (i == start + 1 && c == ':') {
					throw error(start, "parameter name missing after ':'");
				}
			} else if (i + 1 < n && COMPARISONS.contains(text.substring(i, i + 2))) {
				i += 2;
			} else if ("+-*/()=<>".indexOf(c) >= 0) {
				i++;
			} else {
				throw error(start, "unexpected character '" + c + "'");
			}
			add(text.substring(start, i), start);
		}
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	private void add(String token, int position) {
		tokens.add(token);
		positions.add(position);
	}

	private Expr or() {
		Expr e = and();
		while (accept("or")) {
			// Left-associative: a or b or c becomes or(or(a, b), c).
			e = new Operation("or", e, and());
		}
		return e;
	}

	private Expr and() {
		Expr e = not();
		while (accept("and")) {
			e = new Operation("and", e, not());
		}
		return e;
	}

	private Expr not() {
		// Right-recursive, so "not not x" nests two operations.
		return accept("not") ? new Operation("not", not()) : comparison();
	}

	private Expr comparison() {
		Expr e = additive();
		// Only one comparison per level: in "a < b < c" the second '<' is left over and parseExpr
		// reports it.
		if (accept("is")) {
			boolean negated = accept("not");
			expect("null");
			return new Operation(negated ? "is not null" : "is null", e);
		}
		String op = peek();
		if (op != null && COMPARISONS.contains(op)) {
			p++;
			return new Operation(op.equals("!=") ? "<>" : op, e, additive());
		}
		return e;
	}

	private Expr additive() {
		Expr e = multiplicative();
		while ("+".equals(peek()) || "-".equals(peek())) {
			// Left-associative: 8 - 3 - 2 is (8 - 3) - 2.
			e = new Operation(tokens.get(p++), e, multiplicative());
		}
		return e;
	}

	private Expr multiplicative() {
		Expr e = unary();
		while ("*".equals(peek()) || "/".equals(peek())) {
			e = new Operation(tokens.get(p++), e, unary());
		}
		return e;
	}

	private Expr unary() {
		// Unary minus binds tighter than * and /, so -a * b is neg(a) * b.
		return accept("-") ? new Operation("neg", unary()) : primary();
	}

	private Expr primary() {
		String t = peek();
		// Only '(', a string, a parameter or a word or number can start an operand; lex never adds
		// an empty token, so charAt(0) exists.
		if (t == null || !(t.equals("(") || t.charAt(0) == '\'' || t.charAt(0) == ':' || isWordChar(t.charAt(0)))) {
			throw unexpected();
		}
		String word = t.toLowerCase(Locale.ROOT);
		// Reserved words can't be field names, whatever their case.
		if (List.of("and", "or", "not", "is").contains(word)) {
			throw unexpected();
		}
		p++;
		char c = t.charAt(0);
		if (c == '(') {
			Expr e = or();
			expect(")");
			return e;
		} else if (c == '\'') {
			return new Literal(t.substring(1));
		} else if (c == ':') {
			return new Parameter(t.substring(1));
		} else if (Character.isDigit(c)) {
			// A token that starts with a digit always comes from lex's number branch.
			return new Literal(number(t));
		}
		switch (word) {
		case "true":
			return new Literal(Boolean.TRUE);
		case "false":
			return new Literal(Boolean.FALSE);
		case "null":
			return new Literal(null);
		default:
			// Any other word is a field name kept as written; ExprParser matches it ignoring case.
			return new FieldRef(t);
		}
	}

	/** A number with a fraction is a BigDecimal; an integer is an Integer, else a Long, else a BigDecimal. */
	private static Object number(String t) {
		BigDecimal d = new BigDecimal(t);
		// "1.5" gives BigDecimal 1.5, "12" gives Integer 12, "3000000000" gives Long, and
		// 9223372036854775808 needs 64 bits so it stays a BigDecimal.
		if (t.indexOf('.') >= 0 || d.unscaledValue().bitLength() > 63) {
			return d;
		}
		long v = d.longValue();
		// The cast comes back unchanged only for values in int range.
		return v == (int) v ? (Object) (int) v : (Object) v;
	}

	private String peek() {
		return p < tokens.size() ? tokens.get(p) : null;
	}

	private boolean accept(String token) {
		// At end of input peek is null and equalsIgnoreCase returns false, so accept fails without
		// throwing.
		if (token.equalsIgnoreCase(peek())) {
			p++;
			return true;
		}
		return false;
	}

	private void expect(String token) {
		if (!accept(token)) {
			// At end of input the position is the text length, e.g. "(a" reports position 2.
			throw error(p < tokens.size() ? positions.get(p) : text.length(), "expected '" + token + "'");
		}
	}

	private AlgoException unexpected() {
		return p < tokens.size() ? error(positions.get(p), "unexpected '" + tokens.get(p) + "'")
				: error(text.length(), "unexpected end");
	}

	private AlgoException error(int position, String message) {
		return new AlgoException("Syntax error in expression '" + text + "' at position " + position + ": " + message);
	}

}
