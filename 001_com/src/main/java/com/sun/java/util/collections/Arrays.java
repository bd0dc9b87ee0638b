/*
 * Provides static array utilities: in-place ascending sorts, binary search, element-wise equality,
 * range filling and a fixed-size List view over an array. Each primitive sort runs a three-way
 * quicksort written out per element type. The double and float sorts first move NaN to the tail
 * and count negative zeros, so that -0.0 ends up before 0.0. Object sorts run a stable merge sort
 * that uses a clone of the array as scratch space. Every ranged method checks its half-open range
 * with checkRange before touching the array, and the binary searches expect data sorted in the
 * order these sorts produce.
 */
package com.sun.java.util.collections;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Comparator;
import java.util.List;

public class Arrays {
  /**
   * Every member is static; the private constructor keeps the class from being instantiated.
   */
  private Arrays() {}
  
  /**
   * The quicksort helpers take a start index and an element count, not an end index, so the
   * whole-array form passes data.length as the count.
   */
  public static void sort(long[] data) {
    quickSortLongs(data, 0, data.length);
  }
  
  public static void sort(long[] data, int start, int end) {
    // The range must be checked first: with start > end the count below would be negative, and the
    // helper's insertion-sort branch would silently do nothing instead of failing.
    checkRange(data.length, start, end);
    // Converts the half-open range [start, end) to a count; for start 2 and end 5 the helper sorts
    // the three slots 2, 3 and 4.
    quickSortLongs(data, start, end - start);
  }
  
  public static void sort(int[] data) {
    quickSortInts(data, 0, data.length);
  }
  
  public static void sort(int[] data, int start, int end) {
    checkRange(data.length, start, end);
    quickSortInts(data, start, end - start);
  }
  
  public static void sort(short[] data) {
    quickSortShorts(data, 0, data.length);
  }
  
  public static void sort(short[] data, int start, int end) {
    checkRange(data.length, start, end);
    quickSortShorts(data, start, end - start);
  }
  
  public static void sort(char[] data) {
    quickSortChars(data, 0, data.length);
  }
  
  public static void sort(char[] data, int start, int end) {
    checkRange(data.length, start, end);
    quickSortChars(data, start, end - start);
  }
  
  public static void sort(byte[] data) {
    quickSortBytes(data, 0, data.length);
  }
  
  public static void sort(byte[] data, int start, int end) {
    checkRange(data.length, start, end);
    quickSortBytes(data, start, end - start);
  }

  public static void sort(double[] data) {
    sortDoubles(data, 0, data.length);
  }

  public static void sort(double[] data, int start, int end) {
    checkRange(data.length, start, end);
    // Unlike the integer overloads, sortDoubles takes the end index itself, because its NaN pass
    // moves that end inward.
    sortDoubles(data, start, end);
  }

  public static void sort(float[] data) {
    sortFloats(data, 0, data.length);
  }

  public static void sort(float[] data, int start, int end) {
    checkRange(data.length, start, end);
    sortFloats(data, start, end);
  }

  /**
   * Sorts [start, end) so that NaN values go last and -0.0 comes before 0.0. Plain comparisons
   * cannot give that order, because NaN compares false with everything and -0.0 == 0.0. It moves
   * NaNs to the tail and rewrites each -0.0 as 0.0 while counting them, quicksorts the remaining
   * range, then writes the counted -0.0 values back over the first zeros.
   */
  private static void sortDoubles(double[] data, int start, int end) {
    int negZeros = 0;
    long negZeroBits = Double.doubleToLongBits(-0.0d);
    int i = start;
    while(i < end) {
      if(data[i] != data[i]) {  // NaN check
        // A NaN is swapped with the last slot of the shrinking range and i is not advanced, so the
        // value pulled in from the end, possibly another NaN, is tested next; {NaN, 1, NaN}
        // becomes {1, NaN, NaN} with end at 1.
        end--;
        data[i] = data[end];
        data[end] = Double.NaN;
      } else {
        // The == test is true for both zeros, so the bit pattern tells them apart; turning each
        // -0.0 into 0.0 gives the quicksort a single zero value to place.
        if(data[i] == 0.0d && Double.doubleToLongBits(data[i]) ==
            negZeroBits) {
          negZeros++;
          data[i] = 0.0d;
        }
        i++;
      }
    }
    // end now excludes the NaN tail, so only ordinary values and zeros are quicksorted.
    quickSortDoubles(data, start, end - start);
    if(negZeros != 0) {
      // put the negative zeros back in front of the positive ones
      int index = binarySearchDoubles(data, 0.0d, start, end - 1);
      // A nonzero count guarantees at least one zero, so the search always hits, but possibly not
      // on the first zero. This loop walks left past all zeros and stops one slot before the
      // first, and the next loop overwrites that many leading zeros with -0.0. For {-1, 0, 0, 0}
      // with one -0.0 counted, the search hits index 1, the walk stops at 0, and slot 1 becomes
      // -0.0.
      while(--index >= start && data[index] == 0.0d) { }
      for(int i2 = 0; i2 < negZeros; i2++) { data[++index] = -0.0d; }
    }
  }

  /**
   * Float counterpart of sortDoubles, with the same NaN tail, -0.0 counting and restoration steps
   * using int bit patterns.
   */
  private static void sortFloats(float[] data, int start, int end) {
    int negZeros = 0;
    int negZeroBits = Float.floatToIntBits(-0.0f);
    int i = start;
    while(i < end) {
      if(data[i] != data[i]) {  // NaN check
        end--;
        data[i] = data[end];
        data[end] = Float.NaN;
      } else {
        if(data[i] == 0.0f && Float.floatToIntBits(data[i]) ==
            negZeroBits) {
          negZeros++;
          data[i] = 0.0f;
        }
        i++;
      }
    }
    quickSortFloats(data, start, end - start);
    if(negZeros != 0) {
      // put the negative zeros back in front of the positive ones
      int index = binarySearchFloats(data, 0.0f, start, end - 1);
      while(--index >= start && data[index] == 0.0f) { }
      for(int i2 = 0; i2 < negZeros; i2++) { data[++index] = -0.0f; }
    }
  }

  /**
   * Three-way quicksort of the length elements starting at start. It picks a pivot, partitions
   * into runs that are less than, equal to and greater than it, and recurses only on the less and
   * greater runs, so duplicates of the pivot are never sorted again.
   */
  private static void quickSortLongs(long[] data, int start, int length) {
    // Ranges of fewer than seven elements are insertion-sorted by adjacent swaps; the j > start
    // bound keeps the swaps inside the range, and a count of zero or one does nothing.
    if(length < 7) {
      for(int i = start; i < length + start; i++) {
        for(int j=i;j>start && (data[j-1]>data[j]);j--) {
          swapLongs(data, j, j - 1);
        }
      }
      return;
    }

    // Exactly seven elements use the middle slot as pivot, and more than seven use the median of
    // the first, middle and last. Above 40, each of those three is first replaced by the median of
    // three samples s = length/8 apart. For length 50 at start 0, s is 6 and the samples are 0, 6,
    // 12; 19, 25, 31; and 37, 43, 49.
    int m = start + length / 2;
    if(length > 7) {
      int l = start;
      int n = start + length - 1;
      if(length > 40) {
        int s = length/8;
        l = medianLongs(data, l, l + s, l + (2 * s));
        m = medianLongs(data, m - s, m, m + s);
        n = medianLongs(data, n - (2 * s), n - s, n);
      }
      m = medianLongs(data, l, m, n);
    }

    long pivot = data[m];
    // Partition invariant: values equal to the pivot sit in [start, a) and (d, end), smaller ones
    // in [a, b), larger ones in (c, d], and [b, c] is still unscanned.
    int a = start, b = a, c = start + length - 1, d = c;
    while(true) {
      // Scans right past values no greater than the pivot, moving each equal one to slot a so the
      // left block of equals grows.
      while(b <= c && data[b] <= pivot) {
        if(data[b] == pivot) {
          swapLongs(data, a++, b);
        }
        b++;
      }
      // Scans left past values no smaller than the pivot, moving each equal one to slot d; the c
      // >= b guard stops it at the left scan's position.
      while(c >= b && data[c] >= pivot) {
        if(data[c] == pivot) {
          swapLongs(data, c, d--);
        }
        c--;
      }
      if(b > c) {
        break;
      }
      // Here data[b] is above the pivot and data[c] below it, so one swap puts both on their
      // proper sides.
      swapLongs(data, b++, c--);
    }

    int s;
    // The two vector swaps move the equal blocks from the ends into the middle. For start 0, n 10,
    // a 2, b 5, c 4 and d 7, the first swaps slots 0..1 with 3..4 (s = 2), the second swaps 5..6
    // with 8..9 (s = 2), leaving less in 0..2, equal in 3..6 and greater in 7..9.
    int n = start + length;
    s = Math.min(a - start, b - a);
    vecSwapLongs(data, start, b - s, s);
    s = Math.min(d - c, n - d - 1);
    vecSwapLongs(data, b, n - s, s);

    // b - a is the size of the less run, now at the front; d - c is the size of the greater run,
    // now at the back, which therefore starts at n - s.
    if((s = b - a) > 1) {
      quickSortLongs(data, start, s);
    }
    if((s = d - c) > 1) {
      quickSortLongs(data, n - s, s);
    }
  }

  private static void swapLongs(long[] data, int a, int b) {
    long t = data[a];
    data[a] = data[b];
    data[b] = t;
  }

  /**
   * Swaps the n-element runs starting at a and b pairwise; the partition step only passes runs
   * that do not overlap.
   */
  private static void vecSwapLongs(long[] data, int a, int b, int n) {
    for(int i=0;i<n;i++,a++,b++) {
      swapLongs(data, a, b);
    }
  }

  /**
   * Returns the index, not the value, of the median of three slots. For values 3, 1, 2 at l, m and
   * n, the first test fails, 1 is not above 2, and 3 is, so n is returned.
   */
  private static int medianLongs(long[] data, int l, int m, int n) {
    return data[l] < data[m] ?
        (data[m] < data[n] ? m : data[l] < data[n] ? n : l) : 
        (data[m] > data[n] ? m : data[l] > data[n] ? n : l);
  }

  /**
   * Same three-way scheme as quickSortLongs, applied to int values.
   */
  private static void quickSortInts(int[] data, int start, int length) {
    if(length < 7) {
      for(int i = start; i < length + start; i++) {
        for(int j=i;j>start && (data[j-1]>data[j]);j--) {
          swapInts(data, j, j - 1);
        }
      }
      return;
    }

    int m = start + length / 2;
    if(length > 7) {
      int l = start;
      int n = start + length - 1;
      if(length > 40) {
        int s = length/8;
        l = medianInts(data, l, l + s, l + (2 * s));
        m = medianInts(data, m - s, m, m + s);
        n = medianInts(data, n - (2 * s), n - s, n);
      }
      m = medianInts(data, l, m, n);
    }

    int pivot = data[m];
    int a = start, b = a, c = start + length - 1, d = c;
    while(true) {
      while(b <= c && data[b] <= pivot) {
        if(data[b] == pivot) {
          swapInts(data, a++, b);
        }
        b++;
      }
      while(c >= b && data[c] >= pivot) {
        if(data[c] == pivot) {
          swapInts(data, c, d--);
        }
        c--;
      }
      if(b > c) {
        break;
      }
      swapInts(data, b++, c--);
    }

    int s;
    int n = start + length;
    s = Math.min(a - start, b - a);
    vecSwapInts(data, start, b - s, s);
    s = Math.min(d - c, n - d - 1);
    vecSwapInts(data, b, n - s, s);

    if((s = b - a) > 1) {
      quickSortInts(data, start, s);
    }
    if((s = d - c) > 1) {
      quickSortInts(data, n - s, s);
    }
  }

  private static void swapInts(int[] data, int a, int b) {
    int t = data[a];
    data[a] = data[b];
    data[b] = t;
  }

  private static void vecSwapInts(int[] data, int a, int b, int n) {
    for(int i=0;i<n;i++,a++,b++) {
      swapInts(data, a, b);
    }
  }

  private static int medianInts(int[] data, int l, int m, int n) {
    return data[l] < data[m] ?
        (data[m] < data[n] ? m : data[l] < data[n] ? n : l) : 
        (data[m] > data[n] ? m : data[l] > data[n] ? n : l);
  }

  /**
   * Same three-way scheme as quickSortLongs, applied to short values.
   */
  private static void quickSortShorts(short[] data, int start, int length) {
    if(length < 7) {
      for(int i = start; i < length + start; i++) {
        for(int j=i;j>start && (data[j-1]>data[j]);j--) {
          swapShorts(data, j, j - 1);
        }
      }
      return;
    }

    int m = start + length / 2;
    if(length > 7) {
      int l = start;
      int n = start + length - 1;
      if(length > 40) {
        int s = length/8;
        l = medianShorts(data, l, l + s, l + (2 * s));
        m = medianShorts(data, m - s, m, m + s);
        n = medianShorts(data, n - (2 * s), n - s, n);
      }
      m = medianShorts(data, l, m, n);
    }

    short pivot = data[m];
    int a = start, b = a, c = start + length - 1, d = c;
    while(true) {
      while(b <= c && data[b] <= pivot) {
        if(data[b] == pivot) {
          swapShorts(data, a++, b);
        }
        b++;
      }
      while(c >= b && data[c] >= pivot) {
        if(data[c] == pivot) {
          swapShorts(data, c, d--);
        }
        c--;
      }
      if(b > c) {
        break;
      }
      swapShorts(data, b++, c--);
    }

    int s;
    int n = start + length;
    s = Math.min(a - start, b - a);
    vecSwapShorts(data, start, b - s, s);
    s = Math.min(d - c, n - d - 1);
    vecSwapShorts(data, b, n - s, s);

    if((s = b - a) > 1) {
      quickSortShorts(data, start, s);
    }
    if((s = d - c) > 1) {
      quickSortShorts(data, n - s, s);
    }
  }

  private static void swapShorts(short[] data, int a, int b) {
    short t = data[a];
    data[a] = data[b];
    data[b] = t;
  }

  private static void vecSwapShorts(short[] data, int a, int b, int n) {
    for(int i=0;i<n;i++,a++,b++) {
      swapShorts(data, a, b);
    }
  }

  private static int medianShorts(short[] data, int l, int m, int n) {
    return data[l] < data[m] ?
        (data[m] < data[n] ? m : data[l] < data[n] ? n : l) : 
        (data[m] > data[n] ? m : data[l] > data[n] ? n : l);
  }

  /**
   * Same three-way scheme as quickSortLongs; char values compare as unsigned numbers, so the order
   * runs from 0 up to 65535.
   */
  private static void quickSortChars(char[] data, int start, int length) {
    if(length < 7) {
      for(int i = start; i < length + start; i++) {
        for(int j=i;j>start && (data[j-1]>data[j]);j--) {
          swapChars(data, j, j - 1);
        }
      }
      return;
    }

    int m = start + length / 2;
    if(length > 7) {
      int l = start;
      int n = start + length - 1;
      if(length > 40) {
        int s = length/8;
        l = medianChars(data, l, l + s, l + (2 * s));
        m = medianChars(data, m - s, m, m + s);
        n = medianChars(data, n - (2 * s), n - s, n);
      }
      m = medianChars(data, l, m, n);
    }

    char pivot = data[m];
    int a = start, b = a, c = start + length - 1, d = c;
    while(true) {
      while(b <= c && data[b] <= pivot) {
        if(data[b] == pivot) {
          swapChars(data, a++, b);
        }
        b++;
      }
      while(c >= b && data[c] >= pivot) {
        if(data[c] == pivot) {
          swapChars(data, c, d--);
        }
        c--;
      }
      if(b > c) {
        break;
      }
      swapChars(data, b++, c--);
    }

    int s;
    int n = start + length;
    s = Math.min(a - start, b - a);
    vecSwapChars(data, start, b - s, s);
    s = Math.min(d - c, n - d - 1);
    vecSwapChars(data, b, n - s, s);

    if((s = b - a) > 1) {
      quickSortChars(data, start, s);
    }
    if((s = d - c) > 1) {
      quickSortChars(data, n - s, s);
    }
  }

  private static void swapChars(char[] data, int a, int b) {
    char t = data[a];
    data[a] = data[b];
    data[b] = t;
  }

  private static void vecSwapChars(char[] data, int a, int b, int n) {
    for(int i=0;i<n;i++,a++,b++) {
      swapChars(data, a, b);
    }
  }

  private static int medianChars(char[] data, int l, int m, int n) {
    return data[l] < data[m] ?
        (data[m] < data[n] ? m : data[l] < data[n] ? n : l) : 
        (data[m] > data[n] ? m : data[l] > data[n] ? n : l);
  }

  /**
   * Same three-way scheme as quickSortLongs; byte values are signed, so -128 sorts first.
   */
  private static void quickSortBytes(byte[] data, int start, int length) {
    if(length < 7) {
      for(int i = start; i < length + start; i++) {
        for(int j=i;j>start && (data[j-1]>data[j]);j--) {
          swapBytes(data, j, j - 1);
        }
      }
      return;
    }

    int m = start + length / 2;
    if(length > 7) {
      int l = start;
      int n = start + length - 1;
      if(length > 40) {
        int s = length/8;
        l = medianBytes(data, l, l + s, l + (2 * s));
        m = medianBytes(data, m - s, m, m + s);
        n = medianBytes(data, n - (2 * s), n - s, n);
      }
      m = medianBytes(data, l, m, n);
    }

    byte pivot = data[m];
    int a = start, b = a, c = start + length - 1, d = c;
    while(true) {
      while(b <= c && data[b] <= pivot) {
        if(data[b] == pivot) {
          swapBytes(data, a++, b);
        }
        b++;
      }
      while(c >= b && data[c] >= pivot) {
        if(data[c] == pivot) {
          swapBytes(data, c, d--);
        }
        c--;
      }
      if(b > c) {
        break;
      }
      swapBytes(data, b++, c--);
    }

    int s;
    int n = start + length;
    s = Math.min(a - start, b - a);
    vecSwapBytes(data, start, b - s, s);
    s = Math.min(d - c, n - d - 1);
    vecSwapBytes(data, b, n - s, s);

    if((s = b - a) > 1) {
      quickSortBytes(data, start, s);
    }
    if((s = d - c) > 1) {
      quickSortBytes(data, n - s, s);
    }
  }

  private static void swapBytes(byte[] data, int a, int b) {
    byte t = data[a];
    data[a] = data[b];
    data[b] = t;
  }

  private static void vecSwapBytes(byte[] data, int a, int b, int n) {
    for(int i=0;i<n;i++,a++,b++) {
      swapBytes(data, a, b);
    }
  }

  private static int medianBytes(byte[] data, int l, int m, int n) {
    return data[l] < data[m] ?
        (data[m] < data[n] ? m : data[l] < data[n] ? n : l) : 
        (data[m] > data[n] ? m : data[l] > data[n] ? n : l);
  }

  /**
   * Called only by sortDoubles after NaN has been removed and -0.0 rewritten. The <, <= and >=
   * tests used here cannot place NaN and do not separate the two zeros.
   */
  private static void quickSortDoubles(double[] data, int start, int length) {
    if(length < 7) {
      for(int i = start; i < length + start; i++) {
        for(int j=i;j>start && (data[j-1]>data[j]);j--) {
          swapDoubles(data, j, j - 1);
        }
      }
      return;
    }

    int m = start + length / 2;
    if(length > 7) {
      int l = start;
      int n = start + length - 1;
      if(length > 40) {
        int s = length/8;
        l = medianDoubles(data, l, l + s, l + (2 * s));
        m = medianDoubles(data, m - s, m, m + s);
        n = medianDoubles(data, n - (2 * s), n - s, n);
      }
      m = medianDoubles(data, l, m, n);
    }

    double pivot = data[m];
    int a = start, b = a, c = start + length - 1, d = c;
    while(true) {
      while(b <= c && data[b] <= pivot) {
        if(data[b] == pivot) {
          swapDoubles(data, a++, b);
        }
        b++;
      }
      while(c >= b && data[c] >= pivot) {
        if(data[c] == pivot) {
          swapDoubles(data, c, d--);
        }
        c--;
      }
      if(b > c) {
        break;
      }
      swapDoubles(data, b++, c--);
    }

    int s;
    int n = start + length;
    s = Math.min(a - start, b - a);
    vecSwapDoubles(data, start, b - s, s);
    s = Math.min(d - c, n - d - 1);
    vecSwapDoubles(data, b, n - s, s);

    if((s = b - a) > 1) {
      quickSortDoubles(data, start, s);
    }
    if((s = d - c) > 1) {
      quickSortDoubles(data, n - s, s);
    }
  }

  private static void swapDoubles(double[] data, int a, int b) {
    double t = data[a];
    data[a] = data[b];
    data[b] = t;
  }

  private static void vecSwapDoubles(double[] data, int a, int b, int n) {
    for(int i=0;i<n;i++,a++,b++) {
      swapDoubles(data, a, b);
    }
  }

  private static int medianDoubles(double[] data, int l, int m, int n) {
    return data[l] < data[m] ?
        (data[m] < data[n] ? m : data[l] < data[n] ? n : l) : 
        (data[m] > data[n] ? m : data[l] > data[n] ? n : l);
  }

  /**
   * Called only by sortFloats, under the same NaN and -0.0 conditions as quickSortDoubles.
   */
  private static void quickSortFloats(float[] data, int start, int length) {
    if(length < 7) {
      for(int i = start; i < length + start; i++) {
        for(int j=i;j>start && (data[j-1]>data[j]);j--) {
          swapFloats(data, j, j - 1);
        }
      }
      return;
    }

    int m = start + length / 2;
    if(length > 7) {
      int l = start;
      int n = start + length - 1;
      if(length > 40) {
        int s = length/8;
        l = medianFloats(data, l, l + s, l + (2 * s));
        m = medianFloats(data, m - s, m, m + s);
        n = medianFloats(data, n - (2 * s), n - s, n);
      }
      m = medianFloats(data, l, m, n);
    }

    float pivot = data[m];
    int a = start, b = a, c = start + length - 1, d = c;
    while(true) {
      while(b <= c && data[b] <= pivot) {
        if(data[b] == pivot) {
          swapFloats(data, a++, b);
        }
        b++;
      }
      while(c >= b && data[c] >= pivot) {
        if(data[c] == pivot) {
          swapFloats(data, c, d--);
        }
        c--;
      }
      if(b > c) {
        break;
      }
      swapFloats(data, b++, c--);
    }

    int s;
    int n = start + length;
    s = Math.min(a - start, b - a);
    vecSwapFloats(data, start, b - s, s);
    s = Math.min(d - c, n - d - 1);
    vecSwapFloats(data, b, n - s, s);

    if((s = b - a) > 1) {
      quickSortFloats(data, start, s);
    }
    if((s = d - c) > 1) {
      quickSortFloats(data, n - s, s);
    }
  }

  private static void swapFloats(float[] data, int a, int b) {
    float t = data[a];
    data[a] = data[b];
    data[b] = t;
  }

  private static void vecSwapFloats(float[] data, int a, int b, int n) {
    for(int i=0;i<n;i++,a++,b++) {
      swapFloats(data, a, b);
    }
  }

  private static int medianFloats(float[] data, int l, int m, int n) {
    return data[l] < data[m] ?
        (data[m] < data[n] ? m : data[l] < data[n] ? n : l) : 
        (data[m] > data[n] ? m : data[l] > data[n] ? n : l);
  }

  /**
   * Sorts by each element's Comparable order using a stable merge sort. The clone is the scratch
   * array, and because it starts as an exact copy, either array can act as the source at every
   * level. An element that is not Comparable fails the cast with ClassCastException.
   */
  public static void sort(Object[] data) throws CloneNotSupportedException {
    mergeSortObjects((Object[])data.clone(), data, 0, data.length);
  }

  public static void sort(Object[] data, int start, int end)
      throws CloneNotSupportedException {
    checkRange(data.length, start, end);
    // The whole array is cloned even for a subrange, but only indexes in [start, end) of the clone
    // are read.
    mergeSortObjects((Object[])data.clone(), data, start, end);
  }

  /**
   * Sorts [low, high) into dest, using src as scratch. Each recursive call swaps the two roles, so
   * both halves end up sorted in src and are then merged back into dest. This works only if src
   * and dest hold the same elements in the range on entry, which the top-level clone provides.
   */
  private static void mergeSortObjects(Object[] src, Object[] dest,
      int low, int high) {
    int length = high - low;
    // Runs of fewer than seven elements are insertion-sorted in dest; swapping only when compareTo
    // is above zero keeps equal elements in their original order.
    if(length < 7) {
      for(int i = low; i < high; i++) {
        for(int j = i; j > low && ((Comparable)dest[j - 1])
            .compareTo((Comparable)dest[j]) > 0; j--) {
          swapObjects(dest, j, j - 1);
        }
      }
      return;
    }
  
    int mid = (low + high) / 2;
    mergeSortObjects(dest, src, low, mid);
    mergeSortObjects(dest, src, mid, high);
  
    // If the last element of the left half is no greater than the first of the right, the halves
    // are already in order and are copied as one block; for left {1, 4} and right {5, 9}, 4 <= 5
    // skips the merge.
    if(((Comparable)src[mid - 1]).compareTo((Comparable)src[mid]) <= 0) {
      System.arraycopy(src, low, dest, low, length);
    } else {
      // On ties the merge takes from the left half, which keeps the sort stable; q >= high means
      // the right half is used up, and p < mid keeps reads inside the left half.
      for(int i = low, p = low, q = mid; i < high; i++) {
        if(q >= high || (p < mid && ((Comparable)src[p])
            .compareTo(src[q]) <= 0)) {
          dest[i] = src[p++];
        } else {
          dest[i] = src[q++];
        }
      }
    }
  }

  private static void swapObjects(Object[] data, int a, int b) {
    Object t = data[a]; data[a] = data[b]; data[b] = t;
  }

  /**
   * Same stable merge sort, ordered by comp instead of natural order, so elements need not be
   * Comparable.
   */
  public static void sort(Object[] data, Comparator comp)
      throws CloneNotSupportedException {
    mergeSortObjectsWithComparator((Object[])data.clone(), data, 0,
      data.length, comp);
  }

  public static void sort(Object[] data, int start, int end,
      Comparator comp) throws CloneNotSupportedException {
    checkRange(data.length, start, end);
    mergeSortObjectsWithComparator((Object[])data.clone(), data, start,
      end, comp);
  }

  /**
   * Mirrors mergeSortObjects with comp.compare in place of compareTo, including the swapping of
   * src and dest roles, the small-run insertion sort and the already-ordered shortcut.
   */
  private static void mergeSortObjectsWithComparator(Object[] src,
      Object[] dest, int low, int high, Comparator comp) {
    int length = high - low;
    if(length < 7) {
      for(int i = low; i < high; i++) {
        for(int j = i; j > low && comp.compare(dest[j - 1], dest[j]) > 0;
            j--) {
          swapObjects(dest, j, j - 1);
        }
      }
      return;
    }
  
    int mid = (low + high) / 2;
    mergeSortObjectsWithComparator(dest, src, low, mid, comp);
    mergeSortObjectsWithComparator(dest, src, mid, high, comp);
  
    if(comp.compare(src[mid - 1], src[mid]) <= 0) {
      System.arraycopy(src, low, dest, low, length);
    } else {
      for(int i = low, p = low, q = mid; i < high; i++) {
        if(q >= high || (p < mid && comp.compare(src[p], src[q]) <= 0)) {
          dest[i] = src[p++];
        } else {
          dest[i] = src[q++];
        }
      }
    }
  }

  /**
   * Validates a half-open range [start, end) against an array length, and start == end passes as
   * an empty range. The order of the tests matters: start 5 with end 3 on a length-2 array throws
   * IllegalArgumentException rather than an index error.
   */
  private static void checkRange(int length, int start, int end) {
    if(start > end) {
      throw new IllegalArgumentException("fromIndex(" + start +
        ") > toIndex(" + end + ")");
    }
    if(start < 0) {
      throw new ArrayIndexOutOfBoundsException(start);
    }
    if(end > length) {
      throw new ArrayIndexOutOfBoundsException(end);
    }
  }

  /**
   * The array must be sorted ascending. Returns the index of a match, which may be any one of
   * several duplicates, or -(insertion point + 1), which is always negative. For {1, 3, 5} with
   * key 4, low ends at 2 and the result is -3; an empty array gives -1.
   */
  public static int binarySearch(long[] data, long key) {
    int low = 0, high = data.length - 1;
    while(low <= high) {
      int mid = (low + high) / 2;
      long value = data[mid];
      if(value < key) {
        low = mid + 1;
      } else if(value > key) {
        high = mid - 1;
      } else {
        return mid;
      }
    }
    return -(low+1);
  }

  /**
   * Same contract and steps as the long overload, for int arrays.
   */
  public static int binarySearch(int[] data, int key) {
    int low = 0, high = data.length - 1;
    while(low <= high) {
      int mid = (low + high) / 2;
      int value = data[mid];
      if(value < key) {
        low = mid + 1;
      } else if(value > key) {
        high = mid - 1;
      } else {
        return mid;
      }
    }
    return -(low+1);
  }

  public static int binarySearch(short[] data, short key) {
    int low = 0, high = data.length - 1;
    while(low <= high) {
      int mid = (low + high) / 2;
      short value = data[mid];
      if(value < key) {
        low = mid + 1;
      } else if(value > key) {
        high = mid - 1;
      } else {
        return mid;
      }
    }
    return -(low+1);
  }

  /**
   * Same contract as the long overload, with chars compared as unsigned values, matching
   * sort(char[]).
   */
  public static int binarySearch(char[] data, char key) {
    int low = 0, high = data.length - 1;
    while(low <= high) {
      int mid = (low + high) / 2;
      char value = data[mid];
      if(value < key) {
        low = mid + 1;
      } else if(value > key) {
        high = mid - 1;
      } else {
        return mid;
      }
    }
    return -(low+1);
  }

  public static int binarySearch(byte[] data, byte key) {
    int low = 0, high = data.length - 1;
    while(low <= high) {
      int mid = (low + high) / 2;
      byte value = data[mid];
      if(value < key) {
        low = mid + 1;
      } else if(value > key) {
        high = mid - 1;
      } else {
        return mid;
      }
    }
    return -(low+1);
  }

  /**
   * Searches in the order that sort(double[]) produces, so -0.0 and NaN keys can be found.
   */
  public static int binarySearch(double[] data, double key) {
    return binarySearchDoubles(data, key, 0, data.length - 1);
  }

  /**
   * When neither < nor > holds, the values are equal or one is NaN, so the long bit patterns
   * decide. The sign bit makes -0.0 rank below 0.0, and NaN ranks above every other value,
   * matching where sortDoubles puts them. low and high are both inclusive, which is why
   * sortDoubles passes end - 1.
   */
  private static int binarySearchDoubles(double[] data, double key, int low,
      int high) {
    while(low <= high) {
      int mid = (low + high) / 2;
      double value = data[mid];
      int cmp;
      if(value < key) {
        cmp = -1;
      } else if(value > key) {
        cmp = 1;
      } else {
        long r, keyv;
        cmp = ((r = Double.doubleToLongBits(value)) ==
          (keyv = Double.doubleToLongBits(key))) ? 0 : r < keyv ? -1 : 1;
      }
      if(cmp < 0) {
        low = mid + 1;
      } else if(cmp > 0) {
        high = mid - 1;
      } else {
        return mid;
      }
    }
    return -(low+1);
  }

  /**
   * Float counterpart of the double search, ranking -0.0 and NaN by int bit patterns in the order
   * sortFloats produces.
   */
  public static int binarySearch(float[] data, float key) {
    return binarySearchFloats(data, key, 0, data.length - 1);
  }

  private static int binarySearchFloats(float[] data, float key, int low,
      int high) {
    while(low <= high) {
      int mid = (low + high) / 2;
      float value = data[mid];
      int cmp;
      if(value < key) {
        cmp = -1;
      } else if(value > key) {
        cmp = 1;
      } else {
        int r, keyv;
        cmp = ((r = Float.floatToIntBits(value)) ==
          (keyv = Float.floatToIntBits(key))) ? 0 : r < keyv ? -1 : 1;
      }
      if(cmp < 0) {
        low = mid + 1;
      } else if(cmp > 0) {
        high = mid - 1;
      } else {
        return mid;
      }
    }
    return -(low+1);
  }

  /**
   * Calls compareTo on the array element with the key as argument, so elements must be Comparable
   * and the array sorted in natural order for the result to mean anything.
   */
  public static int binarySearch(Object[] data, Object key) {
    int low = 0, high = data.length - 1;
    while(low <= high) {
      int mid = (low + high) / 2;
      Object value = data[mid];
      int cmp = ((Comparable)value).compareTo(key);
      if(cmp < 0) {
        low = mid + 1;
      } else if(cmp > 0) {
        high = mid - 1;
      } else {
        return mid;
      }
    }
    return -(low+1);
  }

  /**
   * Calls comp.compare(element, key); the array must be sorted by the same comparator.
   */
  public static int binarySearch(Object[] data, Object key, Comparator comp) {
    int low = 0, high = data.length - 1;
    while(low <= high) {
      int mid = (low + high) / 2;
      Object value = data[mid];
      int cmp = comp.compare(value, key);
      if(cmp < 0) {
        low = mid + 1;
      } else if(cmp > 0) {
        high = mid - 1;
      } else {
        return mid;
      }
    }
    return -(low+1);
  }

  /**
   * The same reference, including both null, counts as equal; exactly one null does not; otherwise
   * the lengths and every pair of elements must match.
   */
  public static boolean equals(long[] a, long[] b) {
    if(a == b) {
      return true;
    }
    if(a == null || b == null) {
      return false;
    }
    int length = a.length;
    if(b.length != length) {
      return false;
    }
    for(int i = 0; i < length; i++) {
      if(a[i] != b[i]) {
        return false;
      }
    }
    return true;
  }

  public static boolean equals(int[] a, int[] b) {
    if(a == b) {
      return true;
    }
    if(a == null || b == null) {
      return false;
    }
    int length = a.length;
    if(b.length != length) {
      return false;
    }
    for(int i = 0; i < length; i++) {
      if(a[i] != b[i]) {
        return false;
      }
    }
    return true;
  }

  public static boolean equals(short[] a, short[] b) {
    if(a == b) {
      return true;
    }
    if(a == null || b == null) {
      return false;
    }
    int length = a.length;
    if(b.length != length) {
      return false;
    }
    for(int i = 0; i < length; i++) {
      if(a[i] != b[i]) {
        return false;
      }
    }
    return true;
  }

  public static boolean equals(char[] a, char[] b) {
    if(a == b) {
      return true;
    }
    if(a == null || b == null) {
      return false;
    }
    int length = a.length;
    if(b.length != length) {
      return false;
    }
    for(int i = 0; i < length; i++) {
      if(a[i] != b[i]) {
        return false;
      }
    }
    return true;
  }

  public static boolean equals(byte[] a, byte[] b) {
    if(a == b) {
      return true;
    }
    if(a == null || b == null) {
      return false;
    }
    int length = a.length;
    if(b.length != length) {
      return false;
    }
    for(int i = 0; i < length; i++) {
      if(a[i] != b[i]) {
        return false;
      }
    }
    return true;
  }

  public static boolean equals(boolean[] a, boolean[] b) {
    if(a == b) {
      return true;
    }
    if(a == null || b == null) {
      return false;
    }
    int length = a.length;
    if(b.length != length) {
      return false;
    }
    for(int i = 0; i < length; i++) {
      if(a[i] != b[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Compares bit patterns rather than using ==, so NaN matches NaN and 0.0 does not match -0.0;
   * {NaN} equals {NaN} here although NaN == NaN is false.
   */
  public static boolean equals(double[] a, double[] b) {
    if(a == b) {
      return true;
    }
    if(a == null || b == null) {
      return false;
    }
    int length = a.length;
    if(b.length != length) {
      return false;
    }
    for(int i = 0; i < length; i++) {
      if(Double.doubleToLongBits(a[i]) != Double.doubleToLongBits(b[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Same bit-pattern comparison as the double overload, so NaN matches NaN and 0.0 differs from
   * -0.0.
   */
  public static boolean equals(float[] a, float[] b) {
    if(a == b) {
      return true;
    }
    if(a == null || b == null) {
      return false;
    }
    int length = a.length;
    if(b.length != length) {
      return false;
    }
    for(int i = 0; i < length; i++) {
      if(Float.floatToIntBits(a[i]) != Float.floatToIntBits(b[i])) {
        return false;
      }
    }
    return true;
  }

  public static boolean equals(Object[] a, Object[] b) {
    if(a == b) {
      return true;
    }
    if(a == null || b == null) {
      return false;
    }
    int length = a.length;
    if(b.length != length) {
      return false;
    }
    for(int i = 0; i < length; i++) {
      Object o1 = a[i];
      Object o2 = b[i];
      // Elements match when both are null or when o1.equals(o2) holds; testing o1 for null first
      // avoids calling equals on null.
      boolean eq = o1 == null ? o2 == null : o1.equals(o2);
      if(!eq) {
        return false;
      }
    }
    return true;
  }

  /**
   * Each whole-array fill delegates to its ranged form, which checks the range and then assigns
   * every slot in [start, end); an empty range leaves the array unchanged.
   */
  public static void fill(long[] data, long val) {
    fill(data, 0, data.length, val);
  }

  public static void fill(long[] data, int start, int end, long val) {
    checkRange(data.length, start, end);
    for(int i = start; i < end; i++) {
      data[i] = val;
    }
  }

  public static void fill(int[] data, int val) {
    fill(data, 0, data.length, val);
  }

  public static void fill(int[] data, int start, int end, int val) {
    checkRange(data.length, start, end);
    for(int i = start; i < end; i++) {
      data[i] = val;
    }
  }

  public static void fill(short[] data, short val) {
    fill(data, 0, data.length, val);
  }

  public static void fill(short[] data, int start, int end, short val) {
    checkRange(data.length, start, end);
    for(int i = start; i < end; i++) {
      data[i] = val;
    }
  }

  public static void fill(char[] data, char val) {
    fill(data, 0, data.length, val);
  }

  public static void fill(char[] data, int start, int end, char val) {
    checkRange(data.length, start, end);
    for(int i = start; i < end; i++) {
      data[i] = val;
    }
  }

  public static void fill(byte[] data, byte val) {
    fill(data, 0, data.length, val);
  }

  public static void fill(byte[] data, int start, int end, byte val) {
    checkRange(data.length, start, end);
    for(int i = start; i < end; i++) {
      data[i] = val;
    }
  }

  public static void fill(boolean[] data, boolean val) {
    fill(data, 0, data.length, val);
  }

  public static void fill(boolean[] data, int start, int end, boolean val) {
    checkRange(data.length, start, end);
    for(int i = start; i < end; i++) {
      data[i] = val;
    }
  }

  public static void fill(double[] data, double val) {
    fill(data, 0, data.length, val);
  }

  public static void fill(double[] data, int start, int end, double val) {
    checkRange(data.length, start, end);
    for(int i = start; i < end; i++) {
      data[i] = val;
    }
  }

  public static void fill(float[] data, float val) {
    fill(data, 0, data.length, val);
  }

  public static void fill(float[] data, int start, int end, float val) {
    checkRange(data.length, start, end);
    for(int i = start; i < end; i++) {
      data[i] = val;
    }
  }

  public static void fill(Object[] data, Object val) {
    fill(data, 0, data.length, val);
  }

  /**
   * The same val reference is stored in every slot, so all the slots share one object.
   */
  public static void fill(Object[] data, int start, int end, Object val) {
    checkRange(data.length, start, end);
    for(int i = start; i < end; i++) {
      data[i] = val;
    }
  }

  /**
   * Returns a fixed-size List backed directly by data; set writes into the caller's array, and
   * later changes to the array show through get.
   */
  public static List asList(Object[] data) {
    return new ArrayList(data);
  }

  /**
   * Size and contents come straight from the wrapped array. Add and remove are left to
   * AbstractList's defaults, which throw UnsupportedOperationException, so the list cannot change
   * size.
   */
  private static class ArrayList extends AbstractList implements Serializable {
    private Object[] array;
    ArrayList(Object[] data) { array = data; }
    public int size() { return array.length; }
    /**
     * Returns a copy, so changing the returned array does not touch the backing array.
     */
    public Object[] toArray() { return (Object[])array.clone(); }
    /**
     * An index outside the array raises the array's own ArrayIndexOutOfBoundsException.
     */
    public Object get(int index) { return array[index]; }
    /**
     * Returns the element that was replaced.
     */
    public Object set(int index, Object element) {
      Object old = array[index];
      array[index] = element;
      return old;
    }
  }
}
