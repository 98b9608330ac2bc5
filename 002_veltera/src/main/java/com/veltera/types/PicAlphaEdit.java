/*
 * Stores an alphanumeric edited item in a byte area. Each byte position from curOffset up to end
 * is driven by the picture char at the same index. Data positions (X, A, 9) take source bytes in
 * order, and insertion positions (0, /, B) get fixed bytes. set(byte[], int, int, boolean) is the
 * write path for strings, byte arrays and setZero, while setAll puts one byte into every data
 * position for the figurative values and spaces. When editEnabled is false, every position is
 * treated as A, so bytes are copied with no insertion.
 */
package com.veltera.types;

import com.veltera.rts.IPicAlphaEdit;

public final class PicAlphaEdit extends PicX implements EncBytes, IPicAlphaEdit {
    private static final long serialVersionUID = 123L;
	/**
	 * Holds one char per byte position, read by the same running index as the memory offset, so it
	 * must have at least end - curOffset chars.
	 */
	private char[] picture;
	protected int len;
    /**
     * Exclusive end offset of the field, cached by the constructors and refreshed by updateEnd.
     */
    protected int end;
    private boolean editEnabled = true;
    private static final byte[] zeros = new byte[]{C_0};

    public PicAlphaEdit(byte[] mem, int offs, int phisicLen, int[] dimSize, 
                        int[] dim, String name, String pic, boolean pComma) {
        super(mem, offs, phisicLen, dimSize, dim, name, pComma, false);
        picture = PictureAnalyzer.expandParenthesis(pic).toCharArray();
		len = getLen();
		end = getEnd();
    }
    
    public PicAlphaEdit(CobolVar parent, int offs, int phisicLen, 
                         int[] dimSize, int[] dim, 
                         String name, String pic, boolean pComma) {
        super(parent, offs, phisicLen, dimSize, dim, name, pComma, false);
        picture = PictureAnalyzer.expandParenthesis(pic).toCharArray();
		len = getLen();
		end = getEnd();
    }

	@Override
	public boolean set(String value) {
		return set(value.getBytes(java.nio.charset.Charset.forName(encoding)));
	}

	@Override
	public boolean set(byte[] src) {
		return set(src, 0, src.length, true);
	}

	@Override
	public void setAllZero() {
        setAll(C_0);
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
     * Insertion positions keep their fixed bytes, so low-values or high-values leave the 0, / and
     * B positions intact.
     */
    private void setAll(byte fill) {
        final byte[] mem = getMemory();
        char c;
        for (int j = curOffset, pIdx = 0; j < end; j++, pIdx++) {
			c = editEnabled ? picture[pIdx] : 'A';
            switch (c) {
            case 'X' :
            case 'A' :
                mem[j] = fill; break;
            case '0' :
                mem[j] = C_0; break;
            case '/' :
                mem[j] = C_SLASH; break;
            case 'B' :
                mem[j] = C_SPACE; break;
			default :
				mem[j] = fill; break;
            }           
        }
    }
	/**
	 * The single C_0 byte lands in the first data position and the rest is padded as set does, so
	 * later 9 positions also get C_0 and X positions get spaces.
	 */
	@Override
	public void setZero() {
		set(zeros, 0, 1, true);
	}

	@Override
	public void setSpace() {
        setAll(C_SPACE);
	}
    /**
     * With PictureAnalyzer.storeValueWithoutEdit set, editing is off only while the move runs, so
     * the source bytes are stored as they are; editing is then switched back on.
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
	 * The len parameter hides the field and counts source bytes from offs. Example: picture XX/XX
	 * with source AB gives A, B, slash, space, space, because the last two X positions find no
	 * source left and keep the space written first.
	 */
	@Override
	public boolean set(byte[] src, int offs, int len, boolean filling) {
		final byte[] mem = getMemory();
		boolean error = false;
		// fill the memory
		for (int k = curOffset; k < end; k++) {
			// Every position starts as a space, so X and A positions past the end of the source,
			// and unknown picture chars, stay blank.
			mem[k] = C_SPACE;
		}
        int vIdx = 0;
        char c;
        for (int j = curOffset, pIdx = 0; j < end; j++, pIdx++) {
			c = editEnabled ? picture[pIdx] : 'A'; 
			switch (c) {
			case 'X' :
			case 'A' :
                if (vIdx < len)
                    mem[j] = src[offs + vIdx++];
                break;
			// A 9 position with no source left gets C_0 rather than the space.
			case '9' :
				if (vIdx < len)
					mem[j] = src[offs + vIdx++];
				else
					mem[j] = C_0;
				break;
            case '0' :
                mem[j] = C_0; break;
            case '/' :
                mem[j] = C_SLASH; break;
            case 'B' :
                mem[j] = C_SPACE; break;
			default :
				break;
            }           
        }
		return (error && vIdx < len);
	}

    /**
     * The first branch compares against the ALL_TO_VALUE array itself. Only the first source whose
     * category is ALPHANUMERIC_EDITED is moved, and with no source a single space goes through
     * set.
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
	protected void updateEnd() {
		end = getEnd();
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
