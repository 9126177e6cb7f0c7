/*
 * Builds the genome and writes the GenBank file and two annotated VCFs at the paths
 * KlebsiellaPipeLine reads, runs the job, and checks two rows of the merged sheet in the workbook
 * it writes.
 */
package hu.garvotor.core.align.klebsiella;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

import hu.garvotor.TestFiles;
import hu.garvotor.core.excel.Sheets;
import hu.garvotor.core.genome.GenomeTest;

/** KlebsiellaPipeLine.main: mergeVCF of two annotated VCFs with the GenBank genes. */
class KlebsiellaBamJobs2Test {
	@Test
	void mergeVCFMergesSamplesAndGenbankGenes() throws Exception {
		GenomeTest.build("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\Klebsiella_pneumoniae\\Klebsiella pneumoniae - Klebsiella pneumoniae subsp pneumoniae ATCC 700603.zgenome",
				"k", ">NC_1\nACGT", null);
		TestFiles.write("w:\\Genomes\\Klebsiella_pneumoniae\\Klebsiella_pneumoniae_subsp_pneumoniae_ATCC_700603.gbk", "LOCUS       NC_1    100 bp    DNA",
				"ACCESSION   NC_1", "FEATURES             Location/Qualifiers", "     source          1..100", "     CDS             10..30",
				"                     /gene=\"abcA\"", "                     /product=\"Abc\"", "     CDS             complement(35..60)",
				"                     /gene=\"xyzB\"", "                     /product=\"Xyz\"", "//");
		// A shared header plus the start of one record at NC_1:15 with two ANN annotations; each
		// file appends its own AD and G_FT values.
		String h = "##fileformat=VCFv4.2\n##INFO=<ID=ANN,Number=.,Type=String,Description=\"Functional annotations: 'Allele | Gene_ID | Feature_Type | HGVS.c | HGVS.p | Distance | E' \">\n"
				+ "##FORMAT=<ID=AD,Number=R,Type=Integer,Description=\"d\">\n##FORMAT=<ID=G_FT,Number=.,Type=String,Description=\"f\">\n"
				+ "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS\nNC_1\t15\t.\tA\tG\t.\t.\tANN=G|g1|transcript|c.5A>G|p.K2R||,G|g2|transcript|c.-50A>G||50|\tAD:G_FT\t";
		String dir = "w:\\-= Munka =-\\Teszt Elek\\Klebsiella pneumonaie minták\\ATCC_700603\\AnnotedVCF\\/";
		TestFiles.write(dir + "S1.PCRDupremoved.ann.vcf", h + "3,7:PASS");
		TestFiles.write(dir + "S2.PCRDupremoved.ann.vcf", h + "5,5:LowQual\nNC_1\t40\t.\tC\tT\t.\t.\tANN=T|g2|transcript|c.10C>T|p.P4S||\tAD:G_FT\t1,3:PASS");
		// This file is not named .ann.vcf and holds no VCF text, so the test passes only if the
		// job leaves it out.
		TestFiles.write(dir + "S3.PCRDupremoved.skip.vcf", "x");
		// Workbooks from earlier runs are deleted so that index 0 after the run names the new one.
		File[] old = new File(".").listFiles((d, n) -> n.startsWith("d:\\5\\") && n.endsWith(".xlsx"));
		for (File f : old) f.delete();
		KlebsiellaPipeLine.main(new String[0]);
		String x = new File(".").list((d, n) -> n.startsWith("d:\\5\\") && n.endsWith(".xlsx"))[0];
		// Position 15 lies in CDS 10..30 (abcA); 70 is 7 of 3+7 reads in S1, and -50 goes with S2,
		// whose 5 of 10 reads carry the LowQual filter.
		assertEquals("NC_1\t15\tA\tG\ttranscript\tc.5A>G\tp.K2R\tabcA\tAbc\t2\t70\t-50", Sheets.row(x, "mergedData", 1, 12));
		// Position 40 lies in complement(35..60) (xyzB); only S2 has it, with 3 of 1+3 reads, so
		// 75, and the S1 field is empty.
		assertEquals("NC_1\t40\tC\tT\ttranscript\tc.10C>T\tp.P4S\txyzB\tXyz\t1\t\t75", Sheets.row(x, "mergedData", 2, 12));
	}
}
