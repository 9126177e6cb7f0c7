/*
 * Runs GenomeBuilder once to turn a GTF annotation into gene annotation output under a target
 * directory; IO errors end the program.
 */
package hu.garvotor.core.mateslajos;

import hu.garvotor.core.genomebuilder.GenomeBuilder;

import java.io.File;
import java.io.IOException;

public class CreateNewAssembly {
	
	public static void main(String[] args) throws IOException {
		GenomeBuilder b = new GenomeBuilder();
		
		b.createGenomeGeneAnnotation(new File("w:\\Genomes\\Mouse\\TerapiasVektorPB.gtf"), "d:\\5\\genome\\");
	}
	
}
