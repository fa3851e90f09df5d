/*
 * Evaluates expressions against one fixed row of seven typed fields, the last of which is null.
 * value compiles a parsed expression under the alias x, and filter compiles expression text with
 * an optional map of named parameters and casts the result to boolean. The tests cover operator
 * precedence, field names and keywords in any case, null logic, arithmetic that mixes number
 * types, parameters, and the errors raised at compile time and at run time.
 */
package kd.bos.algo.sql;

import static kd.bos.algo.DataType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.parser.SqlParser;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.calc.CalcCompiler;
import kd.bos.algox.RowX;

class ExprTest {

	static final RowMeta META = new RowMeta(new Field("i", INTEGER), new Field("l", LONG), new Field("d", DOUBLE),
			new Field("bd", BIGDECIMAL), new Field("s", STRING), new Field("b", BOOLEAN), new Field("n", INTEGER));
	static final RowX ROW = new RowX(new Object[] { 2, 3L, 1.5, new BigDecimal("2.50"), "abc", true, null });

	static Object value(String expr) {
		return CalcCompiler.compile(META, new Alias(Optional.empty(), new SqlParser().parseExpr(expr), "x")).execute(ROW, null);
	}

	static boolean filter(String expr, Map<String, Object> params) {
		return (boolean) CalcCompiler.compile(META, expr, params).execute(ROW, null);
	}

	static boolean filter(String expr) {
		return filter(expr, null);
	}

	@Test
	void precedence() {
		// * binds tighter than +, and - and / group from the left: 10 - 4 - 3 = 3, 8 / 2 / 2 = 2.
		assertEquals(7, value("1 + 2 * 3"));
		assertEquals(9, value("(1 + 2) * 3"));
		assertEquals(3, value("10 - 4 - 3"));
		assertEquals(2, value("8 / 2 / 2"));
		assertEquals(-6, value("-i * 3"));
		// and binds tighter than or: true or (false and false) is true.
		assertTrue(filter("i = 2 or i = 3 and false"));
		// not binds tighter than or: (not true) or b, and b is true.
		assertTrue(filter("not i = 2 or b"));
		// Fields match in any case: 2 + 1 = 3 > 3 - 2 = 1, and s equals 'abc'.
		assertTrue(filter("I + 1 > L - 1 * 2 AND NOT s <> 'abc'"));
	}

	@Test
	void nulls() {
		// A comparison with null is unknown and filters as false, so n = 1 and n <> 1 both fail,
		// and not keeps the result unknown.
		assertFalse(filter("n = 1"));
		assertFalse(filter("n <> 1"));
		assertFalse(filter("not n = 1"));
		assertTrue(filter("n is null and s is not null"));
		// unknown or true is true; not (unknown and false) is not false, which is true; not
		// (unknown or true) is false.
		assertTrue(filter("n = 1 or b"));
		assertTrue(filter("not (n = 1 and false)"));
		assertFalse(filter("not (n = 1 or true)"));
		assertNull(value("n + 1"));
		// null = null gives null rather than true.
		assertNull(value("null = null"));
	}

	@Test
	void mixedNumbers() {
		// Comparisons go by numeric value across types, so 2 equals 2.0 and 2.50 equals 2.5.
		assertTrue(filter("i = 2.0 and l = 3 and d = 1.5 and bd = 2.5 and bd > d and l > i and d < i"));
		// INTEGER + LONG gives a Long, 2 * 2.50 keeps the BigDecimal's scale as 5.00, and DOUBLE +
		// BIGDECIMAL gives a Double.
		assertEquals(5L, value("i + l"));
		assertEquals(new BigDecimal("5.00"), value("i * bd"));
		assertEquals(4.0, value("d + bd"));
		// With a DOUBLE operand the whole result is a double: 3 + 0.5 * 1.5 / 1.5 = 3.5.
		assertEquals(3.5, value("l + 0.5 * d / d"));
		// Dividing two integer literals truncates, so 7 / 2 = 3, while the decimal literal 1.5
		// turns 2 * 1.5 into BigDecimal 3.0.
		assertEquals(3, value("7 / 2"));
		assertEquals(new BigDecimal("3.0"), value("i * 1.5"));
		// A literal beyond the int range is read as a Long.
		assertEquals(5000000000L, value("5000000000"));
	}

	@Test
	void parameters() {
		Map<String, Object> params = new HashMap<>();
		params.put("min", 1L);
		params.put("name", "abc");
		params.put("q", "it's");
		params.put("none", null);
		// A doubled quote inside a literal stands for one quote, and a parameter mapped to null
		// satisfies is null.
		assertTrue(filter("i > :min and s = :name and 'it''s' = :q and :none is null", params));
		// Comparing with a null parameter is unknown, so the filter is false.
		assertFalse(filter("s = :none", params));
	}

	@Test
	void errors() {
		// at compile time, naming the culprit
		assertError("Unknown field 'x'", () -> CalcCompiler.compile(META, "x = 1", null));
		// Parameter names are checked at compile time against the map given.
		assertError("Unknown parameter :nope", () -> CalcCompiler.compile(META, "i = :nope", Map.of("min", 1)));
		for (String bad : new String[] { "i +", "i = = 1", "(i = 1", "s = 'abc", "i = 1 s", "i # 2", "i = :", "and" }) {
			// Each malformed text fails at compile time with a message that gives a position.
			assertError("Syntax error in expression '" + bad + "' at position", () -> CalcCompiler.compile(META, bad, null));
		}
		// at run time
		assertError("Not a boolean: 3", () -> filter("i + 1"));
		assertError("Can't apply + to abc", () -> value("s + 1"));
		assertError("Can't compare abc with 1", () -> value("s = 1"));
	}

	/**
	 * Compares only the message's start and passes the full message as the failure text.
	 */
	static void assertError(String message, Runnable r) {
		AlgoException e = assertThrows(AlgoException.class, r::run);
		assertTrue(e.getMessage().startsWith(message), e.getMessage());
	}

}
