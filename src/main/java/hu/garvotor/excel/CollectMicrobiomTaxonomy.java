/*
 * Turns a sheet whose row 1 holds sample names and whose last column holds a "; "-separated
 * lineage into per-sample totals at seven taxonomic ranks. It writes a new workbook with one sheet
 * per rank listing every taxon with each sample's count and percentage. The constructor does the
 * whole job, and TaxonomyLevel keeps one Counter per rank for one sample.
 */
package hu.garvotor.excel;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.Counter;
import hu.garvotor.core.excel.Excel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.poi.ss.usermodel.Row;

public class CollectMicrobiomTaxonomy {
	public static void main(String[] args) {
		new CollectMicrobiomTaxonomy();
	}
	
	public CollectMicrobiomTaxonomy() {
		Excel excel = new Excel();
		excel.openExcel("c:\\Users\\analyst\\Downloads\\all_samples.xlsx");
		excel.createOrOpenWorkSheet("all_samples");
		Row header = excel.getRow(1);
		ArrayList<TaxonomyLevel> sampleData = new ArrayList<TaxonomyLevel>();
		// Columns run from 1 to the one before the last, which holds the lineage; column 0 is
		// skipped.
		for(int col=1; col < header.getPhysicalNumberOfCells()-1; col++) {
			System.out.println(excel.getCellAsString(1, col));
			TaxonomyLevel level = new TaxonomyLevel(excel.getCellAsString(1, col));
			for(int row=2; row < excel.getRowNumber(); row++) {
				String[] lineage = excel.getCellAsString(row, header.getPhysicalNumberOfCells()-1).split("; ");
				for(int i=0; i<lineage.length; i++) {
					// Each rank loses a three-character prefix, e.g. g__Bacteroides becomes
					// Bacteroides; a lineage with fewer than seven parts fails at index 6.
					lineage[i] = lineage[i].trim().substring(3);
					// lineage[6] is still unstripped while i is below 6, so empty ranks 0 to 5
					// become unclassified only when the species part is a bare s__.
					if(lineage[i].trim().equals("") && lineage[6].equals("s__")) lineage[i] = "unclassified";
				}
				// Species names are joined to the genus, e.g. Bacteroides and fragilis give
				// Bacteroides fragilis; other lineages get this only when the species has no space
				// and is not unclassified.
				if(lineage[0].equals("Bacteria")) lineage[6] = (lineage[5] + " " +  lineage[6]).trim();
				if(lineage[6].contains("unclassified")) lineage[6] = "unclassified";
				if(!lineage[6].contains(" ") && !lineage[6].contains("unclassified")) lineage[6] = (lineage[5] + " " + lineage[6]).trim();
				
				for(int i=0; i<lineage.length; i++) {
					if(lineage[i].trim().equals("")) lineage[i] = "unset level";
				}
				// The row's count is added to all seven ranks, so each rank's total equals the
				// column total.
				int occ = Integer.parseInt(excel.getCellAsString(row, col));
				for(int i=0; i<7;i++) {
					level.addData(i, lineage[i], occ);
				}
			}
			sampleData.add(level);
		}

		Excel save = new Excel();
		save.newExcel("c:\\Users\\analyst\\Downloads\\all_samples_collected.xlsx");
		for(int i=0; i<7; i++) {
			save.createOrOpenWorkSheet("level_" + i);
			// Sample names sit in every second column because each sample uses a count column and
			// then a percentage column.
			int col = 1;
			for(TaxonomyLevel level : sampleData) {
				save.addCell(0, col, level.name);
				col += 2;
			}
			ArrayList<String> allKeys = new ArrayList<String>();
			for(TaxonomyLevel level : sampleData) {
				Counter<String> taxonomy = level.taxonomy.get(i);
				for(String k : taxonomy.keySet()) {
					if(!allKeys.contains(k)) allKeys.add(k);
				}
			}
			int row = 1;
			Collections.sort(allKeys);
			for(String k : allKeys) {
				save.addCell(row, 0, k);
				System.out.println(k);
				col = 1;
				for(TaxonomyLevel level: sampleData) {
					save.addCell(row, col, level.taxonomy.get(i).value0(k));
					col++;
					save.addCell(row, col, Double.parseDouble(Core_Utils.getPercentWithoutSign(level.taxonomy.get(i).value0(k), level.getSum(i), 3)));
					col++;
				}
				row++;
			}
		}
		save.saveAs("c:\\Users\\analyst\\Downloads\\all_samples_collected.xlsx");
	}
	
	public class TaxonomyLevel {
		ArrayList<Counter<String>> taxonomy;
		String name;
		HashMap<Integer, Long> sums = new HashMap<Integer, Long>();
		
		public TaxonomyLevel(String name) {
			this.name = name;
			taxonomy = new ArrayList<Counter<String>>();
			for(int i=0; i<7; i++) {
				this.taxonomy.add(new Counter<String>());
			}
		}
		
		public void addData(int index, String key, int occ) {
			taxonomy.get(index).increment(key, occ);
		}
		
		/**
		 * The total is computed on first request and cached, so all addData calls must come before
		 * getSum.
		 */
		public int getSum(int index) {
			if(!sums.containsKey(index)) {
				sums.put(index, taxonomy.get(index).sum());
			}
			return sums.get(index).intValue();
		}
		
		public void print(int index) {
			ArrayList<String> keys = taxonomy.get(index).getSortedKeys();
			for(String k : keys) {
				System.out.println(k + "\t" + taxonomy.get(index).value0(k));
			}
		}
	}
}
