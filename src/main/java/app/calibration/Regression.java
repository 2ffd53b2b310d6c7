/*
 * Least-squares fitting helpers for a straight line, a sine wave of given wavelength and a
 * polynomial, plus polynomial evaluation. The sine fit passes a three-column design matrix to
 * solveNormal, which builds the normal equations and solves them by Cramer's rule with the
 * recursive determinant. Polynomial fits run through polyCoefficients, which uses row swaps,
 * elimination and back substitution; polyFit and fitValues wrap it. No state is kept between
 * calls.
 */
package app.calibration;

import c.b.a.a.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;

public class Regression {
    /**
     * Closed-form least-squares line; yColumn needs at least xColumn.length values. Example: x
     * {0,1,2} and y {1,3,5} give n 3, Σx 3, Σy 9, Σxy 13 and Σx² 5, so slope (39 − 27) / (15 − 9)
     * = 2 and intercept (45 − 39) / 6 = 1.
     */
    public double[] fitLine(int[] xColumn, ArrayList<Double> yColumn) {
        int numPoints = xColumn.length;
        int sumX = 0;
        for (int value : xColumn) {
            sumX += value;
        }
        double sumY = 0;
        for (Double y : yColumn) {
            sumY += y;
        }
        double[] xySums = new double[numPoints];
        for (int i = 0; i < numPoints; i++) {
            xySums[i] = xColumn[i] * yColumn.get(i);
        }
        double xySum = ViewUtils.sumDoubles(xySums);
        double[] xSquaredSums = new double[numPoints];
        for (int i = 0; i < xSquaredSums.length; i++) {
            xSquaredSums[i] = Math.pow(xColumn[i], 2);
        }
        double xSquaredSum = ViewUtils.sumDoubles(xSquaredSums);
        // Calculate the slope (m) and y-intercept (b)
        double slope = (numPoints * xySum - sumX * sumY) / (numPoints * xSquaredSum - (long) sumX * sumX);
        double intercept = (xSquaredSum * sumY - sumX * xySum) / (numPoints * xSquaredSum - (long) sumX * sumX);
        return new double[] { slope, intercept };
    }
    /**
     * Fits y ≈ c + a·sin(ωx) + b·cos(ωx) with ω = 2π / wavelength and returns [amplitude, ω,
     * phase, offset, R²]. yValues needs at least xValues.length entries. Each design row is [1,
     * sin(ωx), cos(ωx)], so solveNormal yields [c, a, b].
     */
    public ArrayList<Double> computeFit(int[] xValues, float[] yValues, double wavelength) {
        int numPoints = xValues.length;

        ArrayList<Double> xLogY = new ArrayList<Double>();
        for (int i = 0; i < numPoints; i++)
            xLogY.add(Math.log(Math.abs(yValues[i])));

        int length = yValues.length;
        double total = 0;
        for (int i = 0; i < length; i++)
            total += yValues[i];
        double average = total / length;

        double frequency = (2.0f * Math.PI) / wavelength;

        int rows = xValues.length;
        int cols = 3;

        ArrayList<Double> coeffList = new ArrayList<Double>();
        double[] dpts = new double[cols * rows];
        for (int j = 0; j < rows; j++) {
            dpts[(j * cols)+0] = 1;
            dpts[(j * cols)+1] = Math.sin(xValues[j]*frequency);
            dpts[(j * cols)+2] = Math.cos(xValues[j]*frequency);
        }

        Double[] coeffs = solveNormal(dpts, yValues, cols);
        Collections.addAll(coeffList, coeffs);
        coeffList.add(frequency);
        double a = coeffList.get(1);
        double b = coeffList.get(2);
        // a·sin + b·cos equals A·sin(ωx + φ) with A = √(a² + b²) and φ = atan2(b, a); for example,
        // a 3 and b 4 give A 5 and φ ≈ 0.927 rad.
        coeffList.set(1, Math.sqrt(a*a+b*b));
        coeffList.set(2, Math.atan2(b, a));

        double[] residuals = new double[numPoints];
        for (int i = 0; i < numPoints; i++)
            residuals[i] = yValues[i] - (coeffList.get(0) + coeffList.get(1) * Math.sin(coeffList.get(3) * xValues[i] + coeffList.get(2)));

        double ssres = 0;
        double sstot = 0;
        for (int i = 0; i < numPoints; i++) {
            ssres += (residuals[i] * residuals[i]);
            sstot += ((yValues[i] - average) * (yValues[i] - average));
        }

        double Rsqrd;
        // Taking the root here and squaring it on return leaves 1 − ssres / sstot when that is not
        // negative. When every y equals the mean, sstot is 0 and R² is reported as 0.
        if (sstot > 0)
            Rsqrd = Math.sqrt(1 - (ssres/sstot));
        else
            Rsqrd = 0;

        ArrayList<Double> data = new ArrayList<Double>();
        data.add(coeffList.get(1));
        data.add(coeffList.get(3));
        data.add(coeffList.get(2));
        data.add(coeffList.get(0));
        data.add(Rsqrd * Rsqrd);
        return data;
    }
    /**
     * Builds AᵀA (p × p, row-major) and Aᵀy, reading A as y.length rows of p values. A singular
     * AᵀA has determinant 0 and gives NaN or infinite coefficients.
     */
    public Double[] solveNormal(double[] A, float[] y, int p) {
        int n = y.length;
        double[] dA = new double[p * p];
        double[] dy = new double[p];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < p; j++) {
                for (int k = 0; k < p; k++)
                    dA[(j * p) + k] += A[(i * p) + j] * A[(i * p) + k];
                dy[j] += A[(i * p) + j] * y[i];
            }
        }

        double denominator = determinant(dA, p);
        Double[] coeffs = new Double[p];
        double[] d = new double[p];
        // Column i is swapped for Aᵀy, and its determinant over the original one gives coefficient
        // i. The saved column in d is written back before the next i.
        for (int i = 0; i < p; i++) {
            for (int j = 0; j < p; j++) {
                d[j] = dA[(j * p) + i];
                dA[(j * p) + i] = dy[j];
            }
            double detN = determinant(dA, p);
            double detD = denominator;
            double z = detN / detD;
            coeffs[i] = z;
            for (int j = 0; j < p; j++)
                dA[(j * p) + i] = d[j];
        }
        return coeffs;
    }
    /**
     * Powers build up by repeated multiplication: a {1, 2, 3} at x 2 gives 1 + 4 + 12 = 17, and an
     * empty a gives 0.
     */
    public double polynomialValue(double[] a, double x) {
        //P = a(0) * x^0 + a(1) * x^1 + a(2) * x^2 + a(3) * x^3 + a(4) * x^4 + ...
        double p = 0.0;
        double e = 1;
        for (double v : a) {
            p += v * e;
            e *= x;
        }
        return p;
    }
    /**
     * Fits once, then evaluates at x[0] to x[dataLength − 1], so dataLength must not exceed
     * x.length.
     */
    public ArrayList<Double> fitValues(double[] x, double[] y, int degree, int dataLength) {
        ArrayList<Double> fixedy = new ArrayList<Double>();
        double[] a = polyCoefficients(x, y, degree);
        for (int i = 0; i < dataLength; i++) {
            fixedy.add(0.0);
            for (int j = 0; j <= degree; j++)
                fixedy.set(i, fixedy.get(i) + a[j] * Math.pow(x[i], j));
        }
        return fixedy;
    }
    public double[] polyFit(ArrayList<Long> X0, ArrayList<Double> Y0, int degree)
    {
        if (X0.size() != Y0.size())
            throw new IllegalArgumentException("Size x != y");
        double[] X = new double[X0.size()];
        double[] Y = new double[Y0.size()];
        for (int i = 0; i < X0.size(); i++) {
            X[i] = X0.get(i);
            Y[i] = Y0.get(i);
        }
        return polyCoefficients(X, Y, degree);
    }
    /**
     * Builds the augmented matrix with [i][j] = Σx^(i+j) and last column Σx^i·y. For degree 1, x
     * {0,1,2} and y {1,3,5}, the rows are [3, 3 | 9] and [3, 5 | 13]. Elimination makes the second
     * row [0, 2 | 4], so a1 = 2 and a0 = (9 − 3·2) / 3 = 1.
     */
    public double[] polyCoefficients(double[] x, double[] y, int degree) {
        int datapoints = x.length;
        double[] sums = new double[2*degree+1];
        for (int i = 0; i < sums.length; i++) {
            sums[i] = 0.0;
            for (int j = 0; j < datapoints; j++)
                sums[i] += Math.pow(x[j], i);
        }
        double[][] mat = new double[degree+1][degree+2];
        double[] a = new double[degree+1];
        for (int i = 0; i <= degree; i++) {
            for (int j = 0; j <= degree; j++)
                mat[i][j] = sums[i+j];
        }
        double[] b = new double[degree+1];
        for (int i = 0; i < b.length; i++) {
            b[i] = 0.0;
            for (int j = 0; j < datapoints; j++)
                b[i] += Math.pow(x[j], i) * y[j];
        }
        for (int i = 0; i <= degree; i++)
            mat[i][mat[i].length-1] = b[i];

        // For each row i, any lower row with a larger signed entry in column i is swapped up
        // before elimination.
        for (int i = 0; i < a.length; i++) {
            for (int j = i+1; j < a.length; j++) {
                if (mat[i][i] < mat[j][i]) {
                    for (int k = 0; k < mat[i].length; k++) {
                        double temp = mat[i][k];
                        mat[i][k] = mat[j][k];
                        mat[j][k] = temp;
                    }
                }
            }
        }
        for (int i = 0; i < a.length-1; i++) {
            for (int j = i+1; j < a.length; j++) {
                double a1 = mat[j][i];
                double a2 = mat[i][i];
                for (int k = 0; k < mat[i].length; k++)
                    mat[j][k] = mat[j][k] - (a1 / a2) * mat[i][k];
            }
        }
        // Back substitution runs from the last row. a[j] for j < i is still 0 here, so only
        // already-solved unknowns are subtracted. A zero pivot gives NaN or infinite values.
        for (int i = a.length-1; i >= 0; i--) {
            a[i] = mat[i][mat[i].length-1];
            for (int j = 0; j < a.length; j++) {
                if (j != i)
                    a[i] = a[i] - mat[i][j] * a[j];
            }
            a[i] = a[i] / mat[i][i];
        }
        return a;
    }
    /**
     * Laplace expansion along the first row: each minor drops row 0 and column i, and signs
     * alternate. The recursive call allocates its own tptr, so reusing tptr per column is sound.
     * The work grows factorially with p.
     */
    public double determinant(double[] dptr, int p) {
        double r;
        if (p == 0)
            return 0;
        if (p == 1)
            return dptr[0];
        if (p == 2)
            return ((dptr[0] * dptr[3]) - (dptr[1] * dptr[2]));
        double[] tptr = new double[(p - 1) * (p - 1)];
        r = 0.0;
        int sign = 1;
        for (int i = 0; i < p; i++) {  /* for each column */
            /* Create new matrix! */
            int tp = 0;
            for (int j = 1; j < p; j++) {
                for (int k = 0; k < p; k++) {
                    if (k == i)
                        continue;
                    tptr[tp++] = dptr[(j * p) + k];
                }
            }
            /* Do recursive calculation */
            double rc = sign * dptr[i];
            double rm = determinant(tptr, p - 1);
            r += rc * rm;
            sign = -sign;
        }
        return r;
    }
    /**
     * Returns 0 through span − 1; for example, span 3 gives {0, 1, 2}.
     */
    public int[] indices(int span) {
        int[] result = new int[span];
        for (int i = 0; i < span; i++)
            result[i] = i;
        return result;
    }
}
