/*
 * Merges per-sample spreadsheets into one workbook, with one row per taxon and one column per
 * sample. From each .xlsx the "Bacteria Archea" sheet is read from its second row on. The ID
 * before the first underscore and seven taxonomy columns form a tab-joined key, and the evaluated
 * value in column 9 is summed per key when it is positive. The merged sheet gets eight header
 * columns followed by the sample names. Each taxon row then holds its fields and a
 * percentage-formatted value for every sample, with 0 where a sample lacks the taxon.
 */
package hu.garvotor.core.io.metagenome;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.excel.Excel;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;

public class MergeShotgunExcels
{

	public static void main(String[] args)
	{

		HashMap<String, HashMap<String, Double>> data = new HashMap<>();
		File[] inputs = new File("w:\\OneDrive - Example Company\\NGS\\Microbiom Shotgun\\Deltabiom\\2021-04-08\\").listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				return name.endsWith(".xlsx");
			}
		});

		String out =
		           "w:\\-= Munka =-\\Teszt Elek\\Acinetobacter baumannii minták\\ATCC_17978\\Acinetobacter baumannii shotgun (ATCC 17978) results 2021-07-01.xlsx";
		out = "w:\\-= Munka =-\\Deltabiom results 2021-04-08.xlsx";
		Excel merged = new Excel(out);
		merged.createOrOpenWorkSheet("Merged samples");
		ArrayList<String> speciesKeys = new ArrayList<>();
		ArrayList<String> sampleNames = new ArrayList<>();
		ArrayList<String> header = new ArrayList<>();
		header.add("NCBI ID");
		header.add("Kingdom");
		header.add("Phylum");
		header.add("Class");
		header.add("Order");
		header.add("Family");
		header.add("Genus");
		header.add("Species");
		for (File input : inputs)
		{
			Excel excel = new Excel();
			excel.openExcel(input.toString());
			excel.createOrOpenWorkSheet("Bacteria Archea");
			XSSFFormulaEvaluator evaluator = excel.wb.getCreationHelper().createFormulaEvaluator();
			String sample = Core_Utils.filenameWithoutExtension(input);
			sampleNames.add(sample);
			HashMap<String, Double> current = new HashMap<>();
			for (int i = 1; i < excel.getRowNumber(); i++)
			{
				String id = excel.getCellAsString(i, 0);
				// Every ID must contain "_"; otherwise indexOf gives -1 and substring throws,
				// which ends the run.
				id = id.substring(0, id.indexOf("_"));
				String key = id + "\t"
				             + excel.getCellAsString(i, 1)
				             + "\t"
				             + excel.getCellAsString(i, 2)
				             + "\t"
				             + excel.getCellAsString(i, 3)
				             + "\t"
				             + excel.getCellAsString(i, 4)
				             + "\t"
				             + excel.getCellAsString(i, 5)
				             + "\t"
				             + excel.getCellAsString(i, 6)
				             + "\t"
				             + excel.getCellAsString(i, 7);
				// Square brackets are stripped so that "[Clostridium]" and "Clostridium" merge
				// into one key.
				key = key.replaceAll(Pattern.quote("["), "");
				key = key.replaceAll(Pattern.quote("]"), "");
				key = key.trim();
				CellValue cellValue = evaluator.evaluate(excel.getCell(i, 9));
				// Zero or negative values are ignored, so a taxon gets a row only if some sample
				// has a positive value for it.
				if (cellValue.getNumberValue() > 0)
				{
					if (current.containsKey(key))
					{
						// Rows that collapse to the same key add up: 0.01 and 0.02 give 0.03.
						current.put(key, current.get(key) + cellValue.getNumberValue());
					}
					else
					{
						current.put(key, cellValue.getNumberValue());
					}
					// speciesKeys keeps first-seen order across files, and that order becomes the
					// row order of the output.
					if (!speciesKeys.contains(key))
					{
						speciesKeys.add(key);
					}
				}
			}
			data.put(sample, current);
		}
		CellStyle style = merged.wb.createCellStyle();
		style.setDataFormat(merged.wb.createDataFormat().getFormat("0.000%"));
		for (int i = 0; i < speciesKeys.size(); i++)
		{
			String[] temp = speciesKeys.get(i).split("\t");
			int j = 0;
			// The header is written while handling the first taxon, so if no file has a positive
			// value the sheet stays completely empty.
			if (i == 0)
			{
				for (j = 0; j < header.size(); j++)
				{
					merged.addCell(0, j, header.get(j));
				}
				for (String sample : sampleNames)
				{
					merged.addCell(0, j, sample);
					j++;
				}
			}
			// Up to 8 taxonomy fields: trailing empty fields (e.g. no species), which trim and split
			// drop, are left as empty cells.
			for (j = 0; j < temp.length; j++)
			{
				merged.addCell(i + 1, j, temp[j]);
			}
			// Sample columns always start at column 8, which matches the eight header columns,
			// however many taxonomy fields the row had.
			j = 8;
			for (String s : sampleNames)
			{
				HashMap<String, Double> current = data.get(s);
				if (current.containsKey(speciesKeys.get(i)))
				{
					merged.addCell(i + 1, j, current.get(speciesKeys.get(i)).doubleValue());
				}
				else
				{
					merged.addCell(i + 1, j, 0);
				}
				// The "0.000%" format shows 0.0123 as 1.230%.
				merged.getCell(i + 1, j).setCellStyle(style);
				j++;
			}
		}
		XSSFCellStyle stylegood = merged.wb.createCellStyle();
		stylegood.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		stylegood.setFillForegroundColor(IndexedColors.LIGHT_GREEN.getIndex());
		stylegood.setDataFormat(merged.wb.createDataFormat().getFormat("0.000%"));
		XSSFCellStyle stylebad = merged.wb.createCellStyle();
		stylebad.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		stylebad.setFillForegroundColor(IndexedColors.LIGHT_ORANGE.getIndex());
		stylebad.setDataFormat(merged.wb.createDataFormat().getFormat("0.000%"));
		merged.autoSizeColumnsWB();
		merged.saveAs(out);
	}
}
