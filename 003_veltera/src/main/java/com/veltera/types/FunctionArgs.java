/*
 * Collects call arguments in insertion order in one Vector, as CobolNum values or CobolVar items,
 * and returns them as typed arrays; each put returns this so calls can be chained. Subscripted
 * puts recurse over a table's dimensions and add one element per selected occurrence. Any CobolVar
 * put sets the alphanumeric flag, which decides whether toString reads the list through vars() or
 * nums().
 */
package com.veltera.types;

import java.util.Vector;

public class FunctionArgs {

  private Vector values = new Vector();
  /**
   * Never cleared, so a single CobolVar argument makes the whole list print through vars().
   */
  private boolean alphanumeric;

  public FunctionArgs put(CobolVar variable) {
    alphanumeric = true;
    values.addElement( variable );
    return this;
  }

  public FunctionArgs put(CobolNum num) {
    values.addElement(num);
    return this;
  }

  public FunctionArgs put(NumericVar numericVar){
    values.addElement(numericVar.num());
    return this;
  }

  /**
   * A dim entry above 0 fixes that subscript, and 0 or below expands it over
   * 1..getDimensions()[level]. For example, dim {2,0} on a table sized {3,4} adds elements (2,1)
   * through (2,4), in that order.
   */
  public FunctionArgs put(NumericVar numericVar, int[] dim){
    int[] curDim = new int[dim.length];
    put(numericVar, dim, curDim, -1);
    return this;
  }

  public FunctionArgs put(CobolVar cobolVar, int[] dim){
    alphanumeric = true;
    int[] curDim = new int[dim.length];
    put(cobolVar, dim, curDim, -1);
    return this;
  }

  /**
   * curIdx starts at -1 and is pre-incremented, so each call fills one level of the shared curDim
   * array and the leaf reads a complete subscript.
   */
  private final void put(NumericVar numericVar, int[] dim,
                         int[] curDim, int curIdx){
    if (dim.length > ++curIdx){
      if(dim[curIdx] > 0) {
        curDim[curIdx] = dim[curIdx];
        put(numericVar, dim, curDim, curIdx);
      }else{
        int maxDim = numericVar.getDimensions()[curIdx];
        for (int i=1; i<= maxDim; i++){
          curDim[curIdx] = i;
          put(numericVar, dim, curDim, curIdx);
        }
      }
    }else {
      NumericVar at = numericVar.isInDynamicTable() ?
            (NumericVar)numericVar.intIAt(curDim)
            : (NumericVar)numericVar.intIAtNoClone(curDim);
      values.addElement(CobolNum.noo(at.num()));
    }
  }
  private final void put(CobolVar cobolVar, int dim[], int curDim[], int curIdx){
    if (dim.length > ++curIdx){
      if(dim[curIdx] > 0) {
        curDim[curIdx] = dim[curIdx];
        put(cobolVar, dim, curDim, curIdx);
      }else{
        int maxDim = cobolVar.getDimensions()[curIdx];
        for (int i=1; i<= maxDim; i++){
          curDim[curIdx] = i;
          put(cobolVar, dim, curDim, curIdx);
        }
      }
    }else values.addElement(cobolVar.intIAt(curDim));
  }

  /**
   * Every element is cast, so all puts must have been numeric. The backward loop still keeps
   * insertion order, because index i maps to index i.
   */
  public CobolNum[] nums() {
    CobolNum[] result = new CobolNum[values.size()];
    for (int i = values.size()-1; i >= 0; i--) {
      result[i] = (CobolNum)values.elementAt(i);
    }
    return result;
  }

  public CobolVar[] vars() {
    CobolVar[] result = new CobolVar[values.size()];
    for (int i = values.size()-1; i >= 0; i--) {
      result[i] = (CobolVar)values.elementAt(i);
    }
    return result;
  }

  public String toString(){
    StringBuffer sb = new StringBuffer("[");
    Object[] val;
    if (alphanumeric){
      val = vars();
    }else {
      val = nums();
    }

    for (int i = 0; i < val.length; i++) {
      sb.append(val[i].toString()).append(' ');
    }
    sb.append(']');
    return sb.toString();
  }
}
