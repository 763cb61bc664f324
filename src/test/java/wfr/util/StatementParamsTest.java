/*
 * Binds a list of Variants through Functions.setStatementParams onto a proxy statement that
 * records each setter call with its arguments, then compares those calls.
 */
package wfr.util;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRuleType;

/** The rules' SQL parameters are bound by the type of their Variant. */
public class StatementParamsTest {

	/** A statement that writes down each setXxx call it gets. */
	public static PreparedStatement recorder(final List<String> calls) {
		// Any caller asking for parameter metadata gets an SQLException; every other call is
		// logged as its method name and argument array and returns null.
		return (PreparedStatement) Proxy.newProxyInstance(StatementParamsTest.class.getClassLoader(),
				new Class<?>[] { PreparedStatement.class }, (proxy, method, args) -> {
					if (method.getName().equals("getParameterMetaData")) {
						throw new java.sql.SQLException("no metadata");
					}
					calls.add(method.getName() + Arrays.toString(args));
					return null;
				});
	}

	@Test
	public void eachVariantTypeIsBoundWithItsOwnSetter() throws Exception {
		List<String> calls = new ArrayList<String>();
		List<Variant> params = Arrays.asList(VariantPool.get(Long.valueOf(7)), VariantPool.get(Double.valueOf(1.5)),
				VariantPool.get(Boolean.TRUE), new Variant(WFRRuleType.STRING, "abc"),
				new Variant(WFRRuleType.LONG, " "));
		Functions.setStatementParams(params, recorder(calls));
		// Parameter indexes start at 1 and follow list order.
		assertEquals(Arrays.asList("setLong[1, 7]", "setDouble[2, 1.5]", "setBoolean[3, true]", "setString[4, abc]",
				"setNull[5, " + Types.NULL + "]"), calls);
	}
}
