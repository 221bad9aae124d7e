/*
 * Computes a projective transform from the first four point pairs. The last coefficient is fixed
 * at 1, which leaves eight unknowns. These are solved as an 8x9 augmented system by Gauss-Jordan
 * elimination with partial pivoting. point() then divides by the projective denominator.
 */
package net.ralmevan.atomgrader.omr

import kotlin.math.abs

class Homography(from: List<Point>, to: List<Point>) {
    private val coefficients: DoubleArray = run {
        val matrix = Array(8) { DoubleArray(9) }
        repeat(4) { index ->
            val (x, y) = from[index]
            val (u, v) = to[index]
            // Each pair gives two rows from u(gx+hy+1)=ax+by+c and v(gx+hy+1)=dx+ey+f.
            matrix[index * 2] = doubleArrayOf(
                x, y, 1.0, 0.0, 0.0, 0.0, -u * x, -u * y, u
            )
            matrix[index * 2 + 1] = doubleArrayOf(
                0.0, 0.0, 0.0, x, y, 1.0, -v * x, -v * y, v
            )
        }
        for (col in 0 until 8) {
            // Swaps in the row with the largest absolute value in this column to limit rounding
            // error.
            val pivot = (col until 8).maxBy { abs(matrix[it][col]) }
            val swapped = matrix[col]
            matrix[col] = matrix[pivot]
            matrix[pivot] = swapped
            val divisor = matrix[col][col]
            // Degenerate input, such as three collinear points, leaves a near-zero pivot and
            // throws IllegalArgumentException.
            require(abs(divisor) > 1e-10)
            for (item in col..8) matrix[col][item] /= divisor
            for (row in 0 until 8) {
                if (row == col) continue
                val factor = matrix[row][col]
                for (item in col..8) matrix[row][item] -= factor * matrix[col][item]
            }
        }
        // After full reduction, the last column holds the coefficients a through h.
        DoubleArray(8) { row -> matrix[row][8] }
    }

    fun point(p: Point): Point {
        val denominator = coefficients[6] * p.x + coefficients[7] * p.y + 1
        // Points that map to infinity return the origin.
        if (abs(denominator) < 1e-10) return Point(0.0, 0.0)
        return Point(
            (coefficients[0] * p.x + coefficients[1] * p.y + coefficients[2]) / denominator,
            (coefficients[3] * p.x + coefficients[4] * p.y + coefficients[5]) / denominator
        )
    }
}
