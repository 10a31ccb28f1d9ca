/*
 * Compares two strings as text, int, float or date values, chosen by a type name, and gives a
 * negative, zero or positive result. Every comparison treats a missing value as smaller than a
 * present one and two missing values as equal. Numeric and date comparisons log a parse failure
 * and then report the values as equal.
 */
package ru.norrezo.wmsmobile.ManagedForms.Common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.norrezo.wmsmobile.infrastructure.logger.Logger;

public class TypeHelper {

	// The day-first date with time that compareDate reads first.
	public static final String DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm:ss";

	public enum ValueType {
		TYPE_INT,
		TYPE_STRING,
		TYPE_DATE,
		TYPE_FLOAT
	}
	
	/**
	 * Matching ignores case, and any unknown name falls back to string. A null name throws from
	 * toLowerCase.
	 */
	public static ValueType getType(String typeName) {
		ValueType type = ValueType.TYPE_STRING;
		switch (typeName.toLowerCase()) {
			case "int":
				type = ValueType.TYPE_INT;
				break;
			case "string":
				type = ValueType.TYPE_STRING;
				break;
			case "date":
				type = ValueType.TYPE_DATE;
				break;
			case "float":
				type = ValueType.TYPE_FLOAT;
				break;
			default:
				break;
		}
		return type;
	}
	
	public static int compare(String pLValue, String pRValue, String pValueType) {
		return compare(pLValue, pRValue, getType(pValueType));
	}
	
	public static int compare(String pLValue, String pRValue, ValueType pValueType) {
		int result = 0;
		switch (pValueType) {
			case TYPE_STRING:
				result = compareString(pLValue, pRValue);
				break;
			case TYPE_INT:
				result = compareInt(pLValue, pRValue);
				break;
			case TYPE_DATE:
				result = compareDate(pLValue, pRValue);
				break;
			case TYPE_FLOAT:
				result = compareFloat(pLValue, pRValue);
				break;
			default:
				break;
		}
		return result;
	}
	
	public static int compareString(String pLValue, String pRValue) {
		// Null, empty and the text "null" in any case all count as missing, so "" and "NULL"
		// compare equal.
		String lValue = pLValue != null && !pLValue.isEmpty() && !pLValue.equalsIgnoreCase("null") ? pLValue.toUpperCase() : null;
		String rValue = pRValue != null && !pRValue.isEmpty() && !pRValue.equalsIgnoreCase("null") ? pRValue.toUpperCase() : null;
		if (lValue != null && rValue != null)
			return lValue.compareToIgnoreCase(rValue);
		// Reached only when at least one side is missing: both missing gives 0, otherwise the
		// missing side is smaller.
		if (lValue == rValue)
			return 0;
		else if (lValue == null)
			return -1;
		else
			return 1;
	}
	
	public static int compareInt(String pLValue, String pRValue) {
		try {
			if ((pLValue == null || pLValue.isEmpty()) && (pRValue == null || pRValue.isEmpty()))
				return 0;
			else if (pLValue == null || pLValue.isEmpty())
				return -1;
			else if (pRValue == null || pRValue.isEmpty())
				return 1;
			// Numeric order, not text order, so "9" is below "10". A non-number such as "abc"
			// throws, is logged, and gives 0.
			return Integer.compare(Integer.parseInt(pLValue), Integer.parseInt(pRValue));
		} catch (Exception e) {
			Logger.traceError("compareInt", "lValue='" + pLValue + "', rValue='" + pRValue + "'", e);
		}
		return 0;
	}
	
	public static int compareFloat(String pLValue, String pRValue) {
		try {
			if ((pLValue == null || pLValue.isEmpty()) && (pRValue == null || pRValue.isEmpty()))
				return 0;
			else if (pLValue == null || pLValue.isEmpty())
				return -1;
			else if (pRValue == null || pRValue.isEmpty())
				return 1;
			// Values compare as numbers, so "1.50" and "1.5" give 0.
			float lValue = Float.parseFloat(pLValue);
			float rValue = Float.parseFloat(pRValue);
			if (lValue > rValue)
				return 1;
			else if (lValue < rValue)
				return -1;
			return 0;
		} catch (Exception e) {
			Logger.traceError("compareFloat", "lValue='" + pLValue + "', rValue='" + pRValue + "'", e);
		}
		return 0;
	}

	public static int compareDate(String pLValue, String pRValue) {
		try {
			if ((pLValue == null || pLValue.isEmpty()) && (pRValue == null || pRValue.isEmpty()))
				return 0;
			else if (pLValue == null || pLValue.isEmpty())
				return -1;
			else if (pRValue == null || pRValue.isEmpty())
				return 1;
			// Both sides go through parseDate, so a date without a time compares as midnight of
			// that day.
			return parseDate(pLValue).compareTo(parseDate(pRValue));
		} catch (Exception e) {
			Logger.traceError("compareDate", "lValue='" + pLValue + "', rValue='" + pRValue + "'", e);
		}
		return 0;
	}

	/**
	 * Reads a day-first date with time, or without it.
	 */
	private static Date parseDate(String value) throws ParseException {
		try {
			// A new formatter is made on each call, so no formatter state is shared between
			// callers. Text lacking the time part fails here and is retried as a date only.
			return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(value);
		} catch (ParseException e) {
			return new SimpleDateFormat("dd.MM.yyyy", Locale.US).parse(value);
		}
	}
	
}
