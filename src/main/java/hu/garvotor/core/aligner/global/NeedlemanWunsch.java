package hu.garvotor.core.aligner.global;

/**
 * Global alignment with linear gap scores (scores are added: a mismatch or indel score is
 * negative). matrix[i][j] is the best score of the first i reference and first j query bases.
 */
public class NeedlemanWunsch {
	/**
	 * Tolerance for float sums: equal scores reached along different paths can round differently.
	 */
	private static final float EPS = 1e-4f;

	public static float[][] computeMatrix(String reference, String query, float matchScore, float mismatchScore, float indelScore) {
		int n = reference.length();
		int m = query.length();
		float[][] f = new float[n + 1][m + 1];
		// Leading gaps: i reference bases against nothing score i * indelScore.
		for (int i = 1; i <= n; i++) {
			f[i][0] = i * indelScore;
		}
		for (int j = 1; j <= m; j++) {
			f[0][j] = j * indelScore;
		}
		for (int i = 1; i <= n; i++) {
			for (int j = 1; j <= m; j++) {
				float d = f[i - 1][j - 1] + (reference.charAt(i - 1) == query.charAt(j - 1) ? matchScore : mismatchScore);
				// One indelScore is added to the better of the up and left cells.
				f[i][j] = Math.max(d, Math.max(f[i - 1][j], f[i][j - 1]) + indelScore);
			}
		}
		return f;
	}

	/**
	 * Of the optimal paths, the one lying lowest in the matrix (reference down the rows): it
	 * moves down, aligning reference bases to gaps, as early as it can. The traceback from the
	 * corner therefore tries, on ties, the left move (query base against a gap) first, then the
	 * diagonal, then the up move.
	 */
	public static OptimalAlignment obtainOptimalAlignmentByDownmostOrder(float[][] matrix, String reference, String query, float matchScore, float mismatchScore, float indelScore) {
		StringBuilder r = new StringBuilder();
		StringBuilder q = new StringBuilder();
		int i = reference.length();
		int j = query.length();
		while (i > 0 || j > 0) {
			float v = matrix[i][j];
			// Trying left first keeps the path as low as possible. The final else is taken
			// unchecked, so the matrix must come from computeMatrix with the same strings and
			// scores.
			if (j > 0 && Math.abs(matrix[i][j - 1] + indelScore - v) < EPS) {
				r.append('-');
				q.append(query.charAt(j - 1));
				j--;
			} else if (i > 0 && j > 0 && Math.abs(matrix[i - 1][j - 1] + (reference.charAt(i - 1) == query.charAt(j - 1) ? matchScore : mismatchScore) - v) < EPS) {
				r.append(reference.charAt(i - 1));
				q.append(query.charAt(j - 1));
				i--;
				j--;
			} else {
				r.append(reference.charAt(i - 1));
				q.append('-');
				i--;
			}
		}
		// The score is the corner cell of the matrix.
		return new OptimalAlignment(r.reverse().toString(), q.reverse().toString(), matrix[reference.length()][query.length()]);
	}
}
