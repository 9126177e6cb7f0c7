/*
 * Builds a genome builder and a GenbankReader over a fixed gzip GenBank file, then fills a list
 * with gene and source.
 */
package hu.garvotor.core.align;

import hu.garvotor.core.io.GenbankReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class GenomeBuilder {

    public static void main(String[] args) throws IOException {
        // The package is spelled out because this class shares the simple name GenomeBuilder.
        new hu.garvotor.core.genomebuilder.GenomeBuilder();
        new GenbankReader(new File("w:\\Genomes\\Staphylococcus hominis\\GCF_003812505.1_ASM381250v1_genomic.gb.gz"));
ArrayList<String> gene = new ArrayList<String>();
    gene.add("gene");
    gene.add("source");
    }

}
