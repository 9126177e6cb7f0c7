/*
 * Copies every read of one BAM file into a new BAM file, except reads made almost entirely of one
 * base, as judged by the counts at indexes 0 and 3.
 */
package hu.garvotor.core.bam;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.genome.Genome;

import java.io.File;

public class RemoveTTAA {
  public static void main(String[] args) {
    BamTools input = new BamTools("y:\\temp workspace\\temp\\SampleA-L1_S17_4x5000.bam");
    SAMRecordIterator it = input.getAllReadIterator();
    Genome g = new Genome("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\Mus_musculus\\Mus musculus GRCm39 primary assembly SB&PB (v104).zgenome");
    g = new Genome("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\homo_sapiens\\release-95 - homo sapiens.zgenome");
    // The new file uses the genome assigned last, and it must be closed at the end for the output
    // to be complete.
    SAMFileWriter w = input.newBam(new File("y:\\temp workspace\\temp\\SampleA-L1_S17_4x5000_removed.bam"), g);
    while (it.hasNext()) {
      SAMRecord rec = it.next();

      ACGTSequence seq = new ACGTSequence(rec.getReadString());
      int counts[] = seq.fastCountACGTN(0, seq.length());
      // skip reads that are (almost) entirely A or T
      if ((counts[0] > (seq.length() -5)) || (counts[3] > (seq.length() -5))) {
      } else {
        w.addAlignment(rec);
      }
    }
    w.close();
  }
}
