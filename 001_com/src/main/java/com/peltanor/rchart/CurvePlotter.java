/*
 * Draws a line series either as a smoothed curve or as a fitted straight line, chosen per series
 * by lineType in paintSerie, which overrides the painting inherited from LinePlotter. Coordinates
 * arrive as a two-row int array, with x values in row 0 and y values in row 1. Both curve modes
 * sample each piece segments times into vertex arrays that keep two spare slots. When the series
 * has a fill style, those slots are closed with the inherited fillEnds values and filled before
 * the outline is stroked.
 */
package com.peltanor.rchart;

import com.peltanor.rchart.drawing.ChartGraphics;
import com.peltanor.rchart.drawing.Polygon;

public class CurvePlotter extends LinePlotter {

    /**
     * Number of vertices produced per curve piece; the vertex arrays are sized 1 + segments *
     * pieces + 2.
     */
    public int segments = 24;

    private static final int FIRST_SPLINE_KIND = 0;
    private static final int SECOND_SPLINE_KIND = 1;

    // Uniform cubic B-spline basis functions
    private float basisWeight(int i, float t) {
        // The weights sum to 1 for any t: at t = 0 they are 1/6, 4/6, 1/6, 0, and at t = 1 they
        // are 0, 1/6, 4/6, 1/6, so adjacent pieces join.
        switch (i) {
            case -2:
                return (((-t + 3) * t - 3) * t + 1) / 6.0F;
            case -1:
                return ((3 * t - 6) * t * t + 4) / 6.0F;
            case 0:
                return (((-3 * t + 3) * t + 3) * t + 1) / 6.0F;
            case 1:
                return t * t * t / 6.0F;
        }
        return 0;
    }

    /**
     * Blends control points serieIndex-2 through serieIndex+1, so serieIndex must be at least 2
     * and serieIndex+1 a valid index.
     */
    private int[] interpolatePoint(int serieIndex, float t, int[][] p) {
        float x = 0;
        float y = 0;
        for (int i = -2; i <= 1; i++) {
            x = x + basisWeight(i, t) * p[0][serieIndex + i];
            y = y + basisWeight(i, t) * p[1][serieIndex + i];
        }
        int[] result = new int[2];
        result[0] = Math.round(x);
        result[1] = Math.round(y);
        return result;
    }

    // Least squares linear fit, drawn as a single line from the first to the last x
    private void drawPolynomialFit(ChartGraphics g, int[][] p, LineDataSerie serie) {
        // With degree 1, the columns of A are 1 and x, and the normal equations (AᵀA)⁻¹AᵀB give
        // the intercept in row 0 and the slope in row 1.
        int m = 1;
        int samples = p[0].length;
        RMatrix A = new RMatrix(samples, m + 1);
        RMatrix B = new RMatrix(samples, 1);
        for (int i = 0; i < samples; i++) {
            for (int j = 0; j <= m; j++) {
                A.setValue(i, j, Math.pow(p[0][i], j));
            }
            B.setValue(i, 0, p[1][i]);
        }
        RMatrix At = A.transpose();
        RMatrix coefficients = At.mult(A).invert().mult(At).mult(B);
        double amx = coefficients.getValue(0, 0);
        double bmx = coefficients.getValue(1, 0);
        int x1 = p[0][0];
        int y1 = (int) Math.round(amx + x1 * bmx);
        int x2 = p[0][samples - 1];
        int y2 = (int) Math.round(amx + x2 * bmx);
        serie.style.draw(g, x1, y1, x2, y2);
    }

    private void drawCatmullRom(ChartGraphics g, int[][] p, LineDataSerie serie) {
        // Pads both ends with a duplicate of the end point, so n input points become n+2 control
        // points and n-1 pieces.
        int[][] points = new int[2][p[0].length + 2];
        for (int i = 0; i < p[0].length; i++) {
            points[0][i + 1] = p[0][i];
            points[1][i + 1] = p[1][i];
        }
        points[0][0] = points[0][1];
        points[1][0] = points[1][1];
        points[0][points[0].length - 1] = p[0][p[0].length - 1];
        points[1][points[0].length - 1] = p[1][p[0].length - 1];

        // For n = 3 and segments = 24: 5 control points, 2 pieces, 1 + 48 + 2 = 51 slots, and
        // lastIndex ends at 49.
        int orgx[] = new int[1 + segments * (points[0].length - 3) + 2];
        int orgy[] = new int[1 + segments * (points[0].length - 3) + 2];
        Polygon poly = new Polygon();
        int lastIndex = 0;

        // At t = 0 this gives 1/6·p0 + 4/6·p0 + 1/6·p1, which is near the first point but not on
        // it.
        int[] startingPoint = interpolatePoint(2, 0, points);
        orgx[lastIndex] = startingPoint[0];
        orgy[lastIndex] = startingPoint[1];
        lastIndex++;

        for (int k = 2; k < points[0].length - 1; k++) {
            for (int i = 1; i <= segments; i++) {
                float t = (float) i / segments;
                int[] pt = interpolatePoint(k, t, points);
                orgx[lastIndex] = pt[0];
                orgy[lastIndex] = pt[1];
                lastIndex++;
            }
        }

        // Make sure we close the path when painting
        if (serie.fillStyle != null) {
            // The fill runs before the end vertices are replaced below, so it uses the smoothed
            // ends, and it closes down to the fillEnds y values at the last and first x.
            orgx[lastIndex + 1] = orgx[0];
            orgy[lastIndex + 1] = fillEnds[1][0];
            orgx[lastIndex] = orgx[lastIndex - 1];
            orgy[lastIndex] = fillEnds[1][1];
            serie.fillStyle.fillPolygon(g, orgx, orgy, lastIndex + 2);
        }

        // The stroke is pinned to the real first and last data points, and it takes only lastIndex
        // vertices, leaving out the two fill slots.
        orgx[0] = points[0][0];
        orgy[0] = points[1][0];

        orgx[lastIndex - 1] = points[0][points[0].length - 1];
        orgy[lastIndex - 1] = points[1][points[1].length - 1];

        serie.style.drawOpenPolygon(g, orgx, orgy, lastIndex);
    }

    private void drawNaturalSpline(ChartGraphics g, int[][] p, LineDataSerie serie) {

        // x and y are splined separately against the point index, so the curve is parametric and
        // can bend back in x.
        float[][] Bx = computeSplineCoefficients(p[0].length - 1, p[0]);
        float[][] By = computeSplineCoefficients(p[1].length - 1, p[1]);

        int orgx[] = new int[1 + segments * Bx[0].length + 2];
        int orgy[] = new int[1 + segments * Bx[0].length + 2];

        orgx[0] = Math.round(evaluateCubic(Bx[0][0], Bx[1][0], Bx[2][0], Bx[3][0], 0));
        orgy[0] = Math.round(evaluateCubic(By[0][0], By[1][0], By[2][0], By[3][0], 0));

        int lastIndex = 0;
        for (int i = 0; i < Bx[0].length; i++) {
            for (int j = 1; j <= segments; j++) {
                float t = (float) j / segments;
                orgx[lastIndex] = Math.round(evaluateCubic(Bx[0][i], Bx[1][i], Bx[2][i], Bx[3][i], t));
                orgy[lastIndex] = Math.round(evaluateCubic(By[0][i], By[1][i], By[2][i], By[3][i], t));
                lastIndex++;
            }
        }

        // Make sure we close the path when painting
        if (serie.fillStyle != null) {
            // Unlike the Catmull-Rom path, both closing vertices take their x and y from fillEnds.
            orgx[lastIndex + 1] = fillEnds[0][0];
            orgy[lastIndex + 1] = fillEnds[1][0];
            orgx[lastIndex] = fillEnds[0][1];
            orgy[lastIndex] = fillEnds[1][1];
            serie.fillStyle.fillPolygon(g, orgx, orgy, lastIndex + 2);
        }

        // Slot 0, which the loop filled with the sample at t = 1/segments of the first piece, is
        // set to the first data point for the stroke only.
        orgx[0] = p[0][0];
        orgy[0] = p[1][0];

        serie.style.drawOpenPolygon(g, orgx, orgy, lastIndex);

    }

    @Override
    protected void paintSerie(ChartGraphics g, int[][] points, LineDataSerie serie) {

        // A single point draws nothing, and any lineType other than 1, 2 or 3 draws nothing.
        if (points[0].length > 1) {
            if (serie.lineType == 1) {
                drawNaturalSpline(g, points, serie);
            }
            if (serie.lineType == 2) {
                drawCatmullRom(g, points, serie);
            }
            if (serie.lineType == 3) {
                drawPolynomialFit(g, points, serie);
            }
        }
    }

    private float[][] computeSplineCoefficients(int length, int[] p) {
        // Direct solution algorithm for cubic splines
        int n = length;
        float[] gamma = new float[n + 1];
        float[] delta = new float[n + 1];
        float[] D = new float[n + 1];

        gamma[0] = 0.5F;
        for (int i = 1; i < n; i++) {
            gamma[i] = 1 / (4 - gamma[i - 1]);
        }
        gamma[n] = 1 / (2 - gamma[n - 1]);
        delta[0] = 3 * (p[1] - p[0]) * gamma[0];

        for (int i = 1; i < n; i++) {
            delta[i] = (3 * (p[i + 1] - p[i - 1]) - delta[i - 1]) * gamma[i];
        }
        delta[n] = (3 * (p[n] - p[n - 1]) - delta[n - 1]) * gamma[n];
        D[n] = delta[n];
        for (int i = n - 1; i >= 0; i--) {
            D[i] = delta[i] - gamma[i] * D[i + 1];
        }
        // Calculate the coefficients
        float[][] ret = new float[4][n];
        for (int i = 0; i < n; i++) {
            ret[0][i] = p[i];
            ret[1][i] = D[i];
            // These c and d make a + b + c + d equal p[i+1], so each piece meets the next point at
            // u = 1.
            ret[2][i] = 3 * (p[i + 1] - p[i]) - 2 * D[i] - D[i + 1];
            ret[3][i] = 2 * (p[i] - p[i + 1]) + D[i] + D[i + 1];
        }
        return ret;
    }

    // Evaluate the spline at point u. a, b, c, d are the coefficients
    // calculated by computeSplineCoefficients
    private float evaluateCubic(float a, float b, float c, float d, float u) {
        // Horner form of a + b·u + c·u² + d·u³.
        return ((d * u + c) * u + b) * u + a;
    }

}
