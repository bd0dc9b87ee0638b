package com.peltanor.rchart;

/**
 * Dense matrix of doubles, for the least squares fit of CurvePlotter.
 */
public class RMatrix {

	private double[][] v;
	private int rows;
	private int cols;

	public RMatrix(int rows, int cols) {
		this.rows = rows;
		this.cols = cols;
		v = new double[rows][cols];
	}

	public void setValue(int row, int col, double value) {
		v[row][col] = value;
	}

	public double getValue(int row, int col) {
		return v[row][col];
	}

	public RMatrix transpose() {
		// The result is cols by rows.
		RMatrix t = new RMatrix(cols, rows);
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < cols; j++) t.v[j][i] = v[i][j];
		return t;
	}

	/** This matrix times m; the columns of this must match the rows of m. */
	public RMatrix mult(RMatrix m) {
		// The result is rows by m.cols, and each entry sums over this matrix's cols.
		RMatrix r = new RMatrix(rows, m.cols);
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < m.cols; j++) {
				double sum = 0;
				for (int k = 0; k < cols; k++) sum += v[i][k] * m.v[k][j];
				r.v[i][j] = sum;
			}
		return r;
	}

	/**
	 * Inverse of this square matrix, by Gauss-Jordan elimination with partial pivoting. A
	 * singular matrix gives zeros where no pivot is found.
	 */
	public RMatrix invert() {
		int n = rows;
		// Each row is extended with the identity; after elimination, the right half holds the
		// inverse.
		double[][] a = new double[n][2 * n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) a[i][j] = v[i][j];
			a[i][n + i] = 1;
		}
		for (int c = 0; c < n; c++) {
			int p = c;
			// The row with the largest value in column c becomes the pivot, which keeps the
			// division well away from tiny values.
			for (int i = c + 1; i < n; i++) if (Math.abs(a[i][c]) > Math.abs(a[p][c])) p = i;
			double[] t = a[c];
			a[c] = a[p];
			a[p] = t;
			double d = a[c][c];
			if (d == 0) continue;
			// For example, [[2, 0], [0, 4]] gives [[0.5, 0], [0, 0.25]].
			for (int j = 0; j < 2 * n; j++) a[c][j] /= d;
			for (int i = 0; i < n; i++) {
				if (i == c) continue;
				double f = a[i][c];
				if (f == 0) continue;
				for (int j = 0; j < 2 * n; j++) a[i][j] -= f * a[c][j];
			}
		}
		RMatrix r = new RMatrix(n, n);
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++) r.v[i][j] = a[i][n + j];
		return r;
	}
}
