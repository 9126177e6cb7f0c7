/*
 * Runs GenomeBuilder's gene annotation step on one fixed gzipped human GTF, writing results into a
 * fixed output directory.
 */
package hu.garvotor.core.annote;

import hu.garvotor.core.genomebuilder.GenomeBuilder;

import java.io.File;
import java.io.IOException;

public class HumanGTFBuilder {
	public static void main(String[] args) throws IOException {
		GenomeBuilder builder = new GenomeBuilder();
		builder.createGenomeGeneAnnotation(new File("w:\\Genomes\\homo_sapiens\\Homo_sapiens.GRCh38.101.gtf.gz"), "D:\\5\\");
	}
}
