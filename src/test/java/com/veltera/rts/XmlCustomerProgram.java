package com.veltera.rts;

import com.veltera.types.CobolVar;
import com.veltera.types.PicDisplay;
import com.veltera.types.PicX;

/**
 * Plays a compiled program whose working storage holds a group with XML names, laid over its
 * record the way generated code does (an element is a group; its value is the item inside):
 * <pre>
 * 01 CUSTOMER IDENTIFIED BY "customer".
 *    05 IDENTIFIED BY "id" IS ATTRIBUTE. 10 CUST-ID   PIC X(4).
 *    05 IDENTIFIED BY "name".            10 CUST-NAME PIC X(10).
 *    05 IDENTIFIED BY "amount".          10 CUST-AMT  PIC 9(3)V99.
 *    05 IDENTIFIED BY "tag" OCCURS 3.    10 CUST-TAG  PIC X(5).
 * </pre>
 * call(statement, argument) runs one statement: FILL moves ANN's data in, GENERATE-XML/JSON
 * writes the group into the StringBuffer, PARSE-XML/JSON reads the text into it.
 */
class XmlCustomerProgram implements VelteraCall {
	/**
	 * 34 bytes: id 0-3, name 4-13, amount 14-18, and three 5-byte tags at 19-33.
	 */
	final byte[] ws = new byte[34];
	final PicX customer = new PicX(ws, 0, 34, null, null, "CUSTOMER", false, false);
	final PicX custId;
	final PicX custName;
	final PicDisplay amount;
	final PicX tag;

	XmlCustomerProgram() {
		customer.setIdentifier(new PicX("customer"), false);
		PicX id = element(customer, 0, 4, null, null, "id");
		// As an attribute, id appears in XML only and is left out of JSON.
		id.setAttribute(true);
		custId = new PicX(id, 0, 4, null, null, "CUST-ID", false, false);
		custName = new PicX(element(customer, 4, 10, null, null, "name"), 4, 10, null, null, "CUST-NAME", false, false);
		// There are five digits, two of them implied decimals, so 12.5 is stored as 01250.
		amount = new PicDisplay(element(customer, 14, 5, null, null, "amount"), 14, 3, 2, false, null, null, "CUST-AMT", 0, false, false, false);
		int[] size = {5}, occurs = {3};
		// The group and the item share the size and occurs arrays. Elements are taken with intIAt
		// from 1.
		tag = new PicX(element(customer, 19, 5, size, occurs, "tag"), 19, 5, size, occurs, "CUST-TAG", false, false);
		// Blanked after the layout is built, so empty items are written as spaces.
		customer.setSpace();
	}

	/** a FILLER group IDENTIFIED BY the name */
	static PicX element(CobolVar parent, int offs, int len, int[] size, int[] occurs, String xmlName) {
		// The FILLER group spans the same bytes as the item inside it.
		PicX g = new PicX(parent, offs, len, size, occurs, "FILLER", false, false);
		g.setIdentifier(new PicX(xmlName), false);
		return g;
	}

	public Object call(Object[] argv) {
		switch ((String) argv[0]) {
		case "FILL":
			custId.set("C001");
			custName.set("ANN");
			amount.set("12.5");
			tag.intIAt(1).set("a");
			tag.intIAt(2).set("b");
			return null;
		case "GENERATE-XML":
			return new XMLStream(customer).writeToStringBuffer((StringBuffer) argv[1]);
		case "GENERATE-JSON":
			return new JSONStream(customer).writeToStringBuffer((StringBuffer) argv[1]);
		case "PARSE-XML":
			return new XMLStream(customer).readFromString((String) argv[1]);
		case "PARSE-JSON":
			return new JSONStream(customer).readFromString((String) argv[1]);
		default:
			throw new IllegalArgumentException((String) argv[0]);
		}
	}

	/**
	 * With a null argument, a StringBuffer is passed and its text returned. A parse passes its
	 * text instead, and so returns "".
	 */
	String run(String statement, Object arg) {
		StringBuffer sb = new StringBuffer();
		call(new Object[] {statement, arg != null ? arg : sb});
		return sb.toString();
	}

	String generate(String statement) {
		return run(statement, null);
	}

	/** the record as it stands, read through the group item */
	String record() {
		return customer.toString();
	}
}
