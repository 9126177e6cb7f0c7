/*
 * Pulls out of four lanes of paired gzip FASTQ files every read pair in which either mate aligns
 * with more than 18 matches to one of two 20-base probes or their reverse complements, and writes
 * those pairs to two gzip FASTQ files. R1 and R2 files are read in step, so their records must be
 * in the same order. For each probe mate 1 is tried before mate 2, and the first hit ends the
 * search for that pair.
 */
package hu.garvotor.core.align;

import hu.garvotor.core.aligner.sw.AlignmentScoreConfig;
import hu.garvotor.core.aligner.sw.BitParallelSmithWaterman;
import hu.garvotor.core.aligner.sw.SmithWatermanAligner;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.fastq.FastqRead;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.io.File;
import java.util.ArrayList;

public class CollectSequencesFromBam {

    public static void main(String[] args) {
        ArrayList<String> find = new ArrayList<>();
        find.add("ATTGAATATGATCGGAATTC");
        find.add("ACTAGTGAACCTCTTCGAGG");

        // Reverse complements let reads from either strand match a probe.
        find.add(new ACGTSequence("ATTGAATATGATCGGAATTC").reverseComplement().toString());
        find.add(new ACGTSequence("ACTAGTGAACCTCTTCGAGG").reverseComplement().toString());


        AlignmentScoreConfig config = new AlignmentScoreConfig();
        config.mismatchPenalty = 1;
        config.matchScore = 5;
        // i is 1 when the output names are built, so both outputs are named after the lane 1
        // inputs, e.g. ..._S115_L001_R1_001.fastq.gz.
        int i = 1;

        String sample = "w:\\FASTQ\\-= Fastq 2020 =-\\NextSeq-2020-10-06\\BRCA\\S1-2020_S113_L00";
        // This assignment replaces the first, so only the S3 prefix is read.
        sample = "w:\\FASTQ\\-= Fastq 2020 =-\\NextSeq-2020-10-06\\BRCA\\S3-2020_S115_L00";
        String input = sample + i + "_R1_001.fastq.gz";
        String input2 = sample + i + "_R2_001.fastq.gz";
        SimpleFileWriter q = new SimpleFileWriter(new File("w:\\FASTQ\\-= Fastq 2020 =-\\BRCA validation\\" + new File(input).getName()), SimpleFileReader.FileReaderWriterType.GZ);
        SimpleFileWriter q2 = new SimpleFileWriter(new File("w:\\FASTQ\\-= Fastq 2020 =-\\BRCA validation\\" + new File(input2).getName()), SimpleFileReader.FileReaderWriterType.GZ);

        // Lanes 1 to 4 all feed the same two outputs opened above.
        for (i = 1; i < 5; i++) {
            input = sample + i + "_R1_001.fastq.gz";
            input2 = sample + i + "_R2_001.fastq.gz";
            SimpleFileReader reader1 = new SimpleFileReader(input);
            SimpleFileReader reader2 = new SimpleFileReader(input2);


            FastqRead read1;
            while ((read1 = reader1.getOneRead()) != null) {
                // R2 must hold at least as many reads as R1, since read2 is used without a null
                // check.
                FastqRead read2 = reader2.getOneRead();


                boolean found = false;
                for (String f : find) {
                    SmithWatermanAligner.Alignment alignment = BitParallelSmithWaterman.alignBlockDetailed(new ACGTSequence(read1.seq),
                            new ACGTSequence(f), 20);
                    // A hit needs 19 or more matched positions; null means no alignment was found.
                    if (alignment != null && alignment.getMatchNumber() > 18) {
                        found = true;
                        break;
                    }
                    alignment = BitParallelSmithWaterman.alignBlockDetailed(new ACGTSequence(read2.seq),
                            new ACGTSequence(f), 20);
                    if (alignment != null && alignment.getMatchNumber() > 18) {
                        found = true;
                        break;
                    }
                }
                // Both mates are written together so the two outputs stay paired record for
                // record.
                if (found) {
                    q.writeLn(read1.toString());
                    q2.writeLn(read2.toString());
                }


            }
            reader1.close();
            reader2.close();
        }
        // Closing only after the last lane lets all four lanes go into each output.
        q.close();
        q2.close();

    }


}
