package com.veltera.types;

import com.veltera.math.BigCobolDec;
import com.veltera.rts.CobValue;
import com.veltera.rts.Config;
import com.veltera.rts.Factory;
import com.veltera.rts.FuzzyRegexp;
import com.veltera.rts.Handle;
import com.veltera.rts.ICobolVar;
import com.veltera.rts.INumericVar;
import com.veltera.rts.IPicNumEdit;
import com.veltera.rts.IXMLAttributes;
import com.veltera.rts.VelteraRuntimeException;
import com.veltera.rts.RuntimeErrorsNumbers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import static com.veltera.rts.Factory.ZERO;
import static com.veltera.rts.Factory.myArraycopy;
import static com.veltera.rts.Factory.myFill;
import static com.veltera.rts.Factory.spl;
import static com.veltera.rts.Factory.sps;

public abstract class CobolVar implements CobValue, ICobolVar, RuntimeErrorsNumbers, Cloneable, Handle, Serializable{

	private static final long serialVersionUID = 123L;

	/**
	 * Category types 
	 */
	public static final int ALPHABETIC = 1;
	public static final int ALPHANUMERIC = 2;
	public static final int ALPHANUMERIC_EDITED = 3;
	public static final int NUMERIC = 4;
	public static final int NUMERIC_EDITED = 5;
	/**
	 * INSPECT types 
	 */
	public static final int INSP_ALL = 1;
	public static final int INSP_LEADING = 2;
	public static final int INSP_FIRST = 3;
	public static final int INSP_CHARACTERS = 4;
	/**
	 * EXAMINE types 
	 */
	public static final int EXAM_ALL = 1;
	public static final int EXAM_LEADING = 2;
	public static final int EXAM_FIRST = 3;
	public static final int EXAM_UNTIL_FIRST = 4;

	public static final String rcsid = "$Id: CobolVar.java 23956 2017-06-15 11:59:11Z dev_user $";

	static final byte fill;
	public static final String FILLER = "FILLER";

	/* variabile name */
	protected String name;

	private int offset;
	private int offsetOrig; /* Absolute offset in memory     */ 

	protected MemMan memory;

	private CobolVar parent;

	protected boolean byValue;

	protected int curOffset;	/* Absolute current offset.      */ 

	/**
	 * Var length safely available. 
	 */
	private int varLen; 

	protected int[] dimensions;   /* dimension sizes from outer to inner  */
	protected int[] dimensionsSize; /* dimension pos mltiplicators from outer to inner*/

	protected boolean isDecPointComma;

	protected byte DPOINT = EncBytes.C_POINT;

	private Vector children;
	private Vector redefines;

	private Vector dynamicVars;

	protected boolean isFinal;

	protected boolean isJustified;

	protected boolean isSqlBinary = false;

	/**
	 * Name of the variable that set the number of
	 * occurrence of this variable. 
	 */
	private CobolVar dependingOn;

	/**
	 * Max dimension of variable, before OCCURS DEPENDING ON
	 */
	private int maxDimension;

	/**
	 * Contained table with OCCURS DEPENDING ON that
	 * reduces the length of this variable. 
	 */
	private CobolVar containedDepending;

	/** Index bounds are checked if this flag is on */
	protected static final int arrayCheck = Config.getProperty("veltera.array_check",0);
	protected static final int substringCheck = Config.getProperty("veltera.substring_check",
																		"veltera.substring.check",
																		0);
	protected static final boolean substr0lenAll = Config.getProperty("veltera.substring.zero_len_all", 
																	  true);

	public static final String encoding;
	static{
		encoding = Config.getProperty("veltera.encoding", new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding());
		fill = getEncByte(" ");
	}
	public static byte getEncByte(String value) {
		try{
			return value.getBytes(encoding)[0];
		} catch (UnsupportedEncodingException ex){
			throw new VelteraRuntimeException(ex);
		}
	}

	public String basicToString(){
		try{
			return new String(getMemory(), getOffset(), getLen(), encoding);
		} catch (UnsupportedEncodingException ex){
			throw new VelteraRuntimeException(ex);
		}
	}

	public String toString(){
		return basicToString();
	}

	public CobolVar(CobolVar parentVar, 
			int offs, 
			int len, 
			int[] dimSize,
			int[] dim, 
			String varName, 
			boolean dComma)
	{
		this(parentVar, offs, len, dimSize, dim, varName, dComma, false);
	}

	public CobolVar(CobolVar parentVar, 
			int offs, 
			int len, 
			int[] dimSize,
			int[] dim, 
			String varName, 
			boolean dComma,
			boolean isJust)
	{
		this(offs, len, dimSize, dim, varName, dComma, isJust);

		parent = parentVar;
		parent.addChild(this);
		memory = parentVar.memory;

	}

	public CobolVar(byte[] mem, 
			int offs, 
			int len, 
			int[] dimSize,
			int[] dim, 
			String varName, 
			boolean dComma)
	{
		this(mem, offs, len, dimSize, dim, varName, dComma, false);
	}

	public CobolVar(byte[] mem, 
			int offs, 
			int len, 
			int[] dimSize,
			int[] dim, 
			String varName, 
			boolean dComma,
			boolean isJust)
	{
		this(offs, len, dimSize, dim, varName, dComma, isJust);

		memory = new MemMan(mem);
	}

	private CobolVar (int offs, 
			int len, 
			int[] dimSize,
			int[] dim, 
			String varName, 
			boolean dComma,
			boolean isJust)
	{
		isJustified = isJust;
		offsetOrig = offs;
		offset = offs;
		curOffset = offs;

		varLen = len;

		dimensionsSize = dimSize;
		dimensions = dim;

		if (dimensions != null){
			int totSize = 1;
			for (int j = 0; j < dimensions.length; j++)
				totSize *= dimensions[j];
			totSize++;
			cacheArray = new ArrayCache(totSize);
		}

		if (varName != null && !varName.equals(FILLER))
			name = varName;
		else
			name = FILLER;
		isDecPointComma = dComma;
		if (isDecPointComma)
			DPOINT = EncBytes.C_COMMA;
	}

	public CobolVar(String value)
	{
		try{
			byte[] mem = value.getBytes(encoding);
			memory = new MemManX(mem);
			varLen = mem.length;
			name = "$literal$";
		} catch (UnsupportedEncodingException ex){
			throw new VelteraRuntimeException(ex);
		}
		isJustified = false;
	}

	public CobolVar(byte[] str){
		memory = new MemManX(str);
		varLen = str.length;
		name = "$literal$";
		isJustified = false;
	}

	public CobolVar(int ch){
		memory = new MemManX(new byte[]{(byte)ch});
		varLen = 1;
		name = "$all$";
		isJustified = false;
	}

	public void useMemoryOf(CobolVar cv){
		memory = cv.memory;
	}

	protected CobolVar(MemMan mem,
			int offs, 
			int len, 
			boolean dComma){
		memory = mem;
		offset = offs;
		curOffset = offs;
		offsetOrig = offs;
		varLen = len;
		name = "$sub$";
		isJustified = false;
		isDecPointComma = dComma;
		if (isDecPointComma)
		{
			DPOINT = EncBytes.C_COMMA;
		}
	}

	/********
	 * Register a dynamic Var.
	 *
	 */
	protected void addDynamicVar(CobolVar dv){
		if (dynamicVars == null)
			dynamicVars = new Vector();
		dynamicVars.addElement(dv);
		if (parent != null)
			parent.addDynamicVar(dv);
	}

	protected void addChild(CobolVar ch){
		if (children == null)
			children = new Vector();
		children.addElement(ch);
	}

	int getLen() 
	{
		if (containedDepending != null)
			return varLen - containedDepending.getDependingDelta();
		return varLen;
	}

	public int getMaxLength(){
		return varLen; 
	}

	protected void updateEnd(){ }

	int getEnd()
	{
		return curOffset + getLen();
	}

	public ICobolVar intICopy()
	{
		return intCopy();
	}

	public CobolVar intCopy()
	{
		CobolVar Return;
		try {
			byte[] mem = getMemory();
			Return = (CobolVar) clone();
			Return.name += "$copy";
			Return.parent = null;
			Return.offsetOrig = 0;
			Return.curOffset = 0;
			Return.offset = 0;
			Return.updateEnd();
			Return.dimensionsSize = null;
			Return.dimensions = null;
			if (mem != null) {
				int len = getLen();
				Return.memory = new MemMan(memory, len);
				myArraycopy(mem, curOffset, Return.memory.getMemory(), Return.curOffset,
						len);
			}
		} catch (CloneNotSupportedException e) {
			Return = null;
		}
		return Return;
	}


	public CobolVar link(Object obj) {
		if(obj instanceof byte[]) {
			this.memory.getMemory();
			linkRecur(new MemMan((byte[])obj));
		} else if(obj instanceof CobolVar) {
			return link((CobolVar)obj);
		} else if(obj != null) {
			throw new VelteraRuntimeException(3,"Unsupported SET: "+obj.getClass().getName());
		} else {
			this.memory.getMemory();
			this.memory = new MemMan((byte[])obj);
		}
		return this;
	}

	private void linkRecur(MemMan mm){
		memory = mm;
		offset = offsetOrig;
		curOffset = offsetOrig;
		if(cacheArray != null) {
			cacheArray.clear();
		}
		updateEnd();
		if(children != null) {
			int size = children.size();
			for (int i = 0; i < size; i++) {
				((CobolVar) children.elementAt(i)).linkRecur(mm);
			}
		}
		if(redefines != null) {
			int size = redefines.size();
			for (int i = 0; i < size; i++) {
				((CobolVar) redefines.elementAt(i)).linkRecur(mm);
			}
		}
	}

	/**
	 * This method just link two variables so that both variable
	 * use the same memory array. How byte[] are copied is not
	 * matter of this method. 
	 */
	public CobolVar link(CobolVar src) {
		if(src != null) {
			if(src.byValue) {
				src = src.intCopy();
			}
			if (src.memory.getMemory() != memory.getMemory()
					|| offset != offsetOrig + src.curOffset
					|| curOffset != offsetOrig + src.curOffset
					){
				linkRecur(src);
			}
		}

		if ((dynamicVars != null) && (src.dynamicVars != null)) {
			Enumeration ed = dynamicVars.elements();
			Enumeration es = src.dynamicVars.elements();
			while (ed.hasMoreElements() && es.hasMoreElements()) {
				CobolVar o = (CobolVar) ed.nextElement();
				CobolVar p = (CobolVar) es.nextElement();
				if (!o.dynLink(p)) {
					String msg = o.name + " #dim=";
					if (o.dimensions == null)
						msg += "0";
					else
						msg += o.dimensions.length;
					msg += "; " + p.name + " #dim=";
					if (p.dimensions == null)
						msg += "0";
					else
						msg += p.dimensions.length;
					throw new VelteraRuntimeException(33, msg);
				}
			}
		}
		return src;
	}

	public ICobolVar link(ICobolVar src) {
		return link((CobolVar)src);
	}

	protected void linkRecur(CobolVar src){
		memory = src.memory;
		offset = offsetOrig + src.curOffset;
		curOffset = offsetOrig + src.curOffset;
		if (cacheArray != null) {
			cacheArray.clear();
		}
		updateEnd();

		if (children != null) {
			int size = children.size();
			for (int i = 0; i < size; i++) {
				((CobolVar) children.elementAt(i)).linkRecur(src);
			}
		}

		if (redefines != null) {
			int size = redefines.size();
			for (int i = 0; i < size; i++) {
				((CobolVar) redefines.elementAt(i)).linkRecur(src);
			}
		}
	}

	protected boolean dynLink(CobolVar src) {
		if ((dyMem == null) || (src.dyMem == null) || 
				(dyMem.length != src.dyMem.length))
			return false;
		offset = 0;
		dyMem.capacity = src.dyMem.capacity;
		if ((dyMem.capacityVar != null) && (src.dyMem.capacityVar != null))
			dyMem.capacityVar.link(src.dyMem.capacityVar);
		dyMem.memory = src.dyMem.memory;
		return true;
	}

	public byte[] getMemory()
	{
		return memory.getMemory();
	}

	public boolean set(byte[] src){
		if(src == getMemory()) {
			return true;
		}
		return set(src, 0, src.length, true);
	}

	public boolean setUsingMaxLen(byte[] src){
		if(src == getMemory()) {
			return true;
		}
		return set(src, 0, src.length, getMaxLength(), true);
	}

	void setBytes(byte[] src,
			int srcStart, 
			int srcLen)
	{
		set(src, srcStart, srcLen, true);
	}

	public void sqlSetBytes(byte[] src)
	{
		set(src, 0, getLen(), false);
	}

	public CobolVar moveToDepOnGroupItem(CobolVar dest){
		dest.set(getMemory(), getOffset(), getLen(), dest.getMaxLength(), true);
		return this;
	}

	public boolean set(byte[] src,
			int srcStart, 
			int srcLen,
			boolean filling)
	{
		return set(src, srcStart, srcLen, getLen(), filling);
	}

	protected boolean set(byte[] src,
			int srcStart, 
			int srcLen,
			int destLen,
			boolean filling)
	{
		byte[] mem = getMemory();
		int offs = getOffset();

		int end = offs + destLen;
		int diff = destLen - srcLen;
		if (isFinal)
			return false;
		if (diff <= 0){
			if (isJustified)
				myArraycopy(src, srcStart - diff, mem, offs, destLen);
			else
				myArraycopy(src, srcStart, mem, offs, destLen);
		}
		else if (isJustified)
		{
			myArraycopy(src, srcStart, mem, offs + diff, srcLen);
			if (filling)
				myFill(mem, offs, end - srcLen, fill);
		}
		else
		{
			myArraycopy(src, srcStart, mem, offs, srcLen);
			if (filling)
				myFill(mem, offs + srcLen, end, fill);
		}
		return false;
	}

	public abstract boolean set(String value);

	public boolean set(CobolNum value){
		return set(value.toString());
	}

	public boolean moveConv(CobolVar dest){
		moveTo(dest);
		return false;
	}

	public boolean moveConv(NumericVar dest){
		moveTo(dest);
		return false;
	}

	public abstract boolean set(Object value);

	public abstract boolean set(boolean value);

	public abstract boolean set(byte value);

	public abstract boolean set(char value);

	public abstract boolean set(short value);

	public abstract boolean set(int value);

	public abstract boolean set(long value);

	public abstract boolean set(float value);

	public abstract boolean set(double value);

	public abstract boolean toboolean();

	public abstract byte tobyte();

	public abstract char tochar();

	public abstract short toshort();

	public abstract int toint();

	public abstract long tolong();

	public abstract float tofloat();

	public abstract double todouble();

	abstract void updateMemory(byte[] mem);

	public CobolVar eval()
	{
		return this;
	}

	public ICobolVar ieval()
	{
		return this;
	}

	public boolean set( char[] c,
			boolean filling){
		return set(new String(c),
				filling);
	}

	public boolean set(String value, boolean filling){
		try{
			byte[] src = value.getBytes(encoding);
			return set(src, 0, src.length, filling);
		} catch (UnsupportedEncodingException ex){
			throw new VelteraRuntimeException(ex);
		}
	}

	public void dynSet(CobolVar src){
		if ((dynamicVars != null) && (src.dynamicVars != null)) 
		{
			Enumeration ed = dynamicVars.elements();
			Enumeration es = src.dynamicVars.elements();
			while ( ed.hasMoreElements()
					&& es.hasMoreElements() )
			{
				((CobolVar) ed.nextElement()).dynGroupSet((CobolVar) es.nextElement());
			}
		}
	}

	public void dynGroupSet(CobolVar src)
	{
		if ((dyMem == null) || (src.dyMem == null) || 
				(dyMem.length != src.dyMem.length))
			return;
		src.dyMem.moveTo(dyMem);
		updateCapacity(dimensions, dimensions.length - 1);
	}

	public int compareTo(CobolVar val)
	{
		return compareTo(val.getMemory(),
				val.getOffset(),
				val.getLen());
	}

	final int compareTo(byte[] val_mem, 
			int c2, 
			int val_len)
	{
		int len = getLen();
		int c1 = getOffset();
		return compareTo(getMemory(), c1, len, val_mem, c2, val_len);
	}

	public int compareTo(PicN val){
		return -val.compareTo(this);
	}

	public abstract int compareTo(NumericVar num);

	public int compareTo(CobolNum cfrt){
		try{
			String s = toString();
			if (isDecPointComma)
				s = s.replace(',', '.');
			BigCobolDec bd = new BigCobolDec(s);
			return bd.compareTo(cfrt.bigCobDecValue());
		}catch(NumberFormatException e){
			return toString().compareTo(cfrt.toString());
		}
	}

	public int compareTo(LiteralAll cfrt){
		return -cfrt.compareTo(this);
	}

	public int compareTo(NumericLiteralAll cfrt){
		return -cfrt.compareTo(this);
	}

	public int compareTo(CobolVar val,
			int[] collSeq)
	{
		return compareTo(val.getMemory(),
				val.getOffset(),
				val.getLen(),
				collSeq);
	}

	final int compareTo(byte[] val_mem, 
			int c2, 
			int val_len, 
			int[] collSeq)
	{
		int len = getLen();
		int minLen = ((len < val_len) ? len : val_len);
		int c1 = getOffset();
		byte[] mem = getMemory();
		int i = 0;
		while (i < minLen){
			int d;
			if ((d = collSeq[mem[c1]&0xFF] - 
				collSeq[val_mem[c2]&0xFF]) != 0)
				return d;
			i++; c1++;c2++;
		}
		int f = collSeq[fill];
		if (len < val_len)
		{
			int d;
			while (i < val_len){
				if ((d = f - collSeq[val_mem[c2]&0xFF]) != 0)
					return d;
				i++; c2++;
			}
		}
		else
		{
			int d;
			while (i < len){
				if ((d = collSeq[mem[c1]&0xFF] - f) != 0)
					return d;
				i++;c1++;
			}
		}
		return 0;
	}

	public int compareTo(PicN val, int[] collSeq){
		return -val.compareTo(this, collSeq);
	}

	public abstract int compareTo(NumericVar num, int[] collSeq);

	public int compareTo(LiteralAll cfrt, int[] collSeq){
		return -cfrt.compareTo(this, collSeq);
	}

	public int compareTo(NumericLiteralAll cfrt, int[] collSeq){
		return -cfrt.compareTo(this, collSeq);
	}

	public PicN subN(int start){
		return null;
	}

	public PicN subN(int start,
			int subLen)
	{
		return null;
	}

	public int length() {
		return getLen();
	}

	public ICobolVar intISub(int start){
		return sub(start);
	}

	public ICobolVar intISub(int start,
			int subLen)
	{
		return sub(start,subLen);
	}

	public int compare(ICobolVar value)
	{
		return internalCompare(value);
	}

	abstract int internalCompare(ICobolVar value);

	VelteraRuntimeException indexOutOfBounds(int[] idx) {
		return new VelteraRuntimeException(1, 
				indexText(idx));
	}

	/**
	 * The item and its subscripts as an index-out-of-bounds message names them:
	 * name(i j) [dimensions].
	 */
	String indexText(int[] idx) {
		String msg = name + "(";
		if ((idx != null) && (idx.length > 0)) {
			msg += idx[0];
			for (int i = 1; i < idx.length; i++) {
				msg += " ";
				msg += idx[i];
			}
		}
		msg += ")";
		if ((dimensions != null) && (dimensions.length > 0)) {
			msg += " [" + dimensions[0];
			for (int i = 1; i < dimensions.length; i++) {
				msg += " ";
				msg += dimensions[i];
			}
			msg += "]";
		}
		return msg;
	}
	VelteraRuntimeException indexOutOfBounds(int idx) {
		return indexOutOfBounds(new int[] {idx});
	}

	public PicX sub(int start){
		return sub(start, getLen() - start + 1);
	}

	public PicX sub(int start,
			int subLen)
	{
		int len = getLen();
		int offs = getOffset();
		int end = offs + len;
		if (substringCheck == 1 && ((start < 1) || (subLen < 1) || (start + subLen - 1 > len))) {
			throw new VelteraRuntimeException(1, 
				name + "(" + start + ":" + subLen + ") [" + len + "]");
		}
		if (start < 1)
			start = 1;
		int maxLen = len - (start - 1);
		PicX Return;
		if ((offs + start <= end) && ((subLen > 0) || substr0lenAll))
		{
			if (subLen > 0 && subLen <= maxLen)
				Return = new PicX(memory, offs + start - 1, subLen, isDecPointComma);
			else // subLen not given or beyond the end
				Return = new PicX(memory, offs + start - 1, maxLen, isDecPointComma);
			if (memory.isDynamic())
				Return.memory = new MemMan(getMemory());
		}
		else
			Return = new PicX("");
		return Return;
	}

	public ICobolVar intIAt(int idx){
		return intAt(idx);
	}

	public CobolVar intAt(int idx){
		if (inDynamicTable)
			return intDyAt(new int[] {idx});
		int ix = idx - 1;
		if ( dimensions != null 
				&& dimensions.length == 1)
		{
			if ( dependingOn != null )
			{	
				dimensions[0] = dependingOn.toint();
			}
			if (arrayCheck == 1 && 
					((idx < 1) || (idx > dimensions[0])))
				throw indexOutOfBounds(idx);
			CobolVar Return;
			try {
				if ((Return = cacheArray.get(ix)) != null)
					return Return;
				cacheArray.put(Return = (CobolVar) clone(), ix);
				Return.curIdxs = new int[] {idx};
				Return.memory = new MemManAt(this);
				Return.curOffset = offset;
				Return.curOffset +=  ix * dimensionsSize[0];
				Return.dependingOn = null;
				Return.containedDepending = null;
				Return.updateEnd();
			}
			catch (CloneNotSupportedException e) 
			{
				Return = null;
			}
			catch (ArrayIndexOutOfBoundsException e){
				throw indexOutOfBounds(idx);
			}
			catch (IndexOutOfBoundsException e){
				throw indexOutOfBounds(idx);
			}
			return Return;
		}
		else
			throw indexOutOfBounds(idx);
	}

	public ICobolVar intIAt(int[] idxs){
		return intAt(idxs);
	}

	public CobolVar intAt(int idxs[]){
		if (inDynamicTable)
			return intDyAt(idxs);
		if ( dimensions != null 
				&& dimensions.length == idxs.length)
		{
			int i;
			int glob, ix = 0;
			if ( dependingOn != null )
			{	
				dimensions[0] = dependingOn.toint();
			}
			for (i = idxs.length - 1, glob = 1; i >= 0; i--) {
				if(arrayCheck == 1 && 
						((idxs[i] < 1) || (idxs[i] > dimensions[i])))
					throw indexOutOfBounds(idxs);
				ix += (idxs[i] - 1) * glob;
				glob *= dimensions[i];
			}
			CobolVar Return;
			try {
				if ((Return = cacheArray.get(ix)) != null)
					return Return;
				cacheArray.put(Return = (CobolVar) clone(), ix);
				Return.curIdxs = idxs;
				Return.memory = new MemManAt(this);
				Return.curOffset = offset;
				for(i = 0; i < dimensions.length; i++)
					Return.curOffset += (idxs[i] - 1) * dimensionsSize[i];
				Return.dependingOn = null;
				Return.containedDepending = null;
				Return.updateEnd();
			}
			catch (CloneNotSupportedException e) 
			{
				Return = null;
			}
			catch (ArrayIndexOutOfBoundsException e){
				throw indexOutOfBounds(idxs);
			}catch (IndexOutOfBoundsException e){
				throw indexOutOfBounds(idxs);
			}
			return Return;
		}
		else
			throw indexOutOfBounds(idxs);
	}

	protected CobolVar intAtNC(int idx){
		if (inDynamicTable)
			return intDyAt(new int[] {idx});
		if ( dimensions != null 
				&& dimensions.length == 1)
		{
			if ( dependingOn != null )
			{	
				dimensions[0] = dependingOn.toint();
			}
			if(arrayCheck == 1 && 
					((idx < 1) || (idx > dimensions[0])))
				throw indexOutOfBounds(idx);
			containedDepending = null;
			return atNoClone(idx);
		}
		else
			throw indexOutOfBounds(idx);
	}

	protected CobolVar intAtNC(int idxs[]){
		if (inDynamicTable)
			return intDyAt(idxs);
		if ( dimensions != null 
				&& dimensions.length == idxs.length)
		{
			if ( dependingOn != null )
			{	
				dimensions[0] = dependingOn.toint();
			}
			if(arrayCheck == 1) {
				for(int i = dimensions.length-1; i >= 0; i--){
					if((idxs[i] < 1) || (idxs[i] > dimensions[i]))
						throw indexOutOfBounds(idxs);
				}
			}
			containedDepending = null;
			return atNoClone(idxs);
		}
		else
			throw indexOutOfBounds(idxs);
	}

	public ICobolVar intIAtNoClone(int[] idxs){
		return atNoClone(idxs);
	}

	public CobolVar atNoClone(int[] idxs){
		int newOffset = offset;
		for(int i = 0; i < dimensions.length; i++){
			newOffset += (idxs[i] - 1) * dimensionsSize[i];
		}
		if (newOffset != curOffset)
			getMemory(); // access memory before moving the offset
		curIdxs = idxs;
		curOffset = newOffset;
		updateEnd();
		return this;
	}

	public CobolVar atNoClone(int idx)
	{
		int newOffset = offset;
		newOffset += (idx - 1) * dimensionsSize[0];
		if (newOffset != curOffset)
			getMemory(); // access memory before moving the offset
		curOffset = newOffset;
		updateEnd();
		return this;
	}

	public final void atDefaultInitialize(int[] idxs){
		containedDepending = null;
		atNoClone(idxs).defaultInitialize();
	}

	public final void atDefaultInitialize(int idx){
		containedDepending = null;
		atNoClone(idx).defaultInitialize();
	}

	public boolean isFinal(){
		return isFinal;
	}

	public CobolVar setLitValue(String value){
		set(value);
		return this;
	}

	public CobolVar setLitValue(long val,
			int nDec)
	{
		String digits = "" + Math.abs(val);
		String dPoint = isDecPointComma ? "," : ".";
		if (nDec > 0) 
		{
			int strLen = digits.length();
			if (nDec < strLen)
				digits = digits.substring(0, strLen - nDec) + dPoint + 
				digits.substring(strLen - nDec, strLen);
			else
			{
				StringBuffer zeros = new StringBuffer("0");
				zeros.append(dPoint);
				while (nDec > strLen)
				{
					zeros.append("0");
					nDec--;
				}
				digits = zeros.toString() + digits;
			}
		}
		set(val < 0 ? "-" + digits : digits);
		return this;
	}

	public ICobolVar moveTo(ICobolVar dest){
		if(((CobolVar)dest).children != null){
			return moveTo((PicX)dest);
		}else{
			return moveTo((CobolVar)dest);
		}
	}

	public ICobolVar moveTo(INumericVar dest){
		return moveTo((NumericVar)dest);
	}

	public ICobolVar moveTo(IPicNumEdit dest){
		return moveTo((PicNumEdit)dest);
	}

	public abstract CobolVar moveTo(PicNumEdit dest);

	public abstract CobolVar moveTo(PicN dest);

	public CobolVar moveTo(NumericVar dest){
		throw new UnsupportedOperationException();
	}

	public CobolVar moveTo(PicX dest){
		throw new UnsupportedOperationException();
	}

	public CobolVar moveTo(CobolVar dest){
		if(dest.isFinal)
			return dest;
		if(getLen() < dest.getLen()){
			myArraycopy(getMemory(), getOffset(), 
					dest.getMemory(), dest.getOffset(),
					getLen());
			myFill(dest.getMemory(), 
					dest.getOffset() + getLen(), 
					dest.getEnd(), 
					fill);
		}else{
			myArraycopy(getMemory(), getOffset(), 
					dest.getMemory(), dest.getOffset(),
					dest.getLen());
		}
		return this;
	}

	/**
	 * Move a source to a target table giving idxs array
	 */
	public void moveToTable(CobolVar cv, int[] idxs, int[] nDim, int dim)
	{
		if(nDim == null){
			cv.internalSet(this);
		}else{
			for(int i = 1; i <= nDim[dim]; i++){
				idxs[dim] = i;
				if(dim == (nDim.length-1)){
					cv.atNoClone(idxs).internalSet(this);
				}else{
					moveToTable(cv, idxs, nDim, dim + 1);
				}
			}
		}
	}

	/**
	 * Table move to a PicN target
	 */
	public void moveToTable(PicN cv, int[] idxs, int[] nDim, int dim)
	{
		if(nDim == null){
			moveTo(cv);
		}else{
			for(int i = 1; i <= nDim[dim]; i++){
				idxs[dim] = i;
				if(dim == (nDim.length-1)){
					moveTo((PicN)cv.atNoClone(idxs));
				}else{
					moveToTable(cv,idxs,nDim,dim + 1);
				}
			}
		}
	}

	public void setValue(CobolVar cv){
		internalSet(cv);
	}

	public void setValue(ICobolVar cv){
		internalSet((CobolVar)cv);
	}

	abstract void  internalSet(CobolVar src);

	public abstract void defaultInitialize();

	public CobolVar moveTo(byte[] dst, int offs, int len){
		if(offs < 0)
			offs = 0;
		if(offs + len > dst.length)
			len = dst.length - offs;
		if(len > 0)
			myArraycopy(getMemory(), getOffset(), dst, offs, len);
		return this;
	}

	public void setSpace(){
		int len = getLen();
		if(len < 8){
			sps(getMemory(), curOffset, len);
		}else{
			spl(getMemory(), curOffset, len);
		}
	}

	public void setAllZero(){
		byte[] mem = getMemory();
		myFill(mem, curOffset, getEnd(), (byte)'0');
	}

	public void setZero(){
		byte[] mem = getMemory();
		mem[curOffset] = '0';
		myFill(mem, curOffset+1, getEnd(), fill);
	}

	public void setLowValues(){
		byte[] mem = getMemory();
		myFill(mem, curOffset, getEnd(), (byte)0x00);
	}

	public void setHighValues(){
		byte[] mem = getMemory();
		myFill(mem, curOffset, getEnd(), (byte)0xFF);
	}

	public final int getOffset(){
		return curOffset;
	}

	public int getOffset(int idx)
	{
		if (inDynamicTable)
			return intDyAt(new int[] {idx}).getOffset();
		int Return = offset;
		if ( dependingOn != null )
		{	
			dimensions[0] = dependingOn.toint();
		}
		if(arrayCheck == 1 && 
				((idx < 1) || (idx > dimensions[0])))
			throw indexOutOfBounds(idx);
		Return += (idx - 1) * dimensionsSize[0];
		return Return;
	}

	public int getOffset(int[] idxs){
		if (inDynamicTable)
			return intDyAt(idxs).getOffset();
		int Return = offset;
		if ( dependingOn != null )
		{	
			dimensions[0] = 
				dependingOn.toint();
		}
		for (int i = 0; i < dimensions.length; i++) {
			if (arrayCheck == 1 && 
					((idxs[i] < 1) || (idxs[i] > dimensions[i])))
				throw indexOutOfBounds(idxs);
			Return += (idxs[i] - 1) * dimensionsSize[i];
		}
		return Return;
	}

	public int getLength()
	{
		if(getMemory() == null)
			return 0;
		return getLen();
	}

	public int getMemoryLength()
	{
		byte[] mem;
		if((mem = getMemory()) == null)
			return 0;
		return mem.length;
	}

	public String getName(){
		return name;
	}

	public CobolVar getParent(){
		return parent;
	}

	public ICobolVar getIParent(){
		return parent;
	}

	public Enumeration getChildren(){
		if(children != null)
			return children.elements();
		return new VoidEnumeration();
	}

	public Enumeration getRedefines(){
		if(redefines != null)
			return redefines.elements();
		return new VoidEnumeration();
	}

	public boolean isInteger(){
		return false;
	}

	public boolean isPositive(){
		return false;
	}

	public boolean isNegative(){
		return false;
	}

	public boolean isNumeric(){
		return false;
	}

	public boolean isAlphabetic(){
		return false;
	}

	public boolean isAlphabeticUpper(){
		return false;
	}

	public boolean isAlphabeticLower(){
		return false;
	}

	public boolean isDecimalPointComma() {
		return isDecPointComma;
	}

	public boolean isLowValue() {
		byte[] mem = getMemory();
		int offs = getOffset();
		int end = getEnd();
		for(int i = offs; i < end; i++) {
			if(mem[i] != 0x0) return false;
		}
		return true;
	}

	public boolean isHighValue() {
		byte[] mem = getMemory();
		int offs = getOffset();
		int end = getEnd();
		for(int i = offs; i < end; i++) {
			if(mem[i] != (byte)0xFF) return false;
		}
		return true;
	}

	protected abstract void initialize(int[] categories,
			CobolVar[] src);

	public void dynInitialize(int[] idxs)
	{
		dyMem.initialize(idxs);
		if ((children != null) && (children.size() > 0))
		{
			Enumeration e = children.elements();
			while (e.hasMoreElements())
			{
				CobolVar child = (CobolVar) e.nextElement();
				if (child.dyMem != null)
				{
					child.dynInitialize(idxs);
				}
			} 
		}
	}

	public void initialize(int categories[], 
			ICobolVar[] src, 
			boolean withFiller){
		initialize(categories, (CobolVar[])src, withFiller);
	}

	public void initialize(int categories[], 
			CobolVar[] src, 
			boolean withFiller)
	{
		if (dyMem != null)
		{
			dynInitialize(curIdxs);
			return;
		}
		int i;
		int childrenLen;
		if ((children != null) &&
				((childrenLen = children.size()) != 0))
		{    	    
			for(i = 0; i < childrenLen; i++)
			{
				CobolVar child = (CobolVar) children.elementAt(i);
				if (withFiller 
						|| (((child.children != null) && 
								(child.children.size() > 0)) ||
								(child.getName() != FILLER)))
				{
					if (curIdxs == null)
					{
						if (child.dyMem != null)
							child.dynInitialize(null);
						else if (child.dimensions != null) {
							int[] newIdxs = new int[1];
							int maxDim = (child.dependingOn != null) ? child.maxDimension : child.dimensions[0];
							for (newIdxs[0] = 1; newIdxs[0] <= maxDim; newIdxs[0]++)	
								child.atNoClone(newIdxs).initialize
								(categories,
										src,
										withFiller);
						}	
						else	
							child.initialize
							(categories,
									src,
									withFiller);
					}
					else {
						int parDimSize = curIdxs.length; 
						if ((child.dimensions != null) && (child.dimensions.length > parDimSize)) {
							int[] newIdxs = new int[parDimSize + 1];
							myArraycopy(curIdxs, 0, newIdxs, 0, parDimSize);
							for (newIdxs[parDimSize] = 1; 
								newIdxs[parDimSize] <= child.dimensions[parDimSize]; 
								newIdxs[parDimSize]++) 
								child.atNoClone(newIdxs).initialize
									(categories,
											src,
											withFiller);
						}	
						else
							child.atNoClone(curIdxs).initialize
								(categories,
	 								src,
	 								withFiller);
					}
				}                          
			}
		}
		else
		{
			initialize(categories, src);  	    
		}    
	}

	public int examine(CobolVar target, int type) {
		//get target
		String s = target.basicToString();

		boolean emptyTarget = (s.length() == 0);
		char tChar = emptyTarget ? '\u0000' : s.charAt(0);

		//get source 
		char[] source = basicToString().toCharArray();

		//scan
		int Return = 0;

		switch (type) {
		case EXAM_ALL : {
			if (!emptyTarget) {
				for (int i = 0 ; i < source.length; i++) {
					if (source[i] == tChar) {
						Return++;
					}
				}
			}
			break;
		}
		case EXAM_LEADING : {
			if (!emptyTarget) {
				int i = 0;
				while (i < source.length && source[i] == tChar) {
					Return++;
					i++;
				}
			}
			break;
		}
		case EXAM_UNTIL_FIRST : {
			if (emptyTarget) {
				Return = source.length;
			} else {
				int i = 0;
				while ((i < source.length) && (source[i] != tChar)) {
					Return++;
					i++;
				}	
			}	
			break;
		}
		case EXAM_FIRST :
			break;
		}
		return Return;
	}

	public int examine(CobolVar target, CobolVar replace, int type, boolean tallying) {
		//get target
		String s = target.basicToString();

		boolean emptyTarget = (s.length() == 0);
		char tChar = emptyTarget ? '\u0000' : s.charAt(0);

		//get replace == an expected string
		s = replace.basicToString();
		char rChar = s.length() > 0 ? s.charAt(0) : '\u0000';

		//get source 
		char[] source = basicToString().toCharArray();

		//scan
		int Return = 0;

		switch (type) {
		case EXAM_ALL : {
			if (!emptyTarget) {
				for (int i = 0 ; i < source.length; i++) {
					if (source[i] == tChar) {
						source[i] = rChar;
						if (tallying) {
							Return++;
						}
					}
				}
			}
			break;
		}
		case EXAM_LEADING : {
			if (!emptyTarget) {
				int i = 0;
				while (i < source.length && source[i] == tChar) {
					source[i] = rChar;
					if (tallying) {
						Return++;
					}
					i++;
				}
			}
			break;
		}
		case EXAM_FIRST : {
			if (!emptyTarget) {
				for (int i = 0 ; i < source.length; i++) {
					if (source[i] == tChar) {
						source[i] = rChar;
						break;
					}
				}
			}
			break;
		}
		case EXAM_UNTIL_FIRST : {
			if (emptyTarget) {
				for (int i = 0; i < source.length; i++) {
					source[i] = rChar;
				}
				if (tallying) {
					Return = source.length;
				}
			} else {
				int i = 0;
				while ((i < source.length) && (source[i] != tChar)) {
					source[i] = rChar;
					if (tallying) {
						Return++;
					}
					i++;
				}	
			}	
			break;
		}
		}

		set(new String(source));
		return Return;
	}

	public int examineByte(CobolVar target, int type) 
	{
		//get target
		boolean emptyTarget = (target.getLen() == 0);
		byte tByte = emptyTarget ? 0 : target.getMemory()[target.getOffset()];

		//get source 
		byte[] source = getMemory();
		int offs = getOffset();
		int en = getEnd();
		//scan
		int Return = 0;

		switch(type) {
		case EXAM_ALL :
			if (!emptyTarget) {
				for (int i = offs ; i < en ; i++) {
					if (source[i] == tByte) {
						Return++;
					}
				}
			}
			break;
		case EXAM_LEADING :
			if (!emptyTarget) {
				for (int i = offs ; i < en ; i++) {
					if (source[i] == tByte) {
						Return++;
					} else {
						break;
					}
				}
			}
			break;
		case EXAM_FIRST :   
			break;
		case EXAM_UNTIL_FIRST :
			if (emptyTarget) {
				Return = en - offs;
			} else {
				int i = offs;
				while ((i < en) && (source[i] != tByte)) {
					Return++;
					i++;
				}	
			}	
			break;
		}	
		return Return;
	}

	public int examineByte(CobolVar target, CobolVar replace, int type, boolean tallying) 
	{
		//get target
		boolean emptyTarget = (target.getLen() == 0);
		byte tByte = emptyTarget ? 0 : target.getMemory()[target.getOffset()];

		// get replace == an expected string
		byte rByte = (replace.getLen() > 0) ? replace.getMemory()[replace.getOffset()] : 0;

		//get source 
		byte[] source = getMemory();
		int offs = getOffset();
		int en = getEnd();

		//scan
		int Return = 0;

		switch(type) {
		case EXAM_ALL :
			if (!emptyTarget) {
				for (int i = offs ; i < en ; i++) {
					if (source[i] == tByte) {
						source[i] = rByte;
						if (tallying) {
							Return++;
						}
					}
				}
			}
			break;
			
		case EXAM_LEADING :
			if (!emptyTarget) {
				for (int i = offs ; i < en ; i++) {
					if (source[i] == tByte) {
						source[i] = rByte;
						if (tallying) {
							Return++;
						}
					} else {
						break;
					}
				}
			}
			break;
			
		case EXAM_FIRST :
			if (!emptyTarget) {
				for (int i = offs ; i < en ; i++) {
					if (source[i] == tByte) {
						source[i] = rByte;
						break;
					}
				}
			}
			break;
			
		case EXAM_UNTIL_FIRST :
			if (emptyTarget) {
				for (int i = offs; i < en; i++) {
					source[i] = rByte;
				}
				if (tallying) {
					Return = en - offs;
				}
			} else {
				int i = offs;
				while ((i < en) && (source[i] != tByte)) {
					source[i] = rByte;
					if (tallying) {
						Return++;
					}
					i++;
				}	
			}
			break;
		}
		return Return;
	}

	public void inspect(NumericVar counter, 
			int[] type, 
			CobolVar[] comp_val, 
			CobolVar[] bef_delim, 
			CobolVar[] aft_delim) {
		NumericVar[] counters = new NumericVar[comp_val.length];
		for (int i = 0; i < comp_val.length; i++) {
			counters[i] = counter;
		}
		inspect(counters, type, comp_val, bef_delim, aft_delim, null);
	}
	public void inspect(NumericVar counter, 
			int[] type, 
			CobolVar[] comp_val, 
			CobolVar[] bef_delim, 
			CobolVar[] aft_delim, 
			boolean[] isTrailingDelim) {
		NumericVar[] counters = new NumericVar[comp_val.length];
		for (int i = 0; i < comp_val.length; i++) {
			counters[i] = counter;
		}
		inspect(counters, type, comp_val, bef_delim, aft_delim, isTrailingDelim);
	}

	public void inspect(NumericVar[] counters, 
			int[] type, 
			CobolVar[] comp_val, 
			CobolVar[] bef_delim, 
			CobolVar[] aft_delim, 
			boolean[] isTrailingDelim){
		String src = basicToString();
		char[] source = src.toCharArray();

		//calc counts
		int tmp; 
		boolean match;
		int idx;
		int i;
		int[] counts = new int[counters.length];
		int[] lead = new int[comp_val.length];
		String[] cv = new String[comp_val.length];
		int[] befIdxs = new int[bef_delim.length];
		int[] aftIdxs = new int[aft_delim.length];
		boolean trail;
		for (i = 0; i < comp_val.length; i++) {
			trail = isTrailingDelim != null && isTrailingDelim[i];
			lead[i] = 0;
			cv[i] = comp_val[i] != null ? comp_val[i].basicToString() : null;
			befIdxs[i] = beforeIndex(src, bef_delim[i] != null ? bef_delim[i].basicToString() : null, trail);
			aftIdxs[i] = afterIndex(src, aft_delim[i] != null ? aft_delim[i].basicToString() : null, trail);
		}
		for (idx = 0; idx < source.length; idx++) {
			match = false;
			for (int j = 0; j < comp_val.length && !match; j++) {
				match = idx < befIdxs[j] && idx > aftIdxs[j];
				if (match && type[j] != INSP_CHARACTERS) {
					tmp = idx;
					for (i = 0; i < cv[j].length() && match; i++, tmp++) {
						match = match && tmp < source.length 
							&& source[tmp] ==  cv[j].charAt(i);
						if (type[j] == INSP_LEADING) {
						// to assure that just leading char are counted we are checking 
						//that leading distance ahead of leading delimiter is the number 
						//of leading char till now in other words tha leading char are 
						//adjacent themself. 
							match = match && tmp == aftIdxs[j] + 1 + lead[j]++;
						}
					}
					if (match) {
						idx = tmp - 1;
					}
				}
				if (match) {
					counts[j]++;
				}
			}
		}
		//update
		updateInspectCounters(counters, counts);
	}

	private static void updateInspectCounters(NumericVar[] counters, int[] counts) {
		if (counters.length > 0) {
			NumericVar counterVar = counters[0];
			int counter = counts[0];
			for (int i = 1; i < counters.length; i++) {
				if (counters[i] == counterVar) {
					counter += counts[i];
				} else {
					counterVar.set(counter + counterVar.toint());
					counterVar = counters[i];
					counter = counts[i];
				}
			}
			counterVar.set(counter + counterVar.toint());
		}
	}

	public void inspectByte(NumericVar counter, 
			int[] type, 
			CobolVar[] comp_val, 
			CobolVar[] bef_delim, 
			CobolVar[] aft_delim, 
			boolean[] isTrailingDelim){
		NumericVar[] counters = new NumericVar[comp_val.length];
		for (int i = 0; i < comp_val.length; i++) {
			counters[i] = counter;
		}
		inspectByte(counters, type, comp_val, bef_delim, aft_delim, isTrailingDelim);
	}
	
	public void inspectByte(NumericVar[] counters, 
			int[] type, 
			CobolVar[] comp_val, 
			CobolVar[] bef_delim, 
			CobolVar[] aft_delim, 
			boolean[] isTrailingDelim){

		ByteBuffer mem = new ByteBuffer(getMemory(), getOffset(), getEnd());
		
		//calc counts
		int tmp; 
		boolean match;
		int idx;
		int i;
		int[] counts = new int[counters.length];
		int[] lead = new int[comp_val.length];
		ByteBuffer[] cv = new ByteBuffer[comp_val.length];
		int[] befIdxs = new int[bef_delim.length];
		int[] aftIdxs = new int[aft_delim.length];
		boolean trail;
		for (i = 0; i < comp_val.length; i++) {
			trail = isTrailingDelim != null && isTrailingDelim[i];
			lead[i] = 0;
			cv[i] = comp_val[i] != null ? 
					 new ByteBuffer(comp_val[i].getMemory(), comp_val[i].getOffset(), comp_val[i].getEnd()) : null;
			if (bef_delim[i] != null) {
				befIdxs[i] = beforeIndex(mem, 
									new ByteBuffer(bef_delim[i].getMemory(), bef_delim[i].getOffset(), bef_delim[i].getEnd()), 
									trail);
			} else {
				befIdxs[i] = mem.end;
			}
			if (aft_delim[i] != null) {
				aftIdxs[i] = afterIndex(mem, 
									new ByteBuffer(aft_delim[i].getMemory(), aft_delim[i].getOffset(), aft_delim[i].getEnd()), 
									trail);
			} else {
				aftIdxs[i] = mem.offs-1;
			}
		}
		for (idx = mem.offs; idx < mem.end; idx++) {
			match = false;
			for (int j = 0; j < comp_val.length && !match; j++) {
				match = idx < befIdxs[j] && idx > aftIdxs[j];
				if (match && type[j] != INSP_CHARACTERS) {
					tmp = idx;
					for (i = cv[j].offs; i < cv[j].end && match; i++, tmp++) {
						match = match && tmp < mem.end
							&& mem.buf[tmp] == cv[j].buf[i];
						if (type[j] == INSP_LEADING) {
						// to assure that just leading char are counted we are checking 
						//that leading distance ahead of leading delimiter is the number 
						//of leading char till now in other words tha leading char are 
						//adjacent themself. 
							match = match && tmp == aftIdxs[j] + 1 + lead[j]++;
						}
					}
					if (match) {
						idx = tmp - 1;
					}
				}
				if (match) {
					counts[j]++;
				}
			}
		}
		//update
		updateInspectCounters(counters, counts);
	}

	public final void inspectByteOpt(NumericVar counter, 
			int type, 
			CobolVar comp_val){
		byte[] srcMem = getMemory();
		int srcOffs = getOffset();
		int srcEnd = getEnd();
		int count = 0;
		int cvOffs;
		int cvEnd;
		byte[] cvMem;
		int lead = 0;
		if (comp_val != null) {
			cvMem = comp_val.getMemory();
			cvOffs = comp_val.getOffset();
			cvEnd = comp_val.getEnd();
		} else {
			cvMem = null; cvOffs = 0; cvEnd = 0;
		}
		if (type == INSP_CHARACTERS) {
			count += srcEnd - srcOffs;
		} else {
			int idx = srcOffs;
			boolean match;
			while (idx < srcEnd) {
				match = true;
				int tmp = idx;
				for (int i = cvOffs; 
					i < cvEnd && match; 
					i++, tmp++) {
					match &= tmp < srcEnd  
						&& srcMem[tmp] == cvMem[i]
						&& (type != INSP_LEADING || tmp == srcOffs + lead++);
						// to assure that just leading char are counted we are checking 
						//that leading distance ahead of leading delimiter is the number 
						//of leading char till now in other words that leading char are 
						//adjacent themself. 
				}
				if (match) {
					idx = tmp - 1;
					count++;
				}
				idx++;
			}
		}
		counter.set(count + counter.toint());

	}

	public void inspect(NumericVar counter, 
			CobolVar comp_value){
		String s = comp_value.basicToString();
		if (s.length() != 1) {
			throw new VelteraRuntimeException(10, s);
		}
		char cv = s.charAt(0);	
		int count = counter.toint();
		char[] src = basicToString().toCharArray();
		int idx = src.length -1;
		while (  idx >= 0 && src[idx--] == cv) {
			count++;
		}
		counter.set(count);
	}

	public void inspectByte(NumericVar counter, 
			CobolVar comp_value){
		ByteBuffer mem = new ByteBuffer(getMemory(), getOffset(), getEnd()); 
		if (comp_value.getLen() != 1) {
			throw new VelteraRuntimeException(10, 
					comp_value.toString());
		}
		byte cv = comp_value.getMemory()[comp_value.getOffset()];
		int count = counter.toint();
		int idx = mem.end - 1;
		while (  idx >= mem.offs && mem.buf[idx--] == cv) {
			count++;
		}
		counter.set(count);
	}

	public void inspect(int[] type,
			CobolVar[] targ, 
			CobolVar[] repl,
			CobolVar[] bef_delim,
			CobolVar[] aft_delim)
	{
		inspect(type, targ, repl, bef_delim, aft_delim, null);
	}
	public void inspect(int[] type,
			CobolVar[] targ, 
			CobolVar[] repl,
			CobolVar[] bef_delim,
			CobolVar[] aft_delim,
			boolean[] isTrailingDelim)
	{
		String src = basicToString();
		char[] source = src.toCharArray();
		
		String[] t = new String[targ.length];
		String[] r = new String[repl.length];
		int[] befIdxs = new int[bef_delim.length];
		int[] aftIdxs = new int[aft_delim.length];
		boolean trail;
		for (int i = 0; i < targ.length; i++) {
			trail = isTrailingDelim != null && isTrailingDelim[i];
			t[i] = targ[i] != null ? targ[i].basicToString() : null;
			r[i] = repl[i] != null ? repl[i].basicToString() : null;
			befIdxs[i] = beforeIndex(src, bef_delim[i] != null ? bef_delim[i].basicToString() : null, trail);
			aftIdxs[i] = afterIndex(src, aft_delim[i] != null ? aft_delim[i].basicToString() : null, trail);
		}
		inspect(source, type, t, r, befIdxs, aftIdxs, isTrailingDelim);
	}
	
	public void inspectByte(int[] type,
			CobolVar[] targ, 
			CobolVar[] repl,
			CobolVar[] bef_delim,
			CobolVar[] aft_delim,
			boolean[] isTrailingDelim)
	{
		ByteBuffer mem = new ByteBuffer(getMemory(), getOffset(), getEnd());
		
		ByteBuffer[] t = new ByteBuffer[targ.length];
		ByteBuffer[] r = new ByteBuffer[repl.length];
		int[] befIdxs = new int[bef_delim.length];
		int[] aftIdxs = new int[aft_delim.length];
		boolean trail;
		for (int i = 0; i < targ.length; i++) {
			trail = isTrailingDelim != null && isTrailingDelim[i];
			t[i] = targ[i] != null ? 
					new ByteBuffer(targ[i].getMemory(), targ[i].getOffset(), targ[i].getEnd()) : null;
			r[i] = repl[i] != null ? 
					new ByteBuffer(repl[i].getMemory(), repl[i].getOffset(), repl[i].getEnd()) : null;
			if (bef_delim[i] != null) {
				befIdxs[i] = beforeIndex(mem, 
										new ByteBuffer(bef_delim[i].getMemory(), bef_delim[i].getOffset(), bef_delim[i].getEnd()), 
										trail);
			} else {
				befIdxs[i] =  mem.end; 
			}
			if (aft_delim[i] != null) {
				aftIdxs[i] = afterIndex(mem, 
										new ByteBuffer(aft_delim[i].getMemory(), aft_delim[i].getOffset(), aft_delim[i].getEnd()), 
										trail);
			} else {
				aftIdxs[i] = mem.offs - 1; 
			}
		}
		int ret = inspectByte(mem, type, t, r, befIdxs, aftIdxs, isTrailingDelim);
		if(ret >= 0) {
			throw new VelteraRuntimeException(10, 
					repl[ret].toString());
		}
	}
	public final void inspectByteOpt(int type, 
			CobolVar targCv, 
			CobolVar replCv) {
		byte[] srcMem = getMemory();
		int srcOffs = getOffset();
		int srcEnd = getEnd();
		byte[] targMem;
		int targOffs;
		int targEnd;
		int targLen;
		int targLen0;
		if (targCv != null) {
			targMem = targCv.getMemory();
			targOffs = targCv.getOffset();
			targEnd = targCv.getEnd();
			targLen = targEnd - targOffs;
			targLen0 = targLen;
		} else {
			targMem = null;
			targOffs = 0;
			targEnd = 0;
			targLen = 0;
			targLen0 = 1;
		}
		byte[] replMem; 
		int replOffs; 
		int replEnd;
		int replLen;
		if (replCv != null) {
			replMem = replCv.getMemory();
			replOffs = replCv.getOffset();
			replEnd = replCv.getEnd();
			replLen = replEnd - replOffs;
		} else {
			replMem = null;
			replOffs = 0;
			replEnd = 0;
			replLen = 0;
		}
		int lead = 0;
		int idx = srcOffs;
		boolean match;
		while (idx < srcEnd) {
			int tmp;
			match = true;
			tmp = idx;
			if (type != INSP_CHARACTERS) {
				for (int i = targOffs; i < targEnd && match; i++, tmp++) {
					match &= tmp < srcEnd 
							&& srcMem[tmp] == targMem[i]
							&& (type != INSP_LEADING || tmp == srcOffs + lead++);
				}
			}
			if (match) {
				if (replLen != 1) {
					if (targCv == null 
							|| targLen != replLen) {
						throw new VelteraRuntimeException(10, 
								replCv.toString());
					}
					for (int i = replOffs; i < replEnd; i++, idx++) {
						srcMem[idx] = replMem[i];
					}
				} else {
					for (int i = 0; i < targLen0; i++, idx++) {
						srcMem[idx] = replMem[replOffs];
					}
				}
				if (type == INSP_FIRST) {
					return;
				}
				idx--;
			}
			idx++;
		}
	}

	private void inspect(char[] source, 
			int[] type, 
			String[] targ,
			String[] repl,
			int[] befIdxs,
			int[] aftIdxs,
			boolean[] isTrailingDelim)
	{
		boolean match;
		int tmp = 0;
		int tLen = 0;
		int i;

		int[] lead = new int[targ.length];
		boolean[] first = new boolean[targ.length];
		for (i = 0; i < lead.length; i++) {
			lead[i] = 0;
			first[i] = true;
		}
		for (int idx = 0; idx < source.length; idx++) {
			match = false;
			for (int j = 0; j < targ.length && !match; j++) {
				match = idx < befIdxs[j] && idx > aftIdxs[j];
				tmp = idx;
				tLen = 0;
				if (match && type[j] != INSP_CHARACTERS) {
					tLen = targ[j].length();
					for (i = 0; i < tLen && match; i++, tmp++) {
						match = match && tmp < source.length 
								&& source[tmp] == targ[j].charAt(i);
						if (type[j] == INSP_LEADING) {
							// to assure that just leading char are counted we are checking 
							//that leading distance ahead of leading delimiter is the number 
							//of leading char till now in other words tha leading char are 
							//adjacent themself. 
							match = match && tmp == aftIdxs[j] + 1 + lead[j]++;
						} else if (type[j] == INSP_FIRST) {
							match = match && first[j];
						}
					}
					if (type[j] == INSP_FIRST && i == tLen && match) {
						first[j] = false;
					}
				}
				if (match) {
					if (targ[j] == null) {
						tLen = 1;
					}
					if (repl[j].length() != 1) {
						if (tLen != repl[j].length()) {
							throw new VelteraRuntimeException(10, 
									repl[j]);
						}
						for (i = 0; i < tLen; i++, idx++) {
							source[idx] = repl[j].charAt(i);
						}
						idx--;
					} else {
						for (i = 0; i < tLen; i++, idx++) {
							source[idx] = repl[j].charAt(0);
						}
						idx--;
					}
				}
			}
		}
		setInspectReplacingValue(source);
	}

	protected void setInspectReplacingValue(char[] source){
		try{
			byte[] b = new String(source).getBytes(encoding);
			set(b, 0, b.length, getLen(), false);
		}catch(UnsupportedEncodingException ex){
			throw new VelteraRuntimeException(ex);
		}	
	}

	private  int inspectByte(ByteBuffer mem, 
			int[] type, 
			ByteBuffer[] targ,
			ByteBuffer[] repl,
			int[] befIdxs,
			int[] aftIdxs,
			boolean[] isTrailingDelim)
	{
		boolean match;
		int tmp;
		int[] lead = new int[targ.length];
		boolean[] first = new boolean[targ.length];
		for (int i = 0; i < lead.length; i++) {
			lead[i] = 0;
			first[i] = true;
		}
		for (int idx = mem.offs; idx < mem.end; idx++) {
			match = false;
			for (int j = 0; j < targ.length && !match; j++) {
				match = idx < befIdxs[j] && idx > aftIdxs[j];
				tmp = idx;
				if (match && type[j] != INSP_CHARACTERS) {
					int i;
					for (i = targ[j].offs; i < targ[j].end && match; i++, tmp++) {
						match = match && tmp < mem.end 
								&& mem.buf[tmp] == targ[j].buf[i];
						if (type[j] == INSP_LEADING) {
							// to assure that just leading char are counted we are checking 
							//that leading distance ahead of leading delimiter is the number 
							//of leading char till now in other words tha leading char are 
							//adjacent themself. 
							match = match && tmp == aftIdxs[j] + 1 + lead[j]++;
						} else if (type[j] == INSP_FIRST) {
							match = match && first[j];
						}
					}
					if (type[j] == INSP_FIRST && i == targ[j].end && match) {
						first[j] = false;
					}

				}
				if (match) {
					if (repl[j].len != 1) {
						if (targ[j] == null || targ[j].len != repl[j].len) {
							return j;
						}
						for (int i = repl[j].offs; i < repl[j].end; i++, idx++) {
							mem.buf[idx] = repl[j].buf[i];
						}
						idx--;
					} else {
						int tLen = (targ[j] == null) ? 1 : targ[j].len;
						for (int i = 0; i < tLen; i++, idx++) {
							mem.buf[idx] = repl[j].buf[repl[j].offs];
						}
						idx--;
					}
				}
			}
		}
		return -1;
	}

	public void inspect(CobolVar target, 
			CobolVar replace) {
		//get target
		String s = target.basicToString();
		//get replace
		String r = replace.basicToString();
		if (s.length() != 1 || r.length() != 1) {
			throw new VelteraRuntimeException(10, 
					r);
		}
		char targ = s.charAt(0);
		char repl = r.charAt(0);	
		char[] src = basicToString().toCharArray();
		int idx = src.length -1;
		while (  idx >= 0 && src[idx] == targ) {
			src[idx--] = repl;
		}
		setInspectReplacingValue(src);
	}

	public void inspectByte(CobolVar target, 
			CobolVar replace) {
		//get target
		byte t = target.getMemory()[target.getOffset()];
		//get replace
		byte r = replace.getMemory()[replace.getOffset()];
		if (target.getLen() != 1 || replace.getLen() != 1) {
			throw new VelteraRuntimeException(10, 
					replace.toString());
		}
		byte[] mem = getMemory();
		int offs = getOffset();
		int end = getEnd();
		int idx = end - 1;
		while (  idx >= offs && mem[idx] == t) {
			mem[idx--] = r;
		}
	}

	/**
	 * INSPECT CONVERTING
	 */
	public void inspect(CobolVar comp_chars, 
			CobolVar conv_chars, 
			CobolVar bef_delim, 
			CobolVar aft_delim){
		inspect(comp_chars, conv_chars, bef_delim, aft_delim, false);
	}
	
	public void inspect(CobolVar comp_chars, 
			CobolVar conv_chars, 
			CobolVar bef_delim, 
			CobolVar aft_delim,
			boolean isTrailingDelim){
		inspect(comp_chars, conv_chars, bef_delim, aft_delim, isTrailingDelim, false);
	}

	/**
	 * TRANSFORM
	 */
	public void transform(CobolVar comp_chars, 
			CobolVar conv_chars) {
		inspect(comp_chars, conv_chars, null, null, false, true);
	}

	private void inspect(CobolVar comp_chars, 
			CobolVar conv_chars, 
			CobolVar bef_delim, 
			CobolVar aft_delim,
			boolean isTrailingDelim,
			boolean transform)
	{   
		if((!transform) && conv_chars.getLength() > 1
				&& comp_chars.getLength() != conv_chars.getLength()) {
			throw new VelteraRuntimeException(10, 
					conv_chars.basicToString());
		}
		String src = basicToString();
		char[] source = src.toCharArray();
		String s = comp_chars.basicToString();
		char[] comp = s.toCharArray();
		s = conv_chars.basicToString();
		char[] conv = s.toCharArray();
		int befIdx = beforeIndex(src, bef_delim != null ? bef_delim.basicToString() : null, isTrailingDelim);
		int aftIdx = afterIndex(src, aft_delim != null ? aft_delim.basicToString() : null, isTrailingDelim);
		boolean match;
		for(int idx = 0, srcLen = src.length(); idx < srcLen; idx++){
			match = false;
			for (int j = 0; j < comp.length && !match; j++) {
				match = idx < befIdx && idx > aftIdx && source[idx] == comp[j];
				if(match){
					if(j < conv.length){
						source[idx] = conv[j];
					}else if(conv.length > 0){
						source[idx] = conv[0];
					}
				}
			} 
		} 		
		setInspectReplacingValue(source);
	}

	public void transformByte(CobolVar comp_chars, 
			CobolVar conv_chars) {
		inspectByte(comp_chars, conv_chars, null, null, false, true);
	}

	public void inspectByte(CobolVar comp_chars, 
			CobolVar conv_chars, 
			CobolVar bef_delim, 
			CobolVar aft_delim,
			boolean isTrailingDelim){
		inspectByte(comp_chars, conv_chars, bef_delim, aft_delim, isTrailingDelim, false);
	}
	
	public final void inspectByteOpt(CobolVar comp_chars, 
			CobolVar conv_chars)
	{   
		byte[] targMem = comp_chars.getMemory();
		int targOffs = comp_chars.getOffset();
		int targEnd = comp_chars.getEnd();
		int targLen = targEnd - targOffs;
		byte[] replMem = conv_chars.getMemory();
		int replOffs = conv_chars.getOffset();
		int replEnd = conv_chars.getEnd();
		int replLen = replEnd - replOffs;
		if(replLen > 1 
				&& targLen != replLen) {
			throw new VelteraRuntimeException(10, 
					conv_chars.toString());
		}
		
		byte[] srcMem = getMemory();
		int srcOffs = getOffset();
		int srcEnd = getEnd();
		for(int idx = srcOffs; idx < srcEnd ; idx++){
			for (int j = 0; j < targLen; j++) {
				if(srcMem[idx] == targMem[j + targOffs]) {
					if(j < replLen){
						srcMem[idx] = replMem[j + replOffs];
					}else if(replLen > 0){
						srcMem[idx] = replMem[replOffs];
					}
					break;
				} 
			} 
		} 		
	}

	private void inspectByte(CobolVar comp_chars, 
			CobolVar conv_chars, 
			CobolVar bef_delim, 
			CobolVar aft_delim,
			boolean isTrailingDelim,
			boolean transform)
	{   
		ByteBuffer targ = 
				new ByteBuffer(comp_chars.getMemory(), comp_chars.getOffset(), comp_chars.getEnd());
		ByteBuffer repl = 
				new ByteBuffer(conv_chars.getMemory(), conv_chars.getOffset(), conv_chars.getEnd());

		if((!transform) 
				&& repl.len > 1 
				&& targ.len != repl.len) {
			throw new VelteraRuntimeException(10, 
					conv_chars.toString());
		}
		ByteBuffer mem = new ByteBuffer(getMemory(), getOffset(), getEnd());
		int befIdx = mem.end;//max val
		if (bef_delim != null) {
			befIdx = beforeIndex(mem, 
					new ByteBuffer(bef_delim.getMemory(), bef_delim.getOffset(), bef_delim.getEnd()), 
					isTrailingDelim);
		}
		int aftIdx = mem.offs-1;//min val
		if (aft_delim != null) {
			aftIdx = afterIndex(mem, 
					new ByteBuffer(aft_delim.getMemory(), aft_delim.getOffset(), aft_delim.getEnd()), 
					isTrailingDelim);
		}
		boolean match;
		for(int idx = mem.offs, srcEnd = mem.end; idx < srcEnd; idx++){
			match = false;
			for (int j = 0; j < targ.len && !match; j++) {
				match = idx < befIdx && idx > aftIdx && mem.buf[idx] == targ.buf[j + targ.offs];
				if(match){
					if(j < repl.len){
						mem.buf[idx] = repl.buf[j + repl.offs];
					}else if(repl.len > 0){
						mem.buf[idx] = repl.buf[repl.offs];
					}
				}
			} 
		} 		
	}

	public boolean string(CobolVar[] src,
			CobolVar[] delims,
			boolean[] trailing,
			NumericVar pointer){
		StringBuffer source = new StringBuffer();
		int ptr = 0;
		String text = basicToString();
		int len = text.length();
		if(pointer != null){
			ptr = pointer.integer();
			if((ptr < 1) || (ptr > len)) {
				return true;
			}

			source.append(text.substring(0, ptr-1));
		}
		String s;
		String dlm;
		for (int i = 0; i < src.length; i++) {
			dlm = delims[i] != null ? delims[i].basicToString() : null;
			s = src[i].basicToString();
			if (dlm == null) {
				source.append(s);
				continue;
			}

			int idx;
			if (trailing[i]) {
				idx = trailIndexOf(s, dlm);
			}
			else {
				idx = s.indexOf(dlm);
			}
			if (idx != -1) {
				source.append(s.substring(0, idx));
			} else {
				source.append(s);
			}
		}
		ptr = Math.min(len, source.length());
		if(pointer != null)
			pointer.set(ptr+1);
		boolean isJust = isJustified;
		isJustified = false;
		set(source.toString(), 
			false);
		isJustified = isJust;
		return len < source.length();
	}

	public boolean stringByte(CobolVar[] src,
			CobolVar[] delims,
			boolean[] trailing,
			NumericVar pointer)
	{
		ByteBuffer mem = new ByteBuffer(getMemory(), getOffset(), getEnd());
		int ptrLen;
		int tmp;
		int ptr;
		if(pointer != null){
			ptr = pointer.toint();
			if((ptr < 1) || (ptr > mem.len)) {
				return true;
			}
			ptr += mem.offs;
		}else{
			ptr = mem.offs + 1;
		}
		boolean overflow = false;
		for(int i = 0; i < src.length; i++){
			ByteBuffer s = new ByteBuffer(src[i].getMemory(), src[i].getOffset(), src[i].getEnd());
			if(delims[i] == null){
				if(s.len <= (tmp = mem.end - ptr + 1)) {
					ptrLen = s.len;
				} else {
					ptrLen = tmp;
					overflow = true;
				}
				myArraycopy(s.buf, s.offs, mem.buf, ptr - 1, ptrLen);
				ptr += ptrLen;
			}else{
				int idx;
				if (trailing[i]) {
					idx = trailIndexOf(s, 
							delims[i].getMemory()[delims[i].getOffset()]); 
				}
				else {
					idx = indexOf(s, 
							new ByteBuffer(delims[i].getMemory(), 
									delims[i].getOffset(), 
									delims[i].getEnd()));
				}
				if(idx != -1){
					if((tmp = idx - s.offs) <= (mem.end - ptr + 1)) {
						ptrLen = tmp;
					} else {
						ptrLen = mem.end - ptr + 1;
						overflow = true;
					}
					myArraycopy(s.buf, s.offs, mem.buf, ptr - 1, ptrLen);
				}else{
					if(s.len <= (tmp = mem.end - ptr + 1)) {
						ptrLen = s.len;
					} else {
						ptrLen = tmp;
						overflow = true;
					}
					myArraycopy(s.buf, s.offs, mem.buf, ptr - 1, ptrLen);
				}
				ptr += ptrLen;
			}
		}
		if(pointer != null) {
			pointer.set(ptr - mem.offs);
		}
		return overflow;
	}

	private static int trailIndexOf(ByteBuffer mem, byte target){
		int i = mem.end -1;
		if(mem.buf[i--] != target) {
			return -1;
		}
		for(; i >= mem.offs && mem.buf[i] == target; i--);
		return i +1 ;
	}

	private static int trailIndexOf(String s, String dlm){
		char[] src = s.toCharArray();
		int idx = src.length-1;
		char targ = dlm.charAt(0);
		if(idx >= 0 && src[idx] == targ) {
			idx--;
			for(; idx >= 0 && src[idx] == targ; idx--);
			return idx + 1;
		}
		return -1;
	}

	static int indexOf(String source, String[] delims, int[] delimIdx) {
		int Return = -1;
		delimIdx[0] = 0;
		for(int j = 0; j < delims.length; j++) {
			int tmp = source.indexOf(delims[j]);
			if(tmp >= 0 && (tmp < Return || Return == -1)) {
				Return = tmp;
				delimIdx[0] = j;
			}
		} 
		return Return;
	}

	static int indexOf(ByteBuffer mem, int fromIdx, ByteBuffer[] delims, int[] delimIdx) {
		int Return = -1;
		delimIdx[0] = 0;
		for(int j = 0; j < delims.length; j++) {
			int tmp = indexOf(mem, fromIdx, delims[j]);
			if(tmp >= fromIdx && (tmp < Return || Return == -1)) {
				Return = tmp;
				delimIdx[0] = j;
			}
		} 
		return Return;
	}

	static boolean startsWith(ByteBuffer mem, int fromIdx, ByteBuffer dlm) {
		if (mem.end - fromIdx < dlm.len) {
			return false;
		}
		int j = fromIdx;
		for(int i = dlm.offs; i < dlm.end && j < mem.end; i++, j++) {
			if(mem.buf[j] != dlm.buf[i]) {
				return false;
			}
		}
		return true;
	}

	static int indexOf(ByteBuffer mem, ByteBuffer dlm) {
		return indexOf(mem, mem.offs, dlm);
	}
	
	static int indexOf(ByteBuffer mem, int fromIdx, ByteBuffer dlm) {
		if(dlm.len == 0) {
			return -1;
		}
		for (int i = fromIdx; i < mem.end; i++) {
			boolean match = mem.buf[i] == dlm.buf[dlm.offs];
			int i1, j1;
			for (j1 = dlm.offs+1, i1 = i+1; match && j1 < dlm.end; j1++, i1++) {
				match &= i1 < mem.end && mem.buf[i1] == dlm.buf[j1];
			}
			if (match) {
				return i;
			}
		}
		return -1;
	}

	private static int afterIndex(ByteBuffer mem, ByteBuffer dlm, boolean trailing) {
		int Return;
		if (trailing) {
			Return = trailIndexOf(mem, dlm.buf[dlm.offs]);
		}
		else {
			Return = indexOf(mem, dlm);
		}
		if(Return == -1) {
			Return = mem.end;
		} else {
			Return += dlm.end - dlm.offs - 1;// + delim len
		}
		return Return;
	}
	
	private static int beforeIndex(ByteBuffer mem, ByteBuffer dlm, boolean trailing) {
		int Return;
		if (trailing) {
			Return = trailIndexOf(mem, dlm.buf[dlm.offs]);
		}
		else {
			Return = indexOf(mem, dlm);
		}
		if(Return == -1) {
			Return = mem.end;
		}
		return Return;
	}

	private static int afterIndex(String text, String dlm, boolean trailing) {
		int Return;
		if (dlm != null) {
			if(trailing) {
				Return = trailIndexOf(text, dlm);
			}
			else { 
				Return = text.indexOf(dlm);
			}
			if(Return == -1) {
				Return = text.length();
			} else {
				Return += dlm.length() - 1; // + delim len
			}
		} else {
			Return = -1;
		}
		return Return;
	}

	private static int beforeIndex(String text, String dlm, boolean trailing) {
		int Return;
		if (dlm != null) {
			if(trailing) 
				Return = trailIndexOf(text, dlm);
			else 
				Return = text.indexOf(dlm);
			if(Return == -1) 
				Return = text.length();
		} else {
			Return = text.length();
		}
		return Return;
	}

	public int[] getDimensions() {
		if (inDynamicTable && (dimensions != null)) {
			int[] Return = new int[dimensions.length];
			getDyDimensions(Return, Return.length - 1);
			return Return;
		}
		return dimensions;
	}
	
	public int getLastDimension() {
		if (inDynamicTable && (dimensions != null)) {
			int[] Return = new int[dimensions.length];
			getDyDimensions(Return, Return.length - 1);
			return Return[Return.length - 1];
		}
		if ((dimensions.length == 1) && (dependingOn != null)) {
			dimensions[0] = dependingOn.toint();
		}		
		return dimensions[dimensions.length - 1];
	}

	public ICobolVar setByVal(boolean bv){
		byValue = bv;
		return this;
	}

	public boolean isByVal(){
		return byValue;
	}

	public boolean isMemoryAllocated(){
		return (memory != null);
	}

	public byte[] getBytes(){
		int offs = getOffset();
		int len = getMaxLength();
		byte[] mem = getMemory();
		if((offs == 0) && (len == mem.length))
			return mem;
		byte[] Return = new byte[len];
		myArraycopy(mem, offs, Return, 0, len);
		return Return;
	}

	public void getBytes(byte[] dest, int len){
		myArraycopy(getMemory(), getOffset(), dest, 0, len);
	}

	public final void setPrivateMem(){
		memory = new MemManX(memory);
	}

	private final void setMemSync(MemManSync mms){
		memory = mms;
		if (children != null) 
		{
			Enumeration e = children.elements();
			while (e.hasMoreElements()) 
			{
				((CobolVar) e.nextElement()).setMemSync(mms);
			} 
			if (redefines != null) 
			{
				e = redefines.elements();
				while (e.hasMoreElements()) 
				{
					((CobolVar) e.nextElement()).setMemSync(mms);
				} 
			}
		}
	}

	public final void setMemSync(){
		if(parent != null){
			parent.setMemSync();
		}else{
			setMemSync(new MemManSync(memory));
		}
	}

	public CobolVar setAsRedefines(){
		if (parent != null)
		{
			if (parent.children != null){
				Enumeration e = parent.children.elements();
				int i = 0;
				while (e.hasMoreElements()){
					CobolVar cv = (CobolVar) e.nextElement();
					if (cv == this){
						parent.children.removeElementAt(i);
						break; 
					}
					i++;
				}
			}
			if (parent.redefines == null)
				parent.redefines = new Vector();			
			parent.redefines.addElement(this);
		}
		return this;
	}

	public int getStartOffset(){
		if ( parent == null)
			return curOffset;
		return parent.getStartOffset();
	}

	public NumericVar getRecordPosition(){
		return NumericVar.literal(curOffset - getStartOffset() + 1, 
				10,
				0,
				false);
	}

  	public int type() {
		return 8;
	}

	public static interface SearchObject{
		int compareTo();
		int evaluate();
	}

	public static int search(int length, NumericVar index, NumericVar index2, SearchObject so){
        int i = index.toint();
        int pos2 = index2 != null ? index2.toint() : 0;
        while (i <= length) 
	 	{
            int retVal = so.evaluate();
            if (retVal > -1)
            	return retVal;
            else{
				i++;
				index.set(i);
				if(index2 != null){
					pos2++;
					index2.set(pos2);
				}
            }
        }
        return -1;
    }
    
	public static boolean searchAll(int length, NumericVar index, SearchObject so)
    {
        int low = 1;
        int high = length;
        int mid = (low + high) / 2;
        index.set(mid);
        while (low <= high) 
        {           
        	int retVal = so.compareTo();
            if (retVal == 0) 
                return true;
            else if (retVal > 0) 
                high = mid - 1;
            else if (retVal < 0) 
                low = mid + 1;
            mid = (low + high) / 2;
            index.set(mid);
        }
        return false;
    }
		
	public void setSqlBinary(){
		isSqlBinary = true;
	}

	public boolean isSqlBinary(){
		return isSqlBinary;
	}

	int getDependingDelta()
	{
		int Return;
		if (dependingOn != null) {
			Return = (maxDimension - dependingOn.toint()) * dimensionsSize[0];
		}
		else
			Return = 0;
		return Return;
	}

	private void setContainedDepending(CobolVar cd)
	{
	containedDepending = cd;
	if (parent != null) parent.setContainedDepending(cd);
	}
	
	public CobolVar intSetDepending(CobolVar depOn) {
		if ((dimensions != null) && (dimensions.length > 0)) {
			maxDimension = dimensions[0];
			dependingOn = depOn;
			setContainedDepending(this);
		}
		return this;
	}

	static final class ByteBuffer {
		final byte[] buf;
		final int offs;
		final int end;
		final int len;

		ByteBuffer(byte[] b, int o, int e) {
			buf = b;
			offs = o;
			end = e;
			len = e - o;
		}
	}

	private static class Element implements Serializable {
		public MemMan obj;
	}

	private static class DynamicTableMemory implements Serializable
	{
		Vector memory;
		final int length;
		int[] capacity = new int[] {0};
		final CobolVar capacityVar;
		final int upperLimit;
		final boolean initialized;
		int[] dimensions;
		
		DynamicTableMemory(int len, CobolVar cap, int uLimit, boolean init, int[] dim) 
		{
			length = len;
			capacityVar = cap;
			upperLimit = uLimit;
			initialized = init;
			dimensions = dim;
			initialize(null);
		}

		void initialize(int[] idxs)
		{
			if (idxs == null)
			{
				if (memory != null)
					memory.clear();
				else 
					memory = new Vector();
				capacity[0] = 0;
				if ((capacityVar != null) && (capacityVar.getMemory() != null))
					capacityVar.set(capacity[0]);
			}
			else
				initialize(memory, 0, idxs);
		}
				
		private void initialize(Vector vec, int d, int[] idxs) 
		{
			int idx = idxs[d] - 1;
			if (idxs.length == ++d)
			{
				if (capacity[0] > idx)
				{
					vec.set(idx, null);
					if ((dimensions.length == 1) && (idx == capacity[0] - 1))
					{
						capacity[0]--;
						if ((capacityVar != null) && (capacityVar.getMemory() != null))
							capacityVar.set(capacity[0]);
					}
				}
			}
			else
			{
				Vector n = (Vector) vec.elementAt(idx);
				if (n != null)
					initialize(n, d, idxs);
			}
		}
			
		void moveTo(Vector src, Vector dest, int dix)
		{
			int size = src.size();
			dest.setSize(size);
			int i;
			for (i = 0; i < size; i++) 
			{
				Object o = src.elementAt(i);
				if (o == null) 
					dest.set(i, null);
				else if (o instanceof Vector) 
				{
					Vector v;
					if ((v = (Vector) dest.elementAt(i)) == null)
						v = new Vector();
					dest.set(i, v);
					moveTo((Vector) o, v, dix + 1);
				}
				else 
				{
					Element e;
					if ((e = (Element) dest.elementAt(i)) == null)
					{
						e = new Element();
						e.obj = new MemManX(new byte[length]);
						dest.set(i, e);
					}
					myArraycopy(((Element) o).obj.getMemory(), 0, 
									  e.obj.getMemory(), 0, length);
				}
			}
			dimensions[dix] = i;
		}
		
		void moveTo(DynamicTableMemory dest)
		{
			if (length == dest.length)
			{
				moveTo(memory, dest.memory, 0);
				for (int i = 0; i < dimensions.length; i++) 
					dest.dimensions[i] = dimensions[i];
			}
		}
	}

	private DynamicTableMemory dyMem;
	protected boolean inDynamicTable;
	private int[] curIdxs;
	private ArrayCache cacheArray;

	public void setDynamic(CobolVar cap, int uLimit, boolean init) {
		dyMem = new DynamicTableMemory(getLen(), cap, uLimit, init, dimensions);
		curOffset = offset = 0;
		setInDynamic();
		addDynamicVar(this);
	}
	
	public void setInDynamic() {
		inDynamicTable = true;
	}
	private DynamicTableMemory getDynMem()
	{
		if (dyMem != null)
			return dyMem;
		if (parent != null)
			return parent.getDynMem();
		return null;
	}
	private static Element get(Vector b, int d, int[] idxs) {
		int idx = idxs[d] - 1;
		Element Return = null;
		if (b.size() <= idx)
			b.setSize(idx + 1);
		if ((idxs.length - 1) == d) {
			if ((Return = (Element) b.elementAt(idx)) == null)
				b.set(idx, Return = new Element());
		}
		else {
			Vector n;
			if ((n = (Vector) b.elementAt(idx)) == null)
				b.set(idx, n = new Vector());
			Return = get(n, d + 1, idxs);
		}
		return Return;
	}

	protected CobolVar intDyAt(int idxs[]){
		DynamicTableMemory myDyMem = getDynMem();
		CobolVar Return;
		try {
			Element e = get(myDyMem.memory, 0, idxs);
			Return = (CobolVar) clone();
			Return.curIdxs = idxs;
			boolean isNew;
			if (e.obj == null) {
				isNew = true;
				e.obj = new MemMan(memory, myDyMem.length);
			} else
				isNew = false;
			Return.memory = e.obj;
			Return.curOffset = offset;
			Return.updateEnd();
			if (isNew && myDyMem.initialized)
				Return.initialize(null, null);
			boolean outOfBound = updateCapacity(idxs, idxs.length - 1);
			if(arrayCheck == 1 && outOfBound)
				throw indexOutOfBounds(idxs);	
		}
		catch (CloneNotSupportedException e) 
		{
			Return = null;
		}
		return Return;
	}

	private boolean updateCapacity(int[] idxs, int idx){
		boolean Return = false;
		int dim = idxs[idx];
		if (dyMem != null)
		{
			if (dyMem.capacity[0] < dim)
			{
				dyMem.capacity[0] = dim;
				if (dyMem.capacityVar != null)
					dyMem.capacityVar.set(dyMem.capacity[0]);
			}
			if ((dyMem.upperLimit > 0) && (dyMem.upperLimit < dim))
				Return = true;
			idx--;
		}
		if ((idx >= 0) && (parent != null))
			return parent.updateCapacity(idxs, idx) | Return;
		return Return;
	}

	protected void getDyDimensions(int[] idxs, int idx){
		if (dyMem != null)
		{
			idxs[idx] = dyMem.capacity[0];
			idx--;
		}
		if ((idx >= 0) && (parent != null))
			parent.getDyDimensions(idxs, idx);
	}

	public Object getOId() {
		return ObjectVar.getId(toint());
	}

	public void setOId(Object obj) {
		 set(ObjectVar.ssetId(obj));
	}

	private CobolVar getNamespace() {
		if ((xml != null) && (xml.namespace != null))
			return xml.namespace;
		if (parent != null)
			return parent.getNamespace();
		return null;
	}

    public void setIdentifier(CobolVar cv, boolean using) {
		xml = new XMLAttributes(cv, using);
		xml.namespace = getNamespace();
	}
    public void setNamespace(CobolVar cv, boolean using) { 
		xml.namespace = cv;
		xml.explicitNs = true;
		xml.nsUsing = using;
	}
	public void setCount(CobolVar cv) { 
		xml.count = cv;
	}
    public void setAttribute(boolean isAttr) { 
		xml.attribute = isAttr;
		if ((!xml.explicitNs))
			xml.namespace = null;
	}
    public void setRaw(boolean isRaw) { 
		xml.raw = isRaw;
	}
    public void setBase64Binary(boolean b) { 
		xml.base64Binary = b;
	}
    public void setHexBinary(boolean b) { 
		xml.hexBinary = b;
	}
    public void setCDATA(boolean isCDATA) { 
    	if (isCDATA) {
    		if (xml == null)
    			xml = XMLAttributes.CDATA;
    	}
    	else if (xml == XMLAttributes.CDATA)
			xml = null;
	}

	private XMLAttributes xml;
	
	public XMLAttributes getXMLAttributes() {
		return xml;
	}

	public IXMLAttributes getIXMLAttributes() {
		return xml;
	}

	public void dump(StringBuffer out, String eol) {
		if (dimensions != null)
			redump(out, eol, 0, new int[dimensions.length]);
		else
			redump(out, eol, 0, null);
	}

	public void redump(StringBuffer out, String eol, int d, int[] idxs) {
		if (children == null)
		{
			if (idxs == null) 
				dumpMem(idxs, this, out, eol);
			else if (d == idxs.length) 
				dumpMem(idxs, atNoClone(idxs), out, eol);
			else
				for (int i = 0; i < dimensions[d]; i++) {
					idxs[d] = i + 1;
					redump(out, eol, d + 1, idxs);
				}
		}
		else {
			for (int i = 0; i < children.size(); i++) {
				CobolVar cv = (CobolVar) children.elementAt(i);
				int[] newIdxs = idxs;
				if ((cv.dimensions != null) && ((idxs == null) || (idxs.length < cv.dimensions.length)))
					newIdxs = new int[cv.dimensions.length];
				cv.redump(out, eol, d, newIdxs);
			}
		}
	}
			
	private static String toHex(byte b) {
		char c = (char)(b & 0xff);
		if (c < 16) {
			return "0" + Integer.toHexString(c);
		}
		return Integer.toHexString(c);
	}

    private static void dumpMem(int[] idxs, CobolVar cv, StringBuffer out, String eol) {
		level(cv, out);
		out.append(cv.name);
		if (idxs != null) { 
			out.append("(");
			int i = 0;
			for (i = 0; i < idxs.length - 1; i++) {
				out.append(idxs[i]);
				out.append(" ");
			}
			out.append(idxs[i]);
			out.append(")");
		}
		int len = cv.getLen(); 
		int offs = cv.getOffset(); 
		out.append(",offset=");
		out.append(offs);
		out.append(",length=");
		out.append(len);
		StringBuffer chars = new StringBuffer(16);
		byte[] mem = cv.getMemory();
		if (mem == null) {
			out.append(" Unassigned LINKAGE");
			out.append(eol);
			return;
		}
		if (cv instanceof NumericVar) {
			out.append(", value=");
			out.append(cv.toString());	
		} 
		out.append(eol);
		int i = 0;
		int j = offs;
		while(i < len) {
			out.append(toHex(mem[j]));
			out.append(" ");
			char c = (char)(mem[j] & 0xff);
			chars.append(Character.isISOControl(c) ? '.' : c);
			if ((i + 1) % 16 == 0) {
				out.append("\"");
				out.append(chars);
				out.append("\"");
				chars.setLength(0);
				out.append(eol);
			}
			i++;
			j++;
		}
		if (i % 16 != 0) {
			while (i++ % 16 != 0) {
				out.append("   ");
			}
			out.append("\"");
			out.append(chars);
			out.append("\"");
			out.append(eol);
		}
		out.append(eol);
    }
		
	public static void level(CobolVar cv, StringBuffer out) {
		int lev = 1;
		while (cv.parent != null) {
			cv = cv.parent;
			lev++;
		}
		out.append("-");
		for (int i = 1; i < lev; i++)
			out.append("-");
		out.append(">");
		if (lev < 10)
			out.append("0");
		out.append(lev);
		out.append(" ");
	}
	
	public int getType() {
		if (this instanceof NumericVar) {
			NumericVar n = (NumericVar) this;
			if ((n instanceof PicNativeDouble) || (n instanceof PicNativeFloat))
				return 15;
			else if (n instanceof PicNativeBinary) {
				return n.isSigned() ? 13 : 14;		
			}
			else if (n.isSigned()) {
				if (n instanceof PicDisplay) { 
					if (((PicDisplay) n).isSignLeading()) {
						if (((PicDisplay) n).isSignSeparated())
							return 4;		
						else
							return 5;		
					}
					else if (((PicDisplay) n).isSignSeparated())
						return 2;		
					else
						return 3;		
				} 
				else if (n instanceof Pic9Comp_2) 
					return 6;		
				else if (n instanceof Pic9Comp_3) 
					return 8;		
				else if ((n instanceof PicBinary) || (n instanceof PicShort) ||
						 (n instanceof PicInt)  || (n instanceof PicLong)) 
					return 11;		
				else
					return 16;
			}
			else 
				return 16;
		}
		else
			return 16;
	}
	public CobolVar moveToX2UD(NumericVar dest) {
		throw new VelteraRuntimeException(3, 
				"Unsupported moveToX2UD: " + getClass().getName());
	}
	public CobolVar moveToZeroFill(NumericVar dest){
		int offs1 = getOffset();
		int offs2 = dest.getOffset();
		int len1 = getLen();
		int len2 = dest.getLen();
		byte[] mem1 = getMemory();
		byte[] mem2 = dest.getMemory();
		int mlen;
		if(len2 > len1){
			for(int i = len2 - len1; i > 0; i--){
				mem2[offs2++] = ZERO;
			}
			mlen = len1;
		}else{
			offs1 += len1 - len2;
			mlen = len2;
		}
		for(int i = 0; i < mlen; i++){
			mem2[offs2++] = mem1[offs1++];
		}
		return this;
	}

	private final String getLikeStr(int flg){
		String Return;
		switch(flg & 6){
		case 2://leading space
			Return = Factory.leftTrim(toString());
			break;
		case 4://trailing space
			Return = Factory.rightTrim(toString());
			break;
		case 6://leading and trailing space
			Return = toString().trim();
			break;
		default:
			Return = toString();
		}
		return Return;
	}

	public boolean isLike(CobolVar rgx, int flg, int approx){
		boolean ci = (flg & 1) == 1;
		String regex = Factory.rightTrim(rgx.toString());
		String input = getLikeStr(flg);
		FuzzyRegexp re = new FuzzyRegexp(regex, ci);
		return re.isInDistance(approx, input);
	}

	public boolean isLike(CobolVar rgx, int flg){

		int flags = (flg & 1) == 1 ? Pattern.CASE_INSENSITIVE | 
									 Pattern.UNICODE_CASE : 0;

		String regex = Factory.rightTrim(rgx.toString());
		String input = getLikeStr(flg);

		try{
			return Pattern.compile(regex, flags).matcher(input).matches();
		} catch (PatternSyntaxException ex){
			return false;
		}
	}
	
	public boolean isAll() {
		return false;
	}
	public final boolean isJustified() {
		return isJustified;
	}

	/**
	 * The figurative constant this value stands for: -1 none, -2 SPACE, -3 ZERO, -4 QUOTE. An ALL
	 * literal of one byte returns that byte (0-255).
	 */
	protected int getFigurativeType() {
		return -1;
	}

	/**
	 * Compares two byte ranges, as compareTo(byte[],int,int) compares this item with one: the
	 * shorter one is taken as padded with spaces.
	 */
	static int compareTo(byte[] mem1, int offs1, int len1, byte[] mem2, int offs2, int len2) {
		int minLen = ((len1 < len2) ? len1 : len2);
		int i = 0;
		while (i < minLen) {
			if (mem1[offs1] != mem2[offs2])
				return (char) mem1[offs1] - (char) mem2[offs2];
			i++; offs1++; offs2++;
		}
		while (i < len2) {
			if (fill != mem2[offs2])
				return (char) fill - (char) mem2[offs2];
			i++; offs2++;
		}
		while (i < len1) {
			if (mem1[offs1] != fill)
				return (char) mem1[offs1] - (char) fill;
			i++; offs1++;
		}
		return 0;
	}

	/**
	 * A copy of the first len bytes of this item (fewer if the memory ends before).
	 */
	public byte[] getMyMemory(int len) {
		byte[] mem = getMemory();
		int offs = getOffset();
		byte[] Return = new byte[len];
		myArraycopy(mem, offs, Return, 0, Math.min(len, mem.length - offs));
		return Return;
	}

	public boolean isInDynamicTable() {
		return inDynamicTable;
	}

	/**
	 * Whether the element at idxs of a dynamic table holds memory; looking does not create it.
	 */
	public boolean existsDynamicElement(int[] idxs) {
		DynamicTableMemory myDyMem = getDynMem();
		if (myDyMem == null || idxs == null || idxs.length == 0)
			return false;
		Vector v = myDyMem.memory;
		for (int d = 0; d < idxs.length; d++) {
			int idx = idxs[d] - 1;
			if (idx < 0 || idx >= v.size())
				return false;
			Object o = v.elementAt(idx);
			if (d == idxs.length - 1)
				return (o instanceof Element) && ((Element) o).obj != null;
			if (!(o instanceof Vector))
				return false;
			v = (Vector) o;
		}
		return false;
	}

	/**
	 * The number of element slots of a dynamic table below the given outer indexes (none for the
	 * outermost dimension); 0 when there are none or the item is not in a dynamic table.
	 */
	public int getDynamicCapacity(int[] idxs) {
		DynamicTableMemory myDyMem = getDynMem();
		if (myDyMem == null)
			return 0;
		Vector v = myDyMem.memory;
		int n = (idxs == null) ? 0 : idxs.length;
		for (int d = 0; d < n; d++) {
			int idx = idxs[d] - 1;
			if (idx < 0 || idx >= v.size() || !(v.elementAt(idx) instanceof Vector))
				return 0;
			v = (Vector) v.elementAt(idx);
		}
		return v.size();
	}
}
