/*
 * Builds a table of which sources contain which sample names. There are four sources: one column
 * of a worksheet, the header rows of two spreadsheets, and the header line of a tab-separated
 * file. Every name is normalised the same way, with dots and dashes turned into spaces and the
 * ends trimmed, so that differently punctuated spellings match. Header names that are missing from
 * the worksheet list are printed with a source prefix but are still kept. The union of all names
 * is sorted and written one per row, with an X under each source that contains the name.
 */
package daldazo.serter;

import hu.garvotor.core.excel.Excel;
import hu.garvotor.core.io.SimpleFileReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;

public class DaldazoSertesMintak {

	public static void main(String[] args) {
		new DaldazoSertesMintak();
	}

	public DaldazoSertesMintak() {

		Excel excel = new Excel();
		excel.openExcel("w:\\-= Munka =-\\Ugyfel\\PELDA FARM KISERLET T\u00e9nyleges 2020_VZ_PL_VZ2mintak_VZapr14UJ_kieg.xlsx");
		excel.createOrOpenWorkSheet("2.k\u00f6r BIOINFO");

		ArrayList<String> samplenames = new ArrayList<String>();
		// Row 0 is skipped as the header, and the loop stops three rows short of what getRowNumber
		// reports, so the last rows of the sheet are never read.
		for (int i = 1; i < excel.getRowNumber() - 3; i++) {

			String name = excel.getCellAsString(i, 5);

			// For example, "K-12.3" becomes "K 12 3"; a blank cell becomes empty after trimming
			// and is skipped below.
			name = name.replaceAll(Pattern.quote("."), " ").trim();
			name = name.replaceAll(Pattern.quote("-"), " ").trim();

			if (name.equals(""))
				continue;

			System.out.println(name);

			// A repeated name is reported as FAILED and stored only once, so the list holds
			// distinct names in sheet order.
			if (!samplenames.contains(name)) {
				samplenames.add(name);
			} else {
				System.out.println("FAILED: " + name);
			}
		}

		ArrayList<String> samplenamesM = new ArrayList<>();

		System.out.println(samplenames.size());

		Excel excel2 = new Excel();
		excel2.openExcel("w:\\OneDrive - Example Lab\\BioInfo Data OD\\Ugyfel\\merged_metaphlan_results.xlsx");
		excel2.createOrOpenWorkSheet("kingdom");
		Row header = excel2.getRow(0);

		// Column 0 is skipped. Every later header cell is used as a sample name unless it is a
		// relative-abundance column.
		for (int i = 1; i < header.getPhysicalNumberOfCells(); i++) {
			String v = excel2.getCellAsString(0, i);
			v = v.replaceAll(Pattern.quote("-"), " ").trim();
			v = v.replaceAll(Pattern.quote("."), " ").trim();

			if (v.contains("Relative abundancy"))
				continue;

			if (!samplenames.contains(v)) {
				System.out.println("MetaPhan: " + v);
			}
			samplenamesM.add(v);
		}

		ArrayList<String> samplenamesB = new ArrayList<>();

		SimpleFileReader reader = new SimpleFileReader(
				"w:\\OneDrive - Example Lab\\BioInfo Data OD\\Ugyfel\\bracken_result_kingdom.tsv");
		String[] header2 = reader.readLine().split("\t");
		reader.close();

		// Only the odd-indexed fields are read, and the last field is excluded: with seven fields,
		// indices 1, 3 and 5 are used.
		for (int i = 1; i < header2.length - 1; i += 2) {
			String v = header2[i];
			v = v.replaceAll(Pattern.quote("-"), " ").trim();
			v = v.replaceAll(Pattern.quote("."), " ").trim();

			if (v.contains("Relative abundancy"))
				continue;

			if (!samplenames.contains(v)) {
				System.out.println("Bracken: " + v);
			}
			samplenamesB.add(v);
		}

		excel2 = new Excel();
		excel2.openExcel("w:\\OneDrive - Example Lab\\BioInfo Data OD\\Ugyfel\\centrifuge_all_samples.xlsx");
		excel2.createOrOpenWorkSheet("kingdom");

		ArrayList<String> samplenamesC = new ArrayList<>();
		header = excel2.getRow(0);

		for (int i = 1; i < header.getPhysicalNumberOfCells(); i++) {
			String v = excel2.getCellAsString(0, i);
			v = v.replaceAll(Pattern.quote("-"), " ").trim();
			v = v.replaceAll(Pattern.quote("."), " ").trim();

			if (v.contains("Relative abundancy"))
				continue;

			if (!samplenames.contains(v)) {
				System.out.println("Centrifuge: " + v);
			}
			samplenamesC.add(v);
		}

		// Names are merged in order of first appearance and then sorted, so each name gets exactly
		// one output row.
		ArrayList<String> allNames = new ArrayList<String>();
		for (String s : samplenames) {
			if (!allNames.contains(s)) {
				allNames.add(s);
			}
		}
		for (String s : samplenamesM) {
			if (!allNames.contains(s)) {
				allNames.add(s);
			}
		}
		for (String s : samplenamesB) {
			if (!allNames.contains(s)) {
				allNames.add(s);
			}
		}
		for (String s : samplenamesC) {
			if (!allNames.contains(s)) {
				allNames.add(s);
			}
		}

		Excel out = new Excel("D:\\5\\ugyfel \u00f6sszehasonl\u00edt\u00e1s.xlsx");
		out.createOrOpenWorkSheet("sheet1");
		int i = 1;
		out.addCell(0, 0, "All names");
		out.addCell(0, 1, "Bracken");
		out.addCell(0, 2, "Metahphan");
		out.addCell(0, 3, "Centrifuge");
		out.addCell(0, 4, "Source excel");
		Collections.sort(allNames);
		for (String s : allNames) {
			out.addCell(i, 0, s);

			if (samplenamesB.contains(s)) {
				out.addCell(i, 1, "X");
			}
			if (samplenamesM.contains(s)) {
				out.addCell(i, 2, "X");
			}
			if (samplenamesC.contains(s)) {
				out.addCell(i, 3, "X");
			}
			if (samplenames.contains(s)) {
				out.addCell(i, 4, "X");
			}
			i++;
		}
		out.save();
	}
}
