/*
 * Each overload produces an argsort of a primitive array. It pairs every value with its position
 * in a private wrapper object and sorts the wrappers with Arrays.sort. It then reads the positions
 * back out in sorted order. The six overloads share this same three-step path and differ only in
 * the wrapper type. The wrappers' compareTo methods decide the order, and the stability of the
 * object sort decides how ties fall.
 */
package xjava.utilities;

import java.util.Arrays;

/**
 * Each sort method returns the original indices of the array's elements,
 * ordered so that the referenced values are ascending. The input array is
 * left unchanged.
 */
public class xSort {
    
    /**
     * A zero-length input yields a zero-length result, and a null input throws
     * NullPointerException when length is read. For example, {7, -2, 7} becomes the wrappers
     * (7,0), (-2,1), (7,2). These sort to (-2,1), (7,0), (7,2), so the result is {1, 0, 2}.
     */
    public static int[] sort (byte[] in) {
        xSortByte[] in2 = new xSortByte[in.length];
        for (int ii = 0; ii < in.length; ii++)
            in2[ii] = new xSortByte(in[ii], ii);
        // Arrays.sort on objects is a stable merge sort, so wrappers that compare equal keep their
        // input order. The result therefore lists the indices of tied values in ascending order.
        Arrays.sort(in2);
        int[] out = new int[in.length];
        // Only the stored positions are copied out, and the wrappers are discarded after the
        // method returns.
        for (int ii = 0; ii < in.length; ii++)
            out[ii] = in2[ii].ind;
        return out;
    }
    
    public static int[] sort (short[] in) {
        xSortShort[] in2 = new xSortShort[in.length];
        for (int ii = 0; ii < in.length; ii++)
            in2[ii] = new xSortShort(in[ii], ii);
        Arrays.sort(in2);
        int[] out = new int[in.length];
        for (int ii = 0; ii < in.length; ii++)
            out[ii] = in2[ii].ind;
        return out;
    }
    
    /**
     * With {30, 10, 20}, the sorted wrappers are (10,1), (20,2), (30,0), which gives {1, 2, 0}.
     * Applying these indices to the input yields the values in ascending order.
     */
    public static int[] sort (int[] in) {
        xSortInt[] in2 = new xSortInt[in.length];
        for (int ii = 0; ii < in.length; ii++)
            in2[ii] = new xSortInt(in[ii], ii);
        Arrays.sort(in2);
        int[] out = new int[in.length];
        for (int ii = 0; ii < in.length; ii++)
            out[ii] = in2[ii].ind;
        return out;
    }
    
    public static int[] sort (long[] in) {
        xSortLong[] in2 = new xSortLong[in.length];
        for (int ii = 0; ii < in.length; ii++)
            in2[ii] = new xSortLong(in[ii], ii);
        Arrays.sort(in2);
        int[] out = new int[in.length];
        for (int ii = 0; ii < in.length; ii++)
            out[ii] = in2[ii].ind;
        return out;
    }
    
    public static int[] sort (float[] in) {
        xSortFloat[] in2 = new xSortFloat[in.length];
        for (int ii = 0; ii < in.length; ii++)
            in2[ii] = new xSortFloat(in[ii], ii);
        Arrays.sort(in2);
        int[] out = new int[in.length];
        for (int ii = 0; ii < in.length; ii++)
            out[ii] = in2[ii].ind;
        return out;
    }
    
    /**
     * Same pattern as the float overload, including the handling of NaN and signed zero.
     */
    public static int[] sort (double[] in) {
        xSortDouble[] in2 = new xSortDouble[in.length];
        for (int ii = 0; ii < in.length; ii++)
            in2[ii] = new xSortDouble(in[ii], ii);
        Arrays.sort(in2);
        int[] out = new int[in.length];
        for (int ii = 0; ii < in.length; ii++)
            out[ii] = in2[ii].ind;
        return out;
    }
    
    /**
     * Holds one value together with the position it came from. Only val takes part in ordering,
     * while ind is carried along untouched.
     */
    private static class xSortByte implements Comparable {
        
        public byte val;
        /**
         * Position of val in the caller's array, in the range 0 to length minus 1.
         */
        public int ind;
        
        public xSortByte (byte val, int ind) {
            this.val = val;
            this.ind = ind;
        }
        
        @Override
        public int compareTo(Object o) {
            xSortByte x = (xSortByte)o;
            // Using plain comparisons instead of subtracting the values keeps the sign correct for
            // every pair. This matters most for the int and long wrappers, where a difference such
            // as MAX_VALUE minus -1 would overflow.
            if (this.val > x.val)
                return 1;
            else if (this.val == x.val)
                return 0;
            else
                return -1;
        }
    }
    
    private static class xSortShort implements Comparable {
        
        public short val;
        public int ind;
        
        public xSortShort (short val, int ind) {
            this.val = val;
            this.ind = ind;
        }
        
        @Override
        public int compareTo(Object o) {
            xSortShort x = (xSortShort)o;
            if (this.val > x.val)
                return 1;
            else if (this.val == x.val)
                return 0;
            else
                return -1;
        }
    }
    
    private static class xSortInt implements Comparable {
        
        public int val;
        public int ind;
        
        public xSortInt (int val, int ind) {
            this.val = val;
            this.ind = ind;
        }
        
        @Override
        public int compareTo(Object o) {
            xSortInt x = (xSortInt)o;
            if (this.val > x.val)
                return 1;
            else if (this.val == x.val)
                return 0;
            else
                return -1;
        }
    }
    
    private static class xSortLong implements Comparable {
        
        public long val;
        public int ind;
        
        public xSortLong (long val, int ind) {
            this.val = val;
            this.ind = ind;
        }
        
        @Override
        public int compareTo(Object o) {
            // For a long, returning the difference cast to int could flip its sign, so the
            // three-way branch is needed here.
            xSortLong x = (xSortLong)o;
            if (this.val > x.val)
                return 1;
            else if (this.val == x.val)
                return 0;
            else
                return -1;
        }
    }
    
    private static class xSortFloat implements Comparable {
        
        public float val;
        public int ind;
        
        public xSortFloat (float val, int ind) {
            this.val = val;
            this.ind = ind;
        }
        
        @Override
        public int compareTo(Object o) {
            xSortFloat x = (xSortFloat)o;
            // Because == is used, -0.0f and 0.0f count as equal. They tie and keep their input
            // order. NaN sorts after every number, and NaNs tie.
            if (this.val > x.val || Float.isNaN(this.val) && !Float.isNaN(x.val))
                return 1;
            else if (this.val == x.val || Float.isNaN(this.val))
                return 0;
            else
                return -1;
        }
    }
    
    private static class xSortDouble implements Comparable {
        
        public double val;
        public int ind;
        
        public xSortDouble (double val, int ind) {
            this.val = val;
            this.ind = ind;
        }
        
        @Override
        public int compareTo(Object o) {
            xSortDouble x = (xSortDouble)o;
            // Mirrors the float rule: a NaN is greater than any number, and two NaNs tie. Without
            // the isNaN checks, a NaN would compare as neither greater nor equal to anything, so
            // it would return -1 both ways and break the ordering contract that Arrays.sort relies
            // on.
            if (this.val > x.val || Double.isNaN(this.val) && !Double.isNaN(x.val))
                return 1;
            else if (this.val == x.val || Double.isNaN(this.val))
                return 0;
            else
                return -1;
        }
    }
}
