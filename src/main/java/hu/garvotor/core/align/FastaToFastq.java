/*
 * Cuts each contig of an assembly into pieces with Core_Utils.splitEqually and a size of 5000,
 * aligns every piece against one contig of a reference genome, and writes each alignment found as
 * a line of a text file.
 */
package hu.garvotor.core.align;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.aligner.sw.BitParallelSmithWaterman;
import hu.garvotor.core.aligner.sw.SmithWatermanAligner;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.io.FastaReader;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.util.ArrayList;
import java.util.HashMap;

public class FastaToFastq {

    public static void main(String[] args) {
        FastaReader reader = new FastaReader("y:\\Dummy Workspace\\poliloop_spades_isolate\\8S_S93_R1.fast\\scaffolds.fasta");
        reader.readAll();
        // Prints the total length of the assembly once it is read.
        System.out.println(reader.fullLength());
        FastaReader refFile = new FastaReader("w:\\Genomes\\Sphingobacterium thalpophilum strain NCTC11429.fasta");
        refFile.readAll();
        HashMap<String, ACGTSequence> contigs = refFile.getContigs();
        ArrayList<ACGTSequence> keys = new ArrayList<ACGTSequence>(contigs.values());
        // Contigs come from a HashMap, so if the reference has more than one, which becomes ref
        // follows hash order.
        ACGTSequence ref = keys.get(0);
        SimpleFileWriter w = new SimpleFileWriter("y:\\Dummy Workspace\\poliloop_spades_isolate\\8S_S93_R1.fast\\out.dat", SimpleFileReader.FileReaderWriterType.PLAINTEXT);
        int i = 0;
        for (ACGTSequence s : reader.getContigs().values()) {
            ArrayList<String> qs = Core_Utils.splitEqually(s.toString(), 5000);
            for (String q : qs) {
                SmithWatermanAligner.Alignment align = BitParallelSmithWaterman.alignBlockDetailed(ref, new ACGTSequence(q), 1000);
                // A null result means the piece found no alignment, and nothing is written for it.
                if (align != null) {
                    w.writeLn(align.toString());
                }
                // i counts pieces across all contigs and is printed as progress.
                System.out.println(i);
                i++;
            }
        }
        w.close();
    }

}
