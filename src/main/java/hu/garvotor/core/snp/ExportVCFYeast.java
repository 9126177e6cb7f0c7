/*
 * Builds one spreadsheet that merges variant allele percentages from two VCF files. Each VCF is
 * read through VCFReader. For every alternate allele of every variant, the first genotype's AD
 * read counts give alt depth divided by total depth, times 100. That value is stored under a
 * tab-joined contig/start/REF/ALT key and the sample name. The merged map is then written out with
 * one row per key, sorted by contig and then by position. Each row has one column per sample in
 * alphabetical order, plus an ns count of the samples that carried that allele.
 */
package hu.garvotor.core.snp;

import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.VariantContext;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.excel.Excel;
import hu.garvotor.core.vcf.VCFReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ExportVCFYeast {
	public static void main(String[] args) {
		new ExportVCFYeast();
	}

	public ExportVCFYeast() {
		ArrayList<String> sampleNames = new ArrayList<String>();
		ArrayList<File> files = new ArrayList<File>();
		files.add(new File("w:\\-= Munka =-\\Yeast WGS\\2021-06-16\\PCRDUPremoved-Cleared\\x21-23.PCRDupremoved.Cleared_6mm.vcf.gz"));
		files.add(new File("w:\\-= Munka =-\\Yeast WGS\\2021-06-16\\PCRDUPremoved-Cleared\\x37-39.PCRDupremoved.Cleared_6mm.vcf.gz"));
		HashMap<String, HashMap<String, Double>> data = new HashMap<String, HashMap<String, Double>>();

		for (File vcf : files) {
			String name = vcf.getName();
			// The sample name is the file name cut before ".PCRDupremoved", so
			// "x21-23.PCRDupremoved.Cleared_6mm.vcf.gz" gives "x21-23".
			name = name.substring(0, name.indexOf(".PCRDupremoved"));
			System.out.println(vcf + " " + name);
			sampleNames.add(name);
			VCFReader reader = new VCFReader(vcf, true);
			for (VariantContext variant : reader.variants) {
				// AD index 0 holds the reference depth, so alternate alleles start at index 1 and
				// advance in the order getAlternateAlleles returns them.
				int ai = 1;
				Genotype genotype = variant.getGenotype(0);
				int[] AD = genotype.getAD();
				// The total includes the reference depth. With AD = {3, 7}, the single alt gets 7
				// / 10 * 100 = 70.0.
				int total = 0;
				for (int i : AD)
					total += i;
				for (Allele alt : variant.getAlternateAlleles()) {
					// The key is tab-separated so that the sort comparator and the row writer can
					// split it back into its four fields.
					String key = variant.getContig() + "\t" + variant.getStart() + "\t" + variant.getReference().getBaseString() + "\t"
							+ alt.getBaseString();
					System.out.println(key + " " + AD[ai] + " " + total);
					if (!data.containsKey(key))
						data.put(key, new HashMap<String, Double>());
					data.get(key).put(name, (double) AD[ai] / total * 100);

					ai++;
				}
			}
		}
		Excel out = new Excel("D:\\5\\UV-WT+UV-Rad5 " + Core_Utils.dateForFileName() + ".xlsx");
		out.createOrOpenWorkSheet("mergedData");
		int row = 1;
		// Sorting the sample names fixes the column order. The header loop and the per-row loop
		// both walk this same list, so colsStart + i lines up with the header.
		Collections.sort(sampleNames);
		int colsStart = 5;
		int col = colsStart;
		for (String sample : sampleNames) {
			out.addCell(0, col, sample);
			col++;
		}
		out.addCell(0, 0, "contig");
		out.addCell(0, 1, "start");
		out.addCell(0, 2, "REF");
		out.addCell(0, 3, "Alt");
		out.addCell(0, 4, "ns");

		ArrayList<String> variantKeys = new ArrayList<String>(data.keySet());
		// Keys on the same contig compare by numeric start, so 900 sorts before 1000. Different
		// contigs compare as strings. Alleles at the same position compare equal and keep their
		// keySet order, because Collections.sort is stable.
		Collections.sort(variantKeys, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				String[] t1 = o1.split("\t");
				String[] t2 = o2.split("\t");
				if (t1[0].equals(t2[0]))
					return Integer.compare(Integer.parseInt(t1[1]), Integer.parseInt(t2[1]));
				return t1[0].compareTo(t2[0]);
			}
		});
		for (String k : variantKeys) {
			String[] temp = k.split("\t");
			out.addCell(row, 0, temp[0]);
			out.addCell(row, 1, Integer.parseInt(temp[1]));
			out.addCell(row, 2, temp[2]);
			out.addCell(row, 3, temp[3]);
			HashMap<String, Double> currentPos = data.get(k);
			int i = 0;
			// ns counts the samples that had this allele. Absent samples still get a 0.0 cell so
			// the columns stay filled.
			int ns = 0;
			for (String sample : sampleNames) {
				if (currentPos.containsKey(sample)) {
					out.addCell(row, colsStart + i, currentPos.get(sample));
					ns++;
				} else
					out.addCell(row, colsStart + i, 0.0);
				i++;
			}
			out.addCell(row, 4, ns);
			row++;
		}
		out.save();
	}
}
