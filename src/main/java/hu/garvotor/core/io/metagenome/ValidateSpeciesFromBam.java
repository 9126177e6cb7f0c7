/*
 * Scores every mapped contig of one BAM by how evenly reads cover it and writes one line per
 * contig to "valid2.txt". Each contig name is expected to start with "taxid_", as produced by
 * ReheaderBam. That taxid is expanded into a lineage from the loaded taxonomy. Read starts are
 * counted in about 100 windows per contig and sorted. The value at index 74 is scaled to a 10,000
 * bp window and written with length, lineage and all bin counts.
 */
package hu.garvotor.core.io.metagenome;

import com.google.common.base.Joiner;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceDictionary;

import hu.garvotor.core.Counter;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.blast.NCBI_Taxonomy;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.util.ArrayList;
import java.util.Collections;

public class ValidateSpeciesFromBam {
    public static void main(String[] args) {
        String input = "y:\\Dummy Workspace\\BWA mikrobiomok Clear\\1053636529 archea mm5.bam";
        input = "y:\\Dummy Workspace\\BWA mikrobiomok Clear\\\u00d6sszerakva\\1002618523 max 10 mm.bam";
        new ValidateSpeciesFromBam(input, "D:\\5\\");
    }

    String refSeqName="y:\\RefSeq\\";
    public ValidateSpeciesFromBam(String folder, String out) {

        SimpleFileWriter w=new SimpleFileWriter(out+"valid2.txt", SimpleFileReader.FileReaderWriterType.PLAINTEXT);

        NCBI_Taxonomy.taxonomyFolder = "d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Taxonomy\\2021-02-09\\";
        NCBI_Taxonomy ncbi = new NCBI_Taxonomy();
        ncbi.getNames();
        ncbi.getNodes();

        BamTools bam = new BamTools(folder);
        ArrayList<String> chrs=bam.getMappedContigs(10);
        SAMFileHeader h=bam.getHeader();
        SAMSequenceDictionary dict=h.getSequenceDictionary();

        int complete=0;
            for (String c : chrs) {
                ArrayList<Integer> binList = new ArrayList<>();
                Counter<Integer> coverBins = new Counter<>();

                // 1000 bin
                int genomeLength=dict.getSequence(c).getSequenceLength();
                // Contigs whose dictionary length is -1 are skipped.
                if (genomeLength==-1) continue;
                int window = (genomeLength + 999) / 1000;

                // 100 bins
                window = getWindowLength100P(genomeLength);
                // The window is about 1% of the length. For 1,000,000 bp the window is 10,001 and
                // db = 1,010,000/10,001 = 100. A 50 bp contig gets window 1 and 50 bins. The
                // window is never 0, so the division below is safe from zero.
                int db = (genomeLength + window - 1) / window;



                // Each bin is registered with 0 first so windows without reads still enter the
                // sorted list.
                for (int i = 0; i < db; i++) {
                    coverBins.increment(i, 0);
                }

                SAMRecordIterator it = bam.getSequencesIterator(c, 1, genomeLength);
                while (it.hasNext()) {
                    SAMRecord rec = it.next();
                    coverBins.increment(rec.getStart() / window);
                }
                for (int k : coverBins.keySet()) {
                    binList.add(coverBins.value0(k));
                }
                Collections.sort(binList);
                int id=2;
                // The taxid is the text before the first underscore. A prefix that is not a number
                // throws, and nothing catches it.
                id=Integer.parseInt(c.substring(0,c.indexOf("_")));
                // Index 74 must exist, so a contig needs at least 75 bins. With 100 bins this is
                // the 75th smallest count.
                w.writeLn(c+"\t"+String.join("\t",ncbi.getLineageArray(ncbi.findNodes(id)))+"\t"+genomeLength+"\t"+getCoverage(binList, window, 74)+"\t"+ Joiner.on("\t").join(binList));
                complete++;
                // Progress is printed every 1,000 contigs.
                if (complete % 1000==0) {
                    System.out.println(complete);
                }
            }
        w.close();
    }

    int getWindowLength10K() {
        return 10000;
    }

    int getWindowLength100P(int genomeLength) {
        return (genomeLength + 100) / 100;
    }

    /**
     * Scales a bin count to a 10,000 bp window. For a 5,000 bp window the factor is 2, so a count
     * of 8 at the given sorted index becomes 16.
     */
    double getCoverage(ArrayList<Integer> binList,int window,int percent) {
        double correction=10000/(double)window;
        return correction*binList.get(percent);
    }

}
