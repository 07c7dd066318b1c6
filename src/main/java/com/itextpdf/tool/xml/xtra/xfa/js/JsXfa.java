/*
 * Publishes a root "xfa" scripting object to form scripts run under Rhino. It exposes helper
 * objects (util, layout, host, event, console, app) as properties and FormCalc built-ins as
 * JavaScript functions under the prefixed names in formCalcFunc. The constructor binds Java
 * methods by name and evaluates sum and concat as JavaScript, which pass each argument to the Java
 * helpers fc2jsHelperNumericSum and fc2jsHelperConcat. Most built-ins read a JsNode argument
 * through its "rawValue" property and fall back to the current template's "locale" attribute when
 * no locale name is given. They leave parsing and formatting to the context's format resolver.
 * Date numbers count 1 Jan 1900 as day 1, and time numbers are milliseconds since GMT midnight.
 */
package com.itextpdf.tool.xml.xtra.xfa.js;

import com.itextpdf.tool.xml.xtra.xfa.XFALocale;
import com.itextpdf.tool.xml.xtra.xfa.resolver.FlattenerContext;
import com.itextpdf.tool.xml.xtra.xfa.tags.XFATemplateTag;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.mozilla.javascript.NativeArray;

public class JsXfa extends JsNode {

	private static final String FORM_CALC_FUNCTION_PREFIX = "formCalcFunction_";
	/**
	 * Maps each FormCalc built-in name to the JavaScript function name that scripts call, e.g.
	 * "abs" to "formCalcFunction_abs". Only sum and concat are defined by script; every other
	 * entry is bound to a Java method in the constructor.
	 */
	public static final HashMap<String, String> formCalcFunc = new HashMap<String, String>() {
		{
			put("abs", FORM_CALC_FUNCTION_PREFIX + "abs");
			put("concat", FORM_CALC_FUNCTION_PREFIX + "concat");
			put("date", FORM_CALC_FUNCTION_PREFIX + "date");
			put("datefmt", FORM_CALC_FUNCTION_PREFIX + "datefmt");
			put("exists", FORM_CALC_FUNCTION_PREFIX + "exists");
			put("hasvalue", FORM_CALC_FUNCTION_PREFIX + "hasvalue");
			put("left", FORM_CALC_FUNCTION_PREFIX + "left");
			put("len", FORM_CALC_FUNCTION_PREFIX + "len");
			put("num2date", FORM_CALC_FUNCTION_PREFIX + "num2date");
			put("num2time", FORM_CALC_FUNCTION_PREFIX + "num2time");
			put("num2gmtime", FORM_CALC_FUNCTION_PREFIX + "num2gmtime");
			put("date2num", FORM_CALC_FUNCTION_PREFIX + "date2num");
			put("time", FORM_CALC_FUNCTION_PREFIX + "time");
			put("time2num", FORM_CALC_FUNCTION_PREFIX + "time2num");
			put("timefmt", FORM_CALC_FUNCTION_PREFIX + "timefmt");
			put("replace", FORM_CALC_FUNCTION_PREFIX + "replace");
			put("right", FORM_CALC_FUNCTION_PREFIX + "right");
			put("round", FORM_CALC_FUNCTION_PREFIX + "round");
			put("space", FORM_CALC_FUNCTION_PREFIX + "space");
			put("sum", FORM_CALC_FUNCTION_PREFIX + "sum");
			put("upper", FORM_CALC_FUNCTION_PREFIX + "upper");
		}
	};

	/**
	 * Stores the context in the inherited field before any helper object is built. The context
	 * must supply a host config and an app config, since both are read here.
	 */
	public JsXfa(FlattenerContext flattenerContext) {
		super("xfa");
		this.flattenerContext = flattenerContext;

		defineProperty("xfa", this);
		defineProperty("util", new JsAcrobatUtil(flattenerContext));
		defineProperty("layout", new JsLayout(flattenerContext));
		defineProperty("host", new JsHost(flattenerContext.getHostConfig(), this));
		defineProperty("event", new JsEvent(flattenerContext));
		defineProperty("console", new JsConsole());		
		// Rhino finds getRecord and get$record by name for these class-backed properties.
		defineProperty("record", JsXfa.class, READONLY);
		defineProperty("$record", JsXfa.class, READONLY);
		defineProperty("Null", null);
		defineProperty("app", new JsApp(flattenerContext.getAppConfig()));
		// Like record, $host is backed by a getter found by name, get$host, which returns the
		// JsHost defined under "host".
		defineProperty("$host", JsXfa.class, READONLY);
		
		// defineFunctionProperties binds each name to the public method of the same name, so every
		// prefixed name in formCalcFunc must match a method here.
		defineFunctionProperties(new String[] { formCalcFunc.get("abs") }, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { formCalcFunc.get("num2date") }, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { formCalcFunc.get("date2num") }, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { formCalcFunc.get("date") }, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { formCalcFunc.get("num2time") }, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { formCalcFunc.get("num2gmtime") }, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { formCalcFunc.get("time2num") }, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { formCalcFunc.get("time")}, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { formCalcFunc.get("timefmt") }, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { formCalcFunc.get("datefmt") }, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { formCalcFunc.get("round") }, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { formCalcFunc.get("exists") }, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { formCalcFunc.get("hasvalue") }, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { formCalcFunc.get("upper") }, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { formCalcFunc.get("left") }, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { formCalcFunc.get("right") }, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { formCalcFunc.get("replace") }, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { formCalcFunc.get("space") }, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { formCalcFunc.get("len") }, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { "fc2jsHelperFuncIsRef" }, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { "fc2jsHelperFuncValueOf" }, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { "fc2jsHelperFuncNumericValueOf" }, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { "fc2jsHelperConcat" }, JsXfa.class, PERMANENT);
		defineFunctionProperties(new String[] { "fc2jsHelperNumericSum" }, JsXfa.class, PERMANENT);
		
		
		// sum and concat take any number of arguments through "arguments", so they are written in
		// JavaScript. Each argument goes to a Java helper, so an array or node argument
		// contributes all its values. If the first evaluation throws, the second is skipped, and
		// the error is swallowed.
		try {
			evaluateScript(
			  "function formCalcFunction_sum() {\n" + 
			  "            var sumValue = 0;\n" + 
			  "            for (var i = 0; i < arguments.length; i++) {\n" + 
			  "               sumValue += fc2jsHelperNumericSum(arguments[i]);\n" + 
			  "            }\n" + 
			  "            return sumValue;\n" + 
			  "        }");
		
			evaluateScript(
			  "function formCalcFunction_concat() {\n" + 
			  "            var sumValue = \"\";\n" + 
			  "            for (var i = 0; i < arguments.length; i++) {\n" + 
			  "               sumValue += fc2jsHelperConcat(arguments[i]);\n" + 
			  "            }\n" + 
			  "            return sumValue;\n" + 
			  "        }");
		} catch ( Exception exc) {
			//ignore
		}
	}

	@Override
	public JsTree resolveNodeInt(String somExpression) {
		JsTree node = null;
		if (flattenerContext.getCurrentNode() != null) {
			node = flattenerContext.getCurrentNode().searchNode(somExpression, true);
		}
		if (node == null) {
			node = searchNode(somExpression, false);
		}
		return node;
	}

	@Override
	public RhinoJsNodeList resolveNodesInt(String somExpression) {
		// Unlike the single-node lookup, this searches only from this root object and never from
		// the current node.
		return searchNodes(somExpression, false);
	}

	public String formCalcFunction_num2date(Integer numDays, Object picture, Object localeName) {
		// The current node is read before numDays is checked, so a current node is required even
		// when the result will be "".
		XFATemplateTag template = flattenerContext.getCurrentNode().getTemplate();
		// A null, zero or negative day count yields "" without formatting.
		if (numDays != null && numDays > 0) {
			if (!(localeName instanceof String) || ((String) localeName).length() == 0) {
				localeName = template.getAttributes().get("locale");
			}
			XFALocale xfaLocale = flattenerContext.getLocaleResolver().getLocale((String) localeName);
			Calendar epoch = Calendar.getInstance();
			// Only the date fields are reset, so the epoch keeps the current time of day in the
			// default time zone. Day 1 is 1 Jan 1900 itself, so numDays 32 gives 1 Feb 1900.
			epoch.set(1900, 0, 1);
			epoch.add(Calendar.DATE, numDays - 1);
			try {
				return flattenerContext.getFormatResolver().formatDate(epoch.getTime(),
					 (picture instanceof String) ? (String) picture : "D MMM YYYY", xfaLocale);
			} catch (Exception e) {
				// A picture that cannot be formatted yields "".
				return "";
			}
		}
		return "";
	}

	public Long formCalcFunction_date2num(Object date, Object format, Object locale) {
		if (date instanceof JsNode) {
			date = ((JsNode) date).getProperty("rawValue");
		}
		// After a JsNode is replaced by its rawValue, the value is unwrapped. Anything that is not
		// a non-empty String then yields 0.
		date = unwrap(date);
		if (date instanceof String && !((String) date).isEmpty()) {
			if (!(locale instanceof String) || ((String) locale).length() == 0) {
				XFATemplateTag template = flattenerContext.getCurrentNode().getTemplate();
				locale = template.getAttributes().get("locale");
			}
			XFALocale xfaLocale = flattenerContext.getLocaleResolver().getLocale((String) locale);

			try {
				Date parsedDate = flattenerContext.getFormatResolver().parseDate((String) date,
					 (format instanceof String) ? (String) format : "MMM D, YYYY", xfaLocale);
				Calendar parsed = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				parsed.setTime(parsedDate);
				// getTimezoneOffset is in minutes and is negative east of GMT. Subtracting it
				// moves a local midnight onto GMT midnight of the same calendar date, so the day
				// difference below divides evenly. In GMT+1, local midnight on 2 Jan is 23:00 GMT
				// on 1 Jan, and adding one hour gives 00:00 GMT on 2 Jan.
				parsed.setTimeInMillis(parsed.getTimeInMillis() - parsedDate.getTimezoneOffset() * 60 * 1000);

				Calendar epoch = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				epoch.set(1900, 0, 1, 0, 0, 0);
				epoch.set(Calendar.MILLISECOND, 0);
				
				// Integer division truncates. 2 Jan 1900 is 86,400,000 ms after the epoch, which
				// is 1 day, so the result is 1 + 1 = 2. A parse failure falls through to 0.
				return (parsed.getTime().getTime() - epoch.getTime().getTime()) / 1000 / 60 / 60 / 24 + 1;
			} catch (Exception e) {
				// ignore
			}
		}
		return 0L;
	}

	/**
	 * Returns the locale's date picture for a FormCalc style number: 0 and 2 give the medium
	 * pattern, 1 short, 3 long and 4 full. Any other number gives null. A null style number fails
	 * when the switch unboxes it.
	 */
	public String formCalcFunction_datefmt(Integer pictureNumber, Object localeName) {
		if (flattenerContext.getCurrentNode() == null) {
			return null;
		}
		XFATemplateTag template = flattenerContext.getCurrentNode().getTemplate();
		if (!(localeName instanceof String) || ((String) localeName).length() == 0) {
			localeName = template.getAttributes().get("locale");
		}
		XFALocale xfaLocale = flattenerContext.getLocaleResolver().getLocale((String) localeName);
		switch (pictureNumber) {
		case 0:
		case 2:
			return xfaLocale.getDatePattern().get("med");
		case 1:
			return xfaLocale.getDatePattern().get("short");
		case 3:
			return xfaLocale.getDatePattern().get("long");
		case 4:
			return xfaLocale.getDatePattern().get("full");
		}
		return null;
	}

	/**
	 * Works like the date-format method but reads the locale's time patterns. It likewise returns
	 * null when there is no current node or the style number is outside 0 to 4.
	 */
	public String formCalcFunction_timefmt(Integer pictureNumber, Object localeName) {
		if (flattenerContext.getCurrentNode() == null) {
			return null;
		}
		XFATemplateTag template = flattenerContext.getCurrentNode().getTemplate();
		if (!(localeName instanceof String) || ((String) localeName).length() == 0) {
			localeName = template.getAttributes().get("locale");
		}
		XFALocale xfaLocale = flattenerContext.getLocaleResolver().getLocale((String) localeName);
		switch (pictureNumber) {
		case 0:
		case 2:
			return xfaLocale.getTimePattern().get("med");
		case 1:
			return xfaLocale.getTimePattern().get("short");
		case 3:
			return xfaLocale.getTimePattern().get("long");
		case 4:
			return xfaLocale.getTimePattern().get("full");
		}
		return null;
	}

	/**
	 * Returns the first element of the children of the child named "data".
	 */
	public Object getRecord() {
		return getChild("data").retrieveChildren().get(0);
	}

	public Object get$record() {
		return getRecord();
	}

	public Integer formCalcFunction_date() {
		Calendar now = Calendar.getInstance();
		Calendar epoch = (Calendar) now.clone();
		epoch.set(1900, 0, 1);

		// Starting at 1 makes today's count match date2num. If now were 1 Jan 1900 the loop would
		// not run and the result would be 1, and on 2 Jan 1900 it would be 2.
		int days = 1;

		// Counts up one day at a time until the epoch, at the same time of day, reaches the current
		// instant, using the same day-1 numbering as date2num. This is a loop of tens of thousands
		// of steps.
		while (epoch.before(now)) {
			days++;
			epoch.add(Calendar.DATE, 1);
		}
		return days;
	}

	public Long formCalcFunction_time() {
		Calendar epoch = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// The epoch is today's GMT midnight.
		epoch.set(epoch.get(Calendar.YEAR), epoch.get(Calendar.MONTH), epoch.get(Calendar.DATE), 0, 0, 0);
		epoch.set(Calendar.MILLISECOND, 0);

		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		epoch.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The difference is milliseconds since today's GMT midnight. At 01:30 GMT this is
		// 5,400,000.
		return now.getTime().getTime() - epoch.getTime().getTime();
	}

	/**
	 * Delegates with the same arguments, so num2time and num2gmtime always return the same string.
	 */
	public String formCalcFunction_num2time(Object time, Object picture, Object localeName) {
		return formCalcFunction_num2gmtime(time, picture, localeName);
	}

	public String formCalcFunction_num2gmtime(Object time, Object picture, Object localeName) {
		if (time instanceof JsNode) {
			time = ((JsNode) time).getProperty("rawValue");
		}
		time = unwrap(time);
		// Only a positive number is accepted; anything else yields "".
		if (time instanceof Number && ((Number) time).longValue() > 0) {
			if (!(localeName instanceof String) || ((String) localeName).length() == 0) {
				XFATemplateTag template = flattenerContext.getCurrentNode().getTemplate();
				localeName = template.getAttributes().get("locale");
			}
			XFALocale xfaLocale = flattenerContext.getLocaleResolver().getLocale((String) localeName);
			Calendar epoch = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			epoch.set(epoch.get(Calendar.YEAR), epoch.get(Calendar.MONTH), epoch.get(Calendar.DATE), 0, 0, 0);
			epoch.set(Calendar.MILLISECOND, 0);

			// The result is today's GMT midnight plus the given milliseconds, so 3,600,000 is
			// 01:00 GMT today. The default picture is "h:MM:SS A", and a formatting failure yields
			// "".
			Date date = epoch.getTime();
			date.setTime(date.getTime() + ((Number) time).longValue());

			try {
				return flattenerContext.getFormatResolver().formatTime(date,
					 (picture instanceof String) ? (String) picture : "h:MM:SS A", xfaLocale);
			} catch (Exception e) {
				return "";
			}
		}
		return "";
	}

	public Long formCalcFunction_time2num(Object time, Object picture, Object localeName) {
		if (time instanceof JsNode) {
			time = ((JsNode) time).getProperty("rawValue");
		}
		time = unwrap(time);
		// Non-string, empty or unparsable input yields null here, not the 0 that date2num returns.
		if (time instanceof String && !((String) time).isEmpty()) {
			if (!(localeName instanceof String) || ((String) localeName).length() == 0) {
				XFATemplateTag template = flattenerContext.getCurrentNode().getTemplate();
				localeName = template.getAttributes().get("locale");
			}
			XFALocale xfaLocale = flattenerContext.getLocaleResolver().getLocale((String) localeName);
			try {
				Date date = flattenerContext.getFormatResolver().parseTime((String) time,
					 (picture instanceof String) ? (String) picture : "h:MM:SS A", xfaLocale);
				Calendar parsed = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				parsed.setTime(date);

				Calendar epoch = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				epoch.set(epoch.get(Calendar.YEAR), epoch.get(Calendar.MONTH), epoch.get(Calendar.DATE), 0, 0, 0);
				epoch.set(Calendar.MILLISECOND, 0);

				// Only the date fields are moved onto today's GMT date, so the parsed time of day
				// is kept. The difference is then milliseconds since midnight, e.g. a parsed
				// 1:00:00 GMT gives 3,600,000.
				parsed.set(epoch.get(Calendar.YEAR), epoch.get(Calendar.MONTH), epoch.get(Calendar.DATE));
				return parsed.getTime().getTime() - epoch.getTime().getTime();
			} catch (Exception exc) {
				return null;
			}
		}
		return null;
	}

	public Object formCalcFunction_abs(Object number) {
		// The helper returns a primitive double, which is boxed back into number, so the Number
		// branch is the one taken. A non-numeric string has already become 0, so abs("x") returns
		// 0.0. An array argument throws RhinoExecutionError, and NaN is returned unchanged.
		number = fc2jsHelperFuncNumericValueOf(number);
		Double numberValue = null;
		if ( number instanceof Number ) {
			numberValue = ((Number)number).doubleValue();
		} else if ( number instanceof String ) {
			numberValue = Double.valueOf((String)number); 
		} 
		if ( numberValue != null && !numberValue.isNaN()) {
			return Math.abs(numberValue);
		}
		return number;
	}
	
	public Object formCalcFunction_round(Object number, Integer precision) {
		// Converts the argument the same way abs does, so a numeric string such as "2.5" is
		// rounded as 2.5. Math.round rounds halves upward, so round(-2.5, 0) gives -2.
		number = fc2jsHelperFuncNumericValueOf(number);
		Double numberValue = null;
		if ( number instanceof Number ) {
			numberValue = ((Number)number).doubleValue();
		} else if ( number instanceof String ) {
			numberValue = Double.valueOf((String)number); 
		} 
		if ( numberValue != null && !numberValue.isNaN()) {
			// round(3.14159, 2) scales to 314.159, rounds to 314 and returns 3.14 as a Double. A
			// precision of zero or below returns a Long. A null precision fails on unboxing.
			if ( precision > 0 ) {	
				numberValue = numberValue * Math.pow(10, precision);
			}
			Long roundedNumber = Math.round(numberValue);
			if ( precision > 0 ) {
				return roundedNumber / Math.pow(10, precision);
			}
			return roundedNumber;
		}
		return number;
	}
	
	public Object formCalcFunction_exists(Object accessor) {
		// The accessor must be a String, since it is cast before resolving. The result is true
		// when either the current-node search or the root search finds a node.
		return resolveNodeInt((String) accessor) != null;
	}
	
	/**
	 * A whitespace-only string counts as no value, as does null. Any other non-null value,
	 * including the number 0, counts as a value.
	 */
	public Boolean formCalcFunction_hasvalue(Object object) {
		if ( object instanceof JsNode ) {
			object = ((JsNode)object).getProperty("rawValue");
		}
		if ( object instanceof String ) {
			return !((String)object).trim().isEmpty();
		}
		return object != null;
	}
 
	/**
	 * Returns null for anything that is not a String after the rawValue step. Upper-casing uses
	 * the JVM's default locale.
	 */
	public String formCalcFunction_upper(Object object) {
		if ( object instanceof JsNode ) {
			object = ((JsNode)object).getProperty("rawValue");
		}
		if ( object instanceof String ) {
			return ((String)object).toUpperCase();
		}
		return null;
	}
	
	/**
	 * The count is capped at the string length, so left("ab", 5) is "ab" and left("abcdef", 3) is
	 * "abc". A negative count makes substring throw.
	 */
	public String formCalcFunction_left(Object object, Object charNum) {
		if ( object instanceof JsNode ) {
			object = ((JsNode)object).getProperty("rawValue");
		}
		if ( object instanceof String && charNum instanceof Number ) {
			String str = (String)object;
			return str.substring(0,Math.min(str.length(), ((Number)charNum).intValue()));
		}
		return null;
	}
	
	/**
	 * right("abcdef", 2) takes the last two characters, "ef". A count above the length returns the
	 * whole string, and a negative count makes substring throw.
	 */
	public String formCalcFunction_right(Object object, Object charNum) {
		if ( object instanceof JsNode ) {
			object = ((JsNode)object).getProperty("rawValue");
		}
		if ( object instanceof String && charNum instanceof Number ) {
			String str = (String)object;
			int actualCharNum = Math.min(str.length(), ((Number)charNum).intValue());
			return str.substring(str.length() - actualCharNum, str.length());
		}
		return null;
	}

	/**
	 * Every occurrence is replaced literally, without regular expressions. A replacement that is
	 * not a String becomes "", so replace("a-b-c", "-") gives "abc".
	 */
	public String formCalcFunction_replace(Object src, Object findStr, Object replaceStr) {
		if ( src instanceof JsNode ) {
			src = ((JsNode)src).getProperty("rawValue");
		}
		if ( src instanceof String && findStr instanceof String ) {
			if ( !(replaceStr instanceof String)) {
				replaceStr = "";
			}
			return ((String)src).replace((String)findStr, (String)replaceStr);
		}
		return null;
	}

	/**
	 * The count is truncated by intValue, so 2.9 gives two spaces. Zero or a negative count gives
	 * "", and a non-number gives null.
	 */
	public String formCalcFunction_space(Object numOfSpaces) {
		if ( numOfSpaces instanceof JsNode ) {
			numOfSpaces = ((JsNode)numOfSpaces).getProperty("rawValue");
		}
		if ( numOfSpaces instanceof Number ) {
			StringBuilder sb = new StringBuilder();
			for( int i = 0; i<((Number) numOfSpaces).intValue(); i++ ) {
				sb.append(" ");
			}
			
			return sb.toString();
		}
		return null;
	}
	
	/**
	 * After a JsNode is read through rawValue, anything that is not a String, null included,
	 * counts as length 0.
	 */
	public Integer formCalcFunction_len(Object str) {
		if ( str instanceof JsNode ) {
			str = ((JsNode)str).getProperty("rawValue");
		}
		if ( str instanceof String ) {
			return ((String)str).length();
		}
		return 0;
	}
	
	public Object get$host() {
		return getProperty("host");
	}
	
	public Boolean fc2jsHelperFuncIsRef(Object obj) {
		return obj instanceof JsNode;
	}

	/**
	 * Reads rawValue only one level deep and does not unwrap the result.
	 */
	public Object fc2jsHelperFuncValueOf(Object obj) {
		if ( obj instanceof JsNode ) {
			return ((JsNode)obj).getProperty("rawValue");
		}
		return obj;
	}
	
	/**
	 * Flattens nodes and arrays recursively into one string. Booleans become "1" or "0", and null
	 * or any other type adds nothing.
	 */
	public String fc2jsHelperConcat(Object obj) {
		String result = "";
		if ( obj instanceof String ) {
			result += obj;
		} else if (obj instanceof JsNode) {
			result += fc2jsHelperConcat(((JsNode)obj).getProperty("rawValue"));
		} else if ( obj instanceof NativeArray ) {
			for ( int i = 0; i < ((NativeArray)obj).getLength() ; i++ ) {
				result += fc2jsHelperConcat(((NativeArray)obj).get(i,(NativeArray)obj));
			}
		} else if ( obj instanceof Number ) {
			String value = null;
			try {
				// US symbols, no grouping and up to 340 fraction digits print a double in full
				// positional form, without exponent or separators. 1234.5 gives "1234.5", 3.0
				// gives "3" and 1e21 gives "1000000000000000000000".
				DecimalFormat  df = new DecimalFormat();
				df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
				df.setGroupingUsed(false);
				df.setMaximumFractionDigits(340);
				value = df.format(obj);
			} catch ( Exception exc ) {
				value = null;
			}
			if ( value != null ) {
				result += value;
			}
		} else if ( obj instanceof Boolean ) {
			if ( ((Boolean)obj) ) {
				result += "1";
			} else {
				result += "0";
			}
		} 
		return result;
	}
	
	/**
	 * Adds up nodes, arrays and their nested elements recursively. With the script sum, sum(1,
	 * "2", true) gives 4. Null and unrecognised types add 0.
	 */
	public double fc2jsHelperNumericSum(Object obj) {
		obj = unwrap(obj);
		Double result = 0.0;
		if ( obj instanceof Number ) {
			result += ((Number)obj).doubleValue();
		} else if (obj instanceof JsNode) {
			result += fc2jsHelperNumericSum(((JsNode)obj).getProperty("rawValue"));
		} else if ( obj instanceof NativeArray ) {
			for ( int i = 0; i < ((NativeArray)obj).getLength() ; i++ ) {
				result += fc2jsHelperNumericSum(((NativeArray)obj).get(i,(NativeArray)obj));
			}
		} else if ( obj instanceof String ) {
			Number value = null;
			try {
				ParsePosition pos = new ParsePosition(0);
				// Parsing uses the default locale's DecimalFormat. Under a US default locale,
				// "1,234" is read as 1234.
				value = (new DecimalFormat()).parse((String)obj, pos);
				// A value is accepted only when parsing consumed the whole string, so "12abc" adds
				// 0 rather than 12. An empty string fails to parse and also adds 0.
				if ( pos.getIndex() != ((String)obj).length() || pos.getErrorIndex() != -1) {
					value = null;
				}
			} catch ( Exception parsExc ) {
				value = null;
			}
			if ( value != null ) {
				result += value.doubleValue();
			}
		} else if ( obj instanceof Boolean ) {
			if ( ((Boolean)obj) ) {
				result += 1.0;
			}
		} 
		return result;
	}
	
	/**
	 * Converts a single value to a double using the same string rule as the sum helper. Unlike
	 * that helper, an array throws a RhinoExecutionError. False, null and unparsable strings
	 * become 0.
	 */
	public double fc2jsHelperFuncNumericValueOf(Object obj) {
		obj = unwrap(obj);
		if ( obj instanceof Number ) {
			return ((Number)obj).doubleValue();
		} else if ( obj instanceof JsNode ) {
			return fc2jsHelperFuncNumericValueOf(((JsNode)obj).getProperty("rawValue"));
		} else if ( obj instanceof NativeArray ) {
			throw new RhinoExecutionError("Attempt to get value from an array during FormCalc evaluation");
		} else if ( obj instanceof String ) {
			Number value = null;
			try {
				ParsePosition pos = new ParsePosition(0);
				value = (new DecimalFormat()).parse((String)obj, pos);
				if ( pos.getIndex() != ((String)obj).length() || pos.getErrorIndex() != -1) {
					value = null;
				}
			} catch ( Exception parsExc ) {
				value = null;
			}
			if ( value != null ) {
				return value.doubleValue();
			}
		} else if ( obj instanceof Boolean ) {
			if ( ((Boolean)obj) ) {
				return 1d;
			}
		}
		return 0d;
	}
	
}
