package hu.garvotor.core.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** An .xlsx workbook on Apache POI with one current sheet; rows and columns are 0-based. */
public class Excel {
	public XSSFWorkbook wb;
	private String file;
	/**
	 * Null until createOrOpenWorkSheet runs; every cell and row method needs it set.
	 */
	private XSSFSheet sheet;

	public Excel() {}

	/** Starts a new workbook that save() writes to the file. */
	public Excel(String file) {
		newExcel(file);
	}

	public void newExcel(String file) {
		this.file = file;
		wb = new XSSFWorkbook();
		// A new workbook has no current sheet until one is chosen.
		sheet = null;
	}

	public void openExcel(String file) {
		this.file = file;
		try (InputStream in = new FileInputStream(file)) {
			wb = new XSSFWorkbook(in);
		} catch (IOException ex) {
			throw new UncheckedIOException("Cannot open " + file, ex);
		}
		// A reopened workbook also starts without a current sheet.
		sheet = null;
	}

	/** Makes the named sheet current, creating it when the workbook has none of that name. */
	public void createOrOpenWorkSheet(String name) {
		sheet = wb.getSheet(name);
		if (sheet == null) {
			sheet = wb.createSheet(name);
		}
	}

	public void addCell(int row, int col, String value) {
		getCell(row, col).setCellValue(value);
	}

	public void addCell(int row, int col, double value) {
		getCell(row, col).setCellValue(value);
	}

	public void addCellComment(int row, int col, String comment) {
		ClientAnchor anchor = wb.getCreationHelper().createClientAnchor();
		anchor.setCol1(col);
		// The comment box spans three columns and three rows from the cell.
		anchor.setCol2(col + 3);
		anchor.setRow1(row);
		anchor.setRow2(row + 3);
		Comment c = sheet.createDrawingPatriarch().createCellComment(anchor);
		c.setString(wb.getCreationHelper().createRichTextString(comment));
		getCell(row, col).setCellComment(c);
	}

	/** Sets a formula, given without the leading "=". */
	public void addformula(int row, int col, String formula) {
		getCell(row, col).setCellFormula(formula);
	}

	/** The cell of the current sheet, created empty when it does not exist yet. */
	public Cell getCell(int row, int col) {
		Row r = sheet.getRow(row);
		if (r == null) {
			r = sheet.createRow(row);
		}
		Cell c = r.getCell(col);
		// An existing cell is reused, so its style and comment stay.
		return c == null ? r.createCell(col) : c;
	}

	/** The cell's value as text: numbers as Excel shows them in General format (5.0 gives "5"), formulas by their value, "" for a missing cell. */
	public String getCellAsString(int row, int col) {
		Row r = sheet.getRow(row);
		Cell c = r == null ? null : r.getCell(col);
		if (c == null) {
			return "";
		}
		if (c.getCellType() == CellType.FORMULA) {
			CellValue v;
			try {
				v = wb.getCreationHelper().createFormulaEvaluator().evaluate(c);
			} catch (RuntimeException ex) {
				// a function POI cannot evaluate or a link to another workbook: the value saved with the file
				return stored(c, c.getCachedFormulaResultType());
			}
			switch (v.getCellType()) {
				case NUMERIC: return NumberToTextConverter.toText(v.getNumberValue());
				case BOOLEAN: return v.getBooleanValue() ? "TRUE" : "FALSE";
				case STRING: return v.getStringValue();
				// Errors come out as Excel shows them, e.g. "#DIV/0!".
				case ERROR: return FormulaError.forInt(v.getErrorValue()).getString();
				default: return "";
			}
		}
		return stored(c, c.getCellType());
	}

	private static String stored(Cell c, CellType type) {
		switch (type) {
			case NUMERIC: return NumberToTextConverter.toText(c.getNumericCellValue());
			case BOOLEAN: return c.getBooleanCellValue() ? "TRUE" : "FALSE";
			case STRING: return c.getStringCellValue();
			case ERROR: return FormulaError.forInt(c.getErrorCellValue()).getString();
			default: return "";
		}
	}

	/** The A1-style name of the cell, e.g. (1, 6) gives "G2". */
	public String getCellCoord(int row, int col) {
		return new CellReference(row, col).formatAsString();
	}

	/** The row of the current sheet, or null when it has none there. */
	public Row getRow(int row) {
		return sheet.getRow(row);
	}

	/** The number of rows up to the last one used in the current sheet. */
	public int getRowNumber() {
		// Counts every index up to the last row, including rows never created.
		return sheet.getLastRowNum() + 1;
	}

	/** Fits every used column of every sheet to its content. */
	public void autoSizeColumnsWB() {
		for (int s = 0; s < wb.getNumberOfSheets(); s++) {
			XSSFSheet sh = wb.getSheetAt(s);
			int cols = 0;
			for (Row r : sh) {
				// getLastCellNum is one past the last cell index, so it already is a column count;
				// a row with no cells gives -1 and changes nothing.
				cols = Math.max(cols, r.getLastCellNum());
			}
			for (int c = 0; c < cols; c++) {
				sh.autoSizeColumn(c);
			}
		}
	}

	public void save() {
		saveAs(file);
	}

	public void saveAs(String file) {
		File f = new File(file);
		// getAbsoluteFile gives even a bare file name a parent, whose missing directories are
		// created.
		if (f.getAbsoluteFile().getParentFile() != null) {
			f.getAbsoluteFile().getParentFile().mkdirs();
		}
		// An existing file is overwritten.
		try (OutputStream out = new FileOutputStream(f)) {
			wb.write(out);
		} catch (IOException ex) {
			throw new UncheckedIOException("Cannot write " + file, ex);
		}
	}
}
