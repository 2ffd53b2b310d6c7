/*
 * Checks the fit helpers on points that lie exactly on a line or polynomial, so every expected
 * coefficient is exact. A single Regression instance runs fitLine, polyFit and polynomialValue,
 * and a mismatched input is checked to throw.
 */
package app.calibration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The fits behind the drift bar (fitLine) and the tracker's prediction (polyFit, polynomialValue). */
public class RegressionTest {
    @Test
    public void fitsLinesAndPolynomials() {
        Regression regression = new Regression();
        assertArrayEquals(new double[]{2, 1}, regression.fitLine(regression.indices(3), new ArrayList<>(List.of(1.0, 3.0, 5.0))), 1e-9);

        double[] line = regression.polyFit(new ArrayList<>(List.of(1L, 101L, 201L, 301L)), new ArrayList<>(List.of(500.0, 510.0, 520.0, 530.0)), 1);
        // The four points rise by 10 for every 100, so the slope is 0.1 and the intercept is 500 -
        // 0.1 = 499.9; polyFit returns the constant term first.
        assertArrayEquals(new double[]{499.9, 0.1}, line, 1e-6);
        // 499.9 + 0.1 × 500 = 549.9.
        assertEquals(549.9, regression.polynomialValue(line, 500), 1e-6);
        assertEquals(1 + 2 * 3 + 3 * 9, regression.polynomialValue(new double[]{1, 2, 3}, 3), 0);

        // One x value against no y values has mismatched lengths, so polyFit throws.
        assertThrows(IllegalArgumentException.class, () -> regression.polyFit(new ArrayList<>(List.of(1L)), new ArrayList<>(), 1));
    }
}
