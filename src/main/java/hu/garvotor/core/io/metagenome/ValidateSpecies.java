/*
 * Measures how evenly reads cover each reference genome by counting read starts in 10,000 bp
 * windows. main runs the constructor for each sample folder that has a "Result" subfolder. The
 * constructor loads a RefSeq accession-to-annotation map, then reads every BAM in the folder. For
 * each BAM it counts read starts per window over all chromosomes of that BAM's genome and sorts
 * the pooled counts. It writes one line per BAM: genome name, annotation, the count at two-thirds
 * of the sorted list, and all counts.
 */
package hu.garvotor.core.io.metagenome;

import com.google.common.base.Joiner;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.Counter;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.genome.Genome;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ValidateSpecies {
    public static void main(String[] args) {
        String input = "y:\\Kraken Output\\6 minta\\FastqOut\\";
        File[] sampleDirs = new File(input).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return (new File(pathname.toString()+File.separator+"Result")).exists();
            }
        });

        for (File f:sampleDirs) {
            String name = f.getName();
            System.out.println(name + " " + f);
            new ValidateSpecies(f.toString() + File.separator + "Result", name, "D:\\5\\");
        }
    }

    /**
     * Field initializers run before the constructor body, so this base path is set by the time it
     * is used below.
     */
    String refSeqName="y:\\RefSeq\\";
    public ValidateSpecies(String folder,String name,String out) {
        File[] bams=new File(folder).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".bam");
            }
        });

        SimpleFileWriter w=new SimpleFileWriter(out+name+".txt", SimpleFileReader.FileReaderWriterType.PLAINTEXT);
        int window=10000;
        File refSeqAnnotation=new File(refSeqName+"assembly_summary_refseq.txt");
        SimpleFileReader reader=new SimpleFileReader(refSeqAnnotation);
        HashMap<String,String> data=new HashMap<>();
        while (true) {
            String line=reader.readLine();
            if (line == null) {
                break;
            }
            if (line.startsWith("#")) continue;
            String[] t=line.split("\t");
            // Rows whose fifth column is "na" are left out of the map.
            if (t[4].equals("na")) continue;
            // The result is discarded, but a non-integer seventh column throws
            // NumberFormatException here. Nothing catches it, so the constructor stops.
            Integer.parseInt(t[6]);
            // Maps column 1, the accession, to column 8. That value is written next to each
            // genome's result.
            data.put(t[0],t[7]);
        }
        reader.close();


        for (File b:bams) {
            System.out.println(b);
            BamTools bam = new BamTools(b);

            Genome g = new Genome(refSeqName+"References\\" + bam.getGenomeName() + ".zgenome");
            System.out.println(bam.getGenomeName());

            ArrayList<String> chrs = g.sequenceBoundenary.chrs;
            // The list is shared by all chromosomes of one BAM, so the statistic below covers the
            // whole genome.
            ArrayList<Integer> binList = new ArrayList<>();
            for (String c : chrs) {
                System.out.println("\t" + c);

                SAMRecordIterator it = bam.getSequencesIterator(c, 1, g.sequenceBoundenary.getChrLength(c));
                Counter<Integer> coverBins = new Counter<>();

                // This is ceiling division. A 25,000 bp chromosome gives (25000+9999)/10000 = 3
                // windows, and each is registered with 0 so windows with no reads still count.
                int db = (g.sequenceBoundenary.getChrLength(c) + window - 1) / window;
                for (int i = 0; i < db; i++) {
                    coverBins.increment(i, 0);
                }

                while (it.hasNext()) {
                    SAMRecord rec = it.next();
                    // Only the start position counts. With 1-based starts, 9,999 falls in bin 0
                    // and 10,000 in bin 1.
                    coverBins.increment(rec.getStart() / window);
                }
                for (int k : coverBins.keySet()) {
                    binList.add(coverBins.value0(k));
                }
            }
            Collections.sort(binList);
            String name1=bam.getGenomeName();
            // The genome name is cut at the first underscore at or after index 5. For example,
            // "GCF_000123.1_ASM1v1" gives "GCF_000123.1", the key form used in the annotation map.
            name1=name1.substring(0,name1.indexOf("_",5));
            // The index is taken by integer math: 10 bins give 10/3*2 = 6, so the value sits at
            // about two-thirds of the sorted counts. An empty list makes get throw.
            w.writeLn(bam.getGenomeName()+"\t"+data.get(name1)+"\t"+String.valueOf(binList.get(binList.size() / 3 * 2))+"\t"+ Joiner.on(", ").join(binList));
        }
        w.close();
    }


}
