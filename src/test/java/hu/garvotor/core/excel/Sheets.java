package hu.garvotor.core.excel;

/** Workbooks for tests: writes one sheet, and reads a row back as text. */
public final class Sheets {
	/**
	 * Static helpers only, so the class is never instantiated.
	 */
	private Sheets() {
	}

	/** Each row's cells are a Number, a String (a formula when it starts with "="), or null for none. */
	public static void write(String file, String sheet, Object[]... rows) {
		Excel e = new Excel(file);
		e.createOrOpenWorkSheet(sheet);
		for (int r = 0; r < rows.length; r++) {
			for (int c = 0; c < rows[r].length; c++) {
				Object v = rows[r][c];
				if (v instanceof Number) {
					e.addCell(r, c, ((Number) v).doubleValue());
				} else if (v != null && v.toString().startsWith("=")) {
					e.addformula(r, c, v.toString().substring(1));
				} else if (v != null) {
					e.addCell(r, c, v.toString());
				}
			}
		}
		// Saved once, after every row has been added.
		e.save();
	}

	/** Cells 0 to n-1 of the row of the sheet, as getCellAsString gives them, joined by tabs. */
	public static String row(String file, String sheet, int row, int n) {
		Excel e = new Excel();
		e.openExcel(file);
		e.createOrOpenWorkSheet(sheet);
		StringBuilder b = new StringBuilder();
		for (int c = 0; c < n; c++) {
			// Tabs go only between cells, so n of 0 gives "" and n of 3 gives "a\tb\tc".
			b.append(c == 0 ? "" : "\t").append(e.getCellAsString(row, c));
		}
		return b.toString();
	}
}
