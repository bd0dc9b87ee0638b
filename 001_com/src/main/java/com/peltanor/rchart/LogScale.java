package com.peltanor.rchart;

/**
 * A scale with logarithmic spacing in the given base.
 */
public class LogScale extends Scale
{

  public LogScale(){}

  /**
   * Note the argument order: max comes first.
   */
  public LogScale (int max, int min)
    {
      this.max = max;
      this.min = min;
    }
  public double base = 2;

  /**
   * Maps a value to a screen coordinate on a logarithmic axis.
   *
   * @param XD  the value
   * @return    the screen coordinate
   */
  public int getScreenCoord (double XD)
    {

      double oLS =  Math.log (max)/Math.log(base);

      double ML = 0;

      // A non-positive min counts as log 0, so the axis then starts at 1.
      if (min > 0) ML =  Math.log (min)/Math.log(base);

      double negml = 0;

      if (XD > 0) negml =  Math.log (XD)/Math.log(base);

      double XD2 =   negml  - ML;

      // Values below min, or not positive, clamp to the start of the axis.
      if (XD2 <=0) XD2 =0;

      // Example: base 2, min 1, max 16, screenMin 0 and screenMaxMargin 400 map the value 4 to
      // 2*400/4 = 200.
      int xd = (int) (XD2*(screenMaxMargin-screenMin) /  (oLS-ML));


      int i = 0;
      if (reverse == false) i = xd+screenMin;
      else i =  screenMax -screenMin - xd+screenMin ;
      return i;
    }

  /**
   * Maps a screen coordinate back to a value on a logarithmic axis.
   *
   * @param itemPosition  the screen coordinate
   * @return              the value
   */
  public double getValue (int itemPosition)
    {

      double XD2 = 0;
      if (reverse == false)   XD2 = itemPosition - screenMin;
      else  XD2 = screenMax  - itemPosition;

      double oLS =   Math.log (max)/Math.log(base);

      double ML = 0;
      if (min > 0) ML =  Math.log (min)/Math.log(base);

      double X = XD2 * ( oLS -ML)/ (screenMaxMargin-screenMin) + ML;

      // Positions before the start of the axis are not clamped and give values below min.
      return Math.pow (base, X);
    }
}
