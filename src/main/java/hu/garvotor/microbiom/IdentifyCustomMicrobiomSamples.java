/*
 * Splits paired reads from Undetermined FASTQ files into per-index gzip files. For each pair it
 * compares bases 10 to 17 of read 1 against each 8-base index, and the first index within the
 * mismatch limit receives both reads. Pairs that match no index are not written. It also tallies
 * the 8-mer at the same spot of every read 2 and prints that tally when the files end.
 */
package hu.garvotor.microbiom;

import hu.garvotor.core.Counter;
import hu.garvotor.core.aligner.sw.BitParallelSmithWaterman;
import hu.garvotor.core.aligner.sw.SmithWatermanAligner;
import hu.garvotor.core.fastq.FastqRead;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.util.ArrayList;
import java.util.HashMap;

public class IdentifyCustomMicrobiomSamples {

    /**
     * The test is strict: with 2, only 0 or 1 mismatching bases are accepted.
     */
    public static int mismatchInIndex = 2;
    /**
     * When false, mm2 stays 0, so read 2 never stops a match.
     */
    public static boolean searchOnBothStrand = false;

    public static void main(String[] args) {

        ArrayList<String[]> indices = new ArrayList<>();
        // Each entry is the index sequence and a sample name; the name forms both the output file
        // name and the writer keys.
        indices.add(new String[]{"GTTGGCCG", "Full16S-1"});
        indices.add(new String[]{"TATTAACT", "Full16S-2"});
        indices.add(new String[]{"CTAATGGC", "Full16S-3"});
        indices.add(new String[]{"AACCAGTC", "Full16S-4"});



        SimpleFileReader reader1= new SimpleFileReader("w:\\FASTQ\\-= Fastq 2019 =-\\MiniSeq-2019-11-22\\Undetermined_S0_L001_R1_001.fastq.bgzf");
        SimpleFileReader reader2= new SimpleFileReader("w:\\FASTQ\\-= Fastq 2019 =-\\MiniSeq-2019-11-22\\Undetermined_S0_L001_R2_001.fastq.bgzf");
        HashMap<String, SimpleFileWriter> writers= new HashMap<>();
        for (String[] in : indices) {
            SimpleFileWriter writer1= new SimpleFileWriter("w:\\FASTQ\\-= Fastq 2019 =-\\MiniSeq-2019-11-22\\16S_Long\\"+in[1]+"_S0_L001_R1_001.fastq.gz", SimpleFileReader.FileReaderWriterType.GZ);
            // Forces Unix newlines in the FASTQ output.
            writer1.setLineSeparator("\n");
            SimpleFileWriter writer2= new SimpleFileWriter("w:\\FASTQ\\-= Fastq 2019 =-\\MiniSeq-2019-11-22\\16S_Long\\"+in[1]+"_S0_L001_R2_001.fastq.gz", SimpleFileReader.FileReaderWriterType.GZ);
            writer2.setLineSeparator("\n");
            // Keys look like "Full16S-1_R1", matching the lookups made when a pair is written.
            writers.put(in[1]+"_R1", writer1);
            writers.put(in[1]+"_R2", writer2);
        }

        Counter<String> index2= new Counter<>();
        while (true){
            FastqRead read1=reader1.getOneRead();

            if (read1 == null) {
                break;
            }
            // Reads from R2 in step with R1, so both files must list pairs in the same order. The
            // loop ends when R1 runs out.
            FastqRead read2=reader2.getOneRead();
            // Counted for every pair, whether or not any index matches.
            index2.increment(read2.getSeq().substring(10, 18));

            for (String[] index : indices) {

                // the index sits at positions 10..18 of the read
                String current = read1.getSeq().substring(10, 18);

                int mm1=0;
                // Counts position-by-position mismatches. For example, "GTTGGCCA" against
                // "GTTGGCCG" gives 1, which is accepted under the default limit.
                for (int i=0; i<index[0].length(); i++) {
                    if (current.charAt(i) != index[0].charAt(i)) {
                        mm1++;
                    }
                }

                String current2 = read2.getSeq().substring(10, 18);

                int mm2=0;
                if (searchOnBothStrand) {
                    for (int i = 0; i < index[0].length(); i++) {
                        if (current2.charAt(i) != index[0].charAt(i)) {
                            mm2++;
                        }
                    }
                }

                if (mm1 < mismatchInIndex && mm2 < mismatchInIndex) {
                    writers.get(index[1]+"_R1").writeLn(read1.toString());
                    writers.get(index[1]+"_R2").writeLn(read2.toString());
                    // Stops at the first accepted index, so a pair is written to one sample at
                    // most.
                    break;



                }
            }
            // Progress is printed only when the reader marks itself updateable, then the flag is
            // cleared.
            if (reader1.isUpdateable()) {
                System.out.println(reader1.getProcent()+"%");
                reader1.setUnUpdateable();
            }

        }
        reader1.close();
        reader2.close();

        ArrayList<String> keys = new ArrayList<>(index2.getSortedKeys());
        for (String k : keys) {
            System.out.println(k+" "+index2.value0(k));
        }
        // Writers are closed last so the gzip output is completed after all pairs are written.
        for (SimpleFileWriter w : writers.values()) {
            w.close();
        }
    }


    /**
     * Aligns the read against the given sequence and prints the alignment and the read's bases 10
     * to 17. It prints only when the alignment exists and has more than 18 matching bases.
     */
    public static void getIndex(FastqRead read, String sequence) {
        SmithWatermanAligner.Alignment align = BitParallelSmithWaterman.alignBlockDetailed(read.seq, sequence, 5);
        if (align==null || align.getMatchNumber()<=18) {
           return;
        }
        System.out.println(align);
        System.out.println(read.getSeq().substring(10, 18));
    }
}
