/*
 * National edited item with two bytes per picture position. setAll builds big-endian pairs with a
 * zero high byte and the fill or insertion char as the low byte, then swaps them through
 * UTFEndian. Moves from PicX, PicNumEdit and PicN, and setZero, go through set(char[], boolean):
 * it builds the edited text as chars over the whole picture and hands it to charToByte. When
 * editEnabled is false, every position is treated as N, so text is copied without insertion.
 */
package com.veltera.types;

import com.veltera.rts.IPicAlphaEdit;

public final class PicAlphaEditN extends PicN implements EncBytes, IPicAlphaEdit {
    private static final long serialVersionUID = 123L;
	private char[] picture;
    private boolean editEnabled = true;
    private static final char[] zeros = new char[]{'0'};

    public PicAlphaEditN(byte[] mem, int offs, int phisicLen, int[] dimSize, 
                         int[] dim, String name, String pic, boolean pComma) {
        super(mem, offs, phisicLen, dimSize, dim, name, pComma, false);
        picture = PictureAnalyzer.expandParenthesis(pic).toCharArray();
    }
    
    public PicAlphaEditN(CobolVar parent, int offs, int phisicLen, 
                         int[] dimSize, int[] dim, String name, String pic, 
                         boolean pComma) {
        super(parent, offs, phisicLen, dimSize, dim, name, pComma, false);
        picture = PictureAnalyzer.expandParenthesis(pic).toCharArray();
    }

	@Override
	public void setAllZero() {
        setAll((byte)('0'));
	}

	@Override
	public void setLowValues() {
        setAll((byte)0);
	}

	@Override
	public void setHighValues() {
        setAll((byte)0xFF);
	}	
	
	
    /**
     * The fill is a single byte placed as the low byte of each code unit, so 0xFF becomes code
     * unit 0x00FF before the swap.
     */
    private void setAll(byte fill) {
        final byte[] mem = getMemory();
		// This class keeps no end field, so the bound is worked out here from getLen() on each
		// call.
		final int end = curOffset + getLen();
        char c;
        for (int j = curOffset, pIdx = 0; j < end; pIdx++) {
			mem[j++] = 0;
			c = editEnabled ? picture[pIdx] : 'N'; 
			switch (c) {
			case 'A':
			case 'N':
			case 'X':
                mem[j] = fill;
                break;
			case '0' :
				mem[j] = '0';
				break;
			case '/' :
				mem[j] = '/';
				break;
			case 'B' :
				mem[j] = ' ';
				break;
			default :
				mem[j] = fill;
				break;
			}
			j++;
        }
        // The pairs above are big-endian; little-endian national data has each pair swapped.
        UTFEndian.noo().swapByteArray(mem, curOffset, end);
    }
	/**
	 * A single '0' char fills the first data position, and later 9 positions are padded with '0'
	 * by set.
	 */
	@Override
	public void setZero() {
		set(zeros, false);
	}

	@Override
	public void setSpace() {
        setAll((byte)' ');
	}
	 
	/**
	 * The source is taken as its toString text and edited as chars with filling false, the same as
	 * the PicNumEdit and PicN overloads below.
	 */
	@Override
	public void set(PicX px) {
        final String val = px.toString();
        set(val.toCharArray(), false);
	}

	@Override
	public void set(PicNumEdit pe) {
        final String val = pe.toString();
        set(val.toCharArray(), false);
	}

	@Override
	public void set(PicN px) {
        final String val = px.toString();
        set(val.toCharArray(), false);
	}

    /**
     * With PictureAnalyzer.storeValueWithoutEdit set, editing is off only while moveTo runs and is
     * switched back on afterwards.
     */
    @Override
    void internalSet(CobolVar cv) {
    	if (PictureAnalyzer.storeValueWithoutEdit) {
    		this.editEnabled = false;
    		cv.moveTo(this);
    		this.editEnabled = true;
    	} else {
    		cv.moveTo(this);
    	}
    }
    /**
     * The char buffer has picture.length chars, one per position. Example: picture NN/NN with src
     * ab gives a, b, /, space, space, since N positions past the source get a space.
     */
    @Override
	public boolean set(char[] src, boolean filling) {
        final int end = picture.length;
        final char[] mem = new char[end];
		// fill the memory
		for (int k = mem.length - 1; k >= 0; k--) {
			mem[k] = ' ';
		}
		
        int vIdx = 0;
        char c;
        for (int pIdx = 0; pIdx < end; pIdx++) {
			c = editEnabled ? picture[pIdx] : 'N'; 
			switch (c) {
			case 'N':
			case 'A':
			case 'X':
                if (vIdx < src.length)
                    mem[pIdx] = src[vIdx++];
                else
                	mem[pIdx] = ' ';
                break;
			case '9' :
				// A 9 position with no source left gets '0' instead of a space.
				if (vIdx < src.length)
					mem[pIdx] = src[vIdx++];
				else
					mem[pIdx] = '0';
				break;
            case '0' :
                mem[pIdx] = '0'; break;
            case '/' :
                mem[pIdx] = '/'; break;
            case 'B' :
                mem[pIdx] = ' '; break;
			default :
				break;
            }           
        }
		// The edited chars are converted into the getLen() bytes at curOffset.
		charToByte(mem, getMemory(), curOffset, getLen());
		return false;
	}
    /**
     * The first branch compares against the ALL_TO_VALUE array itself. Only the first
     * ALPHANUMERIC_EDITED source is moved, and with no source a single space is set.
     */
    @Override
    protected void initialize(int[] categories, CobolVar[] src) {
        if (categories == ALL_TO_VALUE && dynValue != null) {
        	setValue(dynValue);
        } else if (src != null) {
        	for (int i = 0; i < categories.length; i++) {
				if (categories[i] == ALPHANUMERIC_EDITED) {
					src[i].moveTo(this);
					break;
				}
			}
        } else {
            set(" ");
        }
    }
	@Override
	public String getPicture() {
		return new String(picture);
	}
	@Override
	public void enableEdit() {
		editEnabled = true;
	}
	@Override
	public void disableEdit() {
		editEnabled = false;
	}
}
