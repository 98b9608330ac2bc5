/*
 * Double-byte counterpart of the alphanumeric edited item: each picture char drives a pair of
 * bytes, so the memory index steps by two while the picture index steps by one. Insertion
 * positions and padding take their pairs from Dbcs (zeroBA, slashBA, fillBA). set(PicX) turns
 * figurative sources into a pair that setAll spreads over the data positions, and set(byte[], int,
 * int, boolean) copies source bytes two at a time. When editEnabled is false, every position is
 * treated as N and filled or copied without insertion.
 */
package com.veltera.types;

import com.veltera.rts.IPicAlphaEdit;

public final class PicAlphaEditG extends PicG implements EncBytes, IPicAlphaEdit  {
    private static final long serialVersionUID = 123L;
	private char[] picture;
	protected int len;
    protected int end;
    private boolean editEnabled = true;

    public PicAlphaEditG(byte[] mem, int offs, int phisicLen, int[] dimSize, 
                        int[] dim, String name, String pic, boolean pComma) {
        super(mem, offs, phisicLen, dimSize, dim, name, pComma, false);
        picture = PictureAnalyzer.expandParenthesis(pic).toCharArray();
		len = getLen();
		end = getEnd();
    }
    
    public PicAlphaEditG(CobolVar parent, int offs, int phisicLen, 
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
	public void setLowValues() {
        setAll(Dbcs.lwBA);
	}
	@Override
	public void setHighValues() {
        setAll(Dbcs.hwBA);
	}	
    /**
     * Each negative figurative type handled here selects a fixed Dbcs pair. Non-negative types
     * below Dbcs.dbcs.length index that table, and -1 or larger types fall back to PicG's own
     * handling.
     */
    @Override
    protected void set(PicX px) {
    	int ft = px.getFigurativeType();
        switch (ft) {
        case -4:
        	setAll(Dbcs.quoteBA);
        	break;
        case -3:
        	setAll(Dbcs.zeroBA);
        	break;
        case -2:
        	setAll(Dbcs.fillBA);
        	break;
        case -1:
        	super.set(px);
        	break;
        default:
	        if (ft < Dbcs.dbcs.length) {
		    	setAll(Dbcs.dbcs[ft]);
		    } else {
		    	super.set(px);
		    }
        }
    }
    /**
     * A, N, G and unknown chars receive the fill pair, while B, 0 and / always get their own Dbcs
     * pairs, so a figurative fill leaves the insertion characters in place.
     */
    @Override
    protected void setAll(byte[] fill) {
        final byte[] mem = getMemory();
        char c;
        for (int j = curOffset, pIdx = 0; j < end; j+=2, pIdx++) {
			c = editEnabled ? picture[pIdx] : 'N';
			switch (c) {
			case 'A':
			case 'N':
			case 'G':
                mem[j] = fill[0]; 
                mem[j+1] = fill[1]; 
                break;
			case 'B':
                mem[j] = Dbcs.fillBA[0]; 
                mem[j+1] = Dbcs.fillBA[1]; 
                break;
			case '0':
                mem[j] = Dbcs.zeroBA[0]; 
                mem[j+1] = Dbcs.zeroBA[1]; 
                break;
			case '/':
                mem[j] = Dbcs.slashBA[0]; 
                mem[j+1] = Dbcs.slashBA[1]; 
                break;
			default:
                mem[j] = fill[0]; 
                mem[j+1] = fill[1]; 
                break;
			}
        }
    }
    /**
     * Unlike the single-byte class, this goes through super.internalSet, with editing off only for
     * the call when PictureAnalyzer.storeValueWithoutEdit is set.
     */
    @Override
    void internalSet(CobolVar cv) {
    	if (PictureAnalyzer.storeValueWithoutEdit) {
    		this.editEnabled = false;
    		super.internalSet(cv);
    		this.editEnabled = true;
    	} else {
    		super.internalSet(cv);
    	}
    }
	/**
	 * The len parameter hides the field and counts source bytes. Example: picture NBN with four
	 * source bytes puts bytes 0 and 1 in the first position, the fillBA pair in the second and
	 * bytes 2 and 3 in the third. With three bytes, the third position gets byte 2 followed by
	 * fillBA[0].
	 */
	@Override
	public boolean set(byte[] src, int offs, int len, boolean filling) {
		final byte[] mem = getMemory();
		boolean error = false;
		// fill the memory
		for (int k = curOffset; k < end; k+=2) {
			// Each pair starts as fillBA, so data positions the source does not reach, and unknown
			// picture chars, show the fill pair.
			mem[k] = Dbcs.fillBA[0];
			mem[k+1] = Dbcs.fillBA[1];
		}
        int vIdx = 0;
        char c;
        for (int j = curOffset, pIdx = 0; j < end; j+=2, pIdx++) {
			c = editEnabled ? picture[pIdx] : 'N';
			switch (c) {
			case 'G':
			case 'N' :
                // An odd source length leaves one byte for the last position, whose second byte is
                // taken from fillBA[0].
                if (vIdx < len) {
                    mem[j] = src[offs + vIdx++];
                    if (vIdx < len) {
	                    mem[j+1] = src[offs + vIdx++];
	                } else {
	                	mem[j+1] = Dbcs.fillBA[0];
	                }
	            }
                break;
			case '9' :
				// The same two-byte copy as N, but padding comes from zeroBA: fillBA[0] is not
				// used here, so a missing second byte becomes zeroBA[0] and a position with no
				// source left gets the whole zeroBA pair.
				if (vIdx < len) {
					mem[j] = src[offs + vIdx++];
					if (vIdx < len) {
	                    mem[j+1] = src[offs + vIdx++];
	                } else {
	                	mem[j+1] = Dbcs.zeroBA[0];
	                }
				} else {
					mem[j] = Dbcs.zeroBA[0];
					mem[j+1] = Dbcs.zeroBA[1];
				}
				break;
            case '0' :
            	mem[j] = Dbcs.zeroBA[0];
            	mem[j+1] = Dbcs.zeroBA[1]; 
            	break;
            case '/' :
            	mem[j] = Dbcs.slashBA[0];
            	mem[j+1] = Dbcs.slashBA[1]; 
            	break;
            case 'B' :
            	mem[j] = Dbcs.fillBA[0];
            	mem[j+1] = Dbcs.fillBA[1]; 
            	break;
			default :
				break;
            }           
        }
		return (error && vIdx < len);
	}

    @Override
    protected void initialize(int[] categories, CobolVar[] src) {
        // With no dynamic value and no source, the item is set from the ideographic space through
        // set(String). Its bytes therefore come from the runtime encoding.
        if (categories == ALL_TO_VALUE && dynValue != null) {
        	setValue(dynValue);
        } else if (src != null) {
        	// Only the first source whose category is ALPHANUMERIC_EDITED is moved.
        	for (int i = 0; i < categories.length; i++) {
				if (categories[i] == ALPHANUMERIC_EDITED) {
					src[i].moveTo(this);
					break;
				}
			}
        } else {
            set(String.valueOf('\u3000'));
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
