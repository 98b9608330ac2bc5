import com.veltera.io.CobolFile;
import com.veltera.io.CobolSort;
import com.veltera.io.IndexFile;
import com.veltera.io.InvalidKeyException;
import com.veltera.io.LineSeqFile;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.IOConstants;
import com.veltera.rts.VelteraCall;
import com.veltera.types.PicDisplay;
import com.veltera.types.PicNumEdit;
import com.veltera.types.PicX;

import java.io.File;
import java.nio.file.Files;

/**
 * The runtime's example: it plays the class a COBOL compiler would make of the program below
 * (there is no compiler here), building its items over records and calling the runtime the way
 * generated code does. Run from the repository root, after `mvn -B -DskipTests package`:
 * <pre>
 * java -cp target/veltera-runtime-1.0-SNAPSHOT.jar example/Example.java
 * </pre>
 * <pre>
 *  SELECT ORDERS ASSIGN TO "orders.txt" ORGANIZATION LINE SEQUENTIAL.
 *  SELECT BY-ID  ASSIGN TO "orders" ORGANIZATION INDEXED ACCESS DYNAMIC RECORD KEY IDX-ID.
 *  SELECT SORTWK ASSIGN TO "SORTWK".
 *  FD ORDERS.  01 ORD-REC.  05 ORD-ID PIC X(4).  05 ORD-ITEM PIC X(8).
 *                           05 ORD-QTY PIC 9(3). 05 ORD-AMOUNT PIC ZZ,ZZ9.99.
 *  FD BY-ID.   01 IDX-REC.  05 IDX-ID PIC X(4).  05 FILLER PIC X(20).
 *  SD SORTWK.  01 SRT-REC.  05 SRT-ID PIC X(4).  05 FILLER PIC X(20).
 *  01 WS-PRICE PIC 9(3)V99.  01 WS-AMOUNT PIC 9(5)V99.
 *  01 WS-TOTAL PIC 9(6)V99.  01 WS-TOTAL-ED PIC ZZZ,ZZ9.99.
 * </pre>
 * Its files go to a temporary directory, removed at the end.
 */
public class Example implements VelteraCall {
	/**
	 * ORD-REC is 24 bytes: ID 0-3, ITEM 4-11, QTY 12-14, AMOUNT 15-23 (nine edited characters for
	 * ZZ,ZZ9.99).
	 */
	final PicX ordRec = new PicX(new byte[24], 0, 24, null, null, "ORD-REC", false, false);
	final PicX ordId = new PicX(ordRec, 0, 4, null, null, "ORD-ID", false, false);
	final PicX ordItem = new PicX(ordRec, 4, 8, null, null, "ORD-ITEM", false, false);
	final PicDisplay ordQty = new PicDisplay(ordRec, 12, 3, 0, false, null, null, "ORD-QTY", 0,
			false, false, false);
	final PicNumEdit ordAmount = new PicNumEdit(ordRec, 15, 9, null, null, "ORD-AMOUNT",
			"ZZ,ZZ9.99", false);
	final PicX idxRec = new PicX(new byte[24], 0, 24, null, null, "IDX-REC", false, false);
	final PicX idxId = new PicX(idxRec, 0, 4, null, null, "IDX-ID", false, false);
	final PicX srtRec = new PicX(new byte[24], 0, 24, null, null, "SRT-REC", false, false);
	final PicX srtId = new PicX(srtRec, 0, 4, null, null, "SRT-ID", false, false);
	/**
	 * The 5-byte buffer holds PIC 9(3)V99, three integer digits and two decimals; the other work
	 * items follow the same pattern.
	 */
	final PicDisplay wsPrice = new PicDisplay(new byte[5], 0, 3, 2, false, null, null, "WS-PRICE",
			0, false, false, false);
	final PicDisplay wsAmount = new PicDisplay(new byte[7], 0, 5, 2, false, null, null,
			"WS-AMOUNT", 0, false, false, false);
	final PicDisplay wsTotal = new PicDisplay(new byte[8], 0, 6, 2, false, null, null, "WS-TOTAL",
			0, false, false, false);
	final PicNumEdit wsTotalEd = new PicNumEdit(new byte[10], 0, 10, null, null, "WS-TOTAL-ED",
			"ZZZ,ZZ9.99", false);

	final LineSeqFile orders = new LineSeqFile("ORDERS", 24, ordRec, 0, false);
	final IndexFile byId = new IndexFile("BY-ID", 24, idxRec, 0, false, IOConstants.ACCESS_DYNAMIC);

	/** the ASSIGN names, under the directory given to the program */
	ICobolVar ordersName, byIdName;

	public Example() {
		// The record key is set on IDX-ID before any open or sort touches the file.
		byId.key(new ICobolVar[] {idxId}, false);
	}

	/** one order line: MOVEs, COMPUTE, ADD, WRITE */
	void order(String id, String item, int qty, long priceCents) {
		ordId.set(id);
		ordItem.set(item);
		ordQty.set(qty);
		// The price comes in cents with scale 2, so 1250 becomes 12.50.
		wsPrice.set(priceCents, 2, false, false);
		// For example, 250 x 0.04 gives 10.00 and 3 x 8.99 gives 26.97.
		wsAmount.set(ordQty.num().multiply(wsPrice.num()), false, true);
		wsAmount.moveTo(ordAmount);
		wsTotal.set(wsTotal.num().add(wsAmount.num()), false, true);
		// Writes the whole 24-byte record.
		orders.write(false, 24);
	}

	public Object call(Object[] args) {
		String dir = (String)args[0];
		ordersName = new PicX(dir + File.separator + "orders.txt");
		byIdName = new PicX(dir + File.separator + "orders");
		// Cleared on each call, so a second call does not add to the last total.
		wsTotal.set(0);
		orders.open(ordersName, IOConstants.OPEN_OUTPUT, 0);
		order("C003", "BOLTS", 250, 4);
		order("A001", "HAMMER", 2, 1250);
		order("B002", "WRENCH", 3, 899);
		order("D004", "SAW", 1, 2475);
		orders.close();
		System.out.println("WROTE 4 ORDERS TO orders.txt");

		// SORT SORTWK ON ASCENDING KEY SRT-ID USING ORDERS GIVING BY-ID
		CobolSort sortwk = new CobolSort("SORTWK", new PicX("SORTWK"), srtRec, 0, null);
		// SRT-ID sits at offset 0, like ORD-ID and IDX-ID, so the records come out ordered by
		// order id.
		sortwk.keyAdd(srtId, false);
		// ORDERS was closed above, as a USING file must be before the sort opens it.
		sortwk.setUsing(new CobolFile[] {orders}, new ICobolVar[] {ordersName});
		sortwk.setGiving(new CobolFile[] {byId}, new ICobolVar[] {byIdName});
		sortwk.initSort(null);
		System.out.println("SORTED BY ORDER ID INTO orders (INDEXED)");

		byId.open(byIdName, IOConstants.OPEN_INPUT, 0);
		// B002 is the third order written; the keyed read finds it only because the sort filled
		// the indexed file.
		idxId.set("B002");
		try {
			byId.readKey(new ICobolVar[] {idxId}, 0, null);
			System.out.println("READ KEY B002: [" + idxRec + "]");
		} catch (InvalidKeyException ex) {
			System.out.println("B002 NOT FOUND, STATUS " + byId.getFileStatus());
		}
		byId.close();
		// The total is 10.00 + 25.00 + 26.97 + 24.75 = 86.72, printed as "     86.72" with leading
		// zeros and the comma blanked.
		wsTotal.moveTo(wsTotalEd);
		System.out.println("TOTAL: [" + wsTotalEd + "]");
		return null;
	}

	public static void main(String[] args) throws Exception {
		File dir = Files.createTempDirectory("veltera-example").toFile();
		try {
			new Example().call(new Object[] {dir.getPath()});
		} finally {
			// Only plain files are deleted; a subdirectory left inside would keep the directory
			// delete from succeeding.
			for (File f : dir.listFiles()) {
				f.delete();
			}
			dir.delete();
		}
	}
}
