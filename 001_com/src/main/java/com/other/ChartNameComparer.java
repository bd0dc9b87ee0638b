package com.other;

// Orders charts by name, ignoring case, in descending order.
public class ChartNameComparer implements Comparer, Cloneable
{

  public int compare( Object obj1, Object obj2 )
  {
    ChartStruct chart1 = (ChartStruct)obj1;
    ChartStruct chart2 = (ChartStruct)obj2;
    // Arguments are swapped so names sort Z to A.
    return chart2.mChartName.toUpperCase().compareTo(chart1.mChartName.toUpperCase());
  }
}
