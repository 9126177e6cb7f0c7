/*
 * Runs GenomeBuilder.createGenomeGeneAnnotation once on a fixed gzip-compressed GTF annotation
 * file, writing into a fixed output folder; no arguments are read.
 */
package hu.garvotor.core.io;

import hu.garvotor.core.genomebuilder.GenomeBuilder;

import java.io.File;
import java.io.IOException;

public class GenbankExporter {

	public static void main(String[] args) throws IOException {
		String base="w:\\working temp\\Plazmid NGS\\2020-02-20\\";
		
		GenomeBuilder b=new GenomeBuilder();
		b.createGenomeGeneAnnotation(new File("w:\\Genomes\\Klebsiella_pneumoniae\\Klebsiella_pneumoniae_subsp_pneumoniae_ATCC_700603_3.gtf.gz"), "d:\\5\\genomecreator\\");
		
	}
}
