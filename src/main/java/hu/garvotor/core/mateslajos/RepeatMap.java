/*
 * Cuts each contig of a gzipped genome FASTA into consecutive 100-base windows and writes each
 * N-free window as a four-line FASTQ record to a gzipped file, with the header built from the
 * contig name and start offset; contigs named from GL or JH are skipped.
 */
package hu.garvotor.core.mateslajos;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.io.FastaReader;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

/**
 * Ezzel a génből olvasst képzeli
 */
public class RepeatMap {
    public static void main(String[] args) {
        SimpleFileWriter writer=new SimpleFileWriter("w:\\FASTQ\\-= Fastq 2021 =-\\Demo User Cutted\\MouseRepeatMap100_S1_L001_R1_001.fastq.gz", SimpleFileReader.FileReaderWriterType.GZ);
        FastaReader r=new FastaReader("w:\\Genomes\\Mouse\\Mus_musculus.GRCm38.dna.primary_assembly.102.fasta.gz");
        r.readAll();
        for (String c:r.getContigs().keySet())
        {
            if (c.startsWith("GL")||c.startsWith("JH")) continue;
            System.out.println(c);
            String szek=(r.getContigs().get(c)).toString();
            int next=100;
            // For a 250-base contig the windows start at 1 and 101; at 201, substring(201, 301)
            // runs past the end, the exception is caught and printed, and i becomes 301, ending
            // the loop.
            for (int i=1;i<szek.length();i+=next)
            {
                try {
                    String curr=szek.substring(i, i+next);
                    if (curr.toUpperCase().contains("N")) continue;
                    writer.writeLn("@"+c+":"+i);
                    writer.writeLn(curr);
                    writer.writeLn("+");
                    writer.writeLn(Core_Utils.pad("",next,'A'));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        writer.close();
    }
}
