/*
 * For each BAM in a directory it writes gzipped R1 and R2 FASTQ files, numbered _S0, _S1 and so on
 * in listing order. They hold read pairs found on the contigs listed in the first column of the
 * Viruses sheet of the matching workbook. Records on each listed contig are grouped by pair key; a
 * group of exactly two is written as a pair, and counts of single, paired and larger groups are
 * printed per contig.
 */
package hu.garvotor.core.phag;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.excel.Excel;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * BAM fileokból az Excelben felsorolt vírusokhoz tartozó read párokat írja ki R1/R2 FASTQ fileokba
 */
public class CollectReadsFromBam {

    public static void main(String[] args) {
        new CollectReadsFromBam();
    }

    public CollectReadsFromBam() {
        File[] bams=new File("w:\\OneDrive - Example Org\\BioInfo Data OD\\PhageProject\\210809\\ShotgunBams\\").listFiles(new FilenameFilter() {
            
            @Override
            public boolean accept(File dir, String name) {

                return name.endsWith(".bam");
            }
        });
        int ind =0;
        for (File f:bams)
        {
            SimpleFileWriter w1=new SimpleFileWriter("w:\\OneDrive - Example Org\\BioInfo Data OD\\PhageProject\\210809\\ShotgunBamsFastq2\\"+f.getName().replaceAll("\\.bam$", "")+"_S"+ind+"_L001_R1_001.fastq.gz",SimpleFileReader.FileReaderWriterType.GZ);
            w1.lineSeparator="\n";
            SimpleFileWriter w2=new SimpleFileWriter("w:\\OneDrive - Example Org\\BioInfo Data OD\\PhageProject\\210809\\ShotgunBamsFastq2\\"+f.getName().replaceAll("\\.bam$", "")+"_S"+ind+"_L001_R2_001.fastq.gz",SimpleFileReader.FileReaderWriterType.GZ);
            w2.lineSeparator="\n";
            ind+=1;
            System.out.println(f);
            Excel excel=new Excel();
            BamTools bam=new BamTools(f);
            // The workbook path is the BAM path with its .bam extension replaced.
            excel.openExcel(f.getPath().replaceAll("\\.bam$", ".ShotgunResult.xlsx"));
            excel.createOrOpenWorkSheet("Viruses");
            // Row 0 is skipped; each later row names one contig.
            for (int i=1;i<excel.getRowNumber();i++)
            {
                int db1=0;
                int db2=0;
                int db_sok=0;
                // Grouping is per contig row, so a pair whose mates lie on different contigs
                // counts as two singles.
                HashMap<String, ArrayList<SAMRecord>> reads=new HashMap<String, ArrayList<SAMRecord>>();
                System.out.println(excel.getCellAsString(i, 0));
                SAMRecordIterator it = bam.getSequencesIteratorOnChr(excel.getCellAsString(i, 0));
                while (it.hasNext())
                {
                    SAMRecord rec=it.next();
                    String readname=rec.getReadName();
                    // Splitting on colon or space turns a name like A:B:C:1:1101:15589:1333 into
                    // fields whose 4th to 7th give the key 1:1101:15589:1333; a name with fewer
                    // than seven fields throws.
                    String[] parts=readname.split(":| ");
                    // a read név 4-7. mezője azonosítja a párt
                    String key=parts[3]+":"+parts[4]+":"+parts[5]+":"+parts[6];
                    if (!reads.containsKey(key)) reads.put(key,new ArrayList<SAMRecord>(2));
                    reads.get(key).add(rec);
                }
                for (String k:reads.keySet())
                {
                    ArrayList<SAMRecord> curr=reads.get(k);
                    // Groups of one or of more than two are only counted, not written.
                    if (curr.size()==2)
                    {
                        // The second-of-pair mate goes to R2 whichever the iterator returned first;
                        // a reverse-strand mate is turned back to the orientation it was read in.
                        SAMRecord r1=curr.get(0).getReadPairedFlag()&&curr.get(0).getSecondOfPairFlag()?curr.get(1):curr.get(0);
                        SAMRecord r2=r1==curr.get(0)?curr.get(1):curr.get(0);
                        // reverseComplement(true) changes the record in place, reversing bases and
                        // qualities together so they stay matched.
                        if (r1.getReadNegativeStrandFlag()) r1.reverseComplement(true);
                        if (r2.getReadNegativeStrandFlag()) r2.reverseComplement(true);
                        // Each header gets the mate number after a space following the read name.
                        w1.writeLn("@"+r1.getReadName()+" 1");
                        w1.writeLn(r1.getReadString());
                        w1.writeLn("+");
                        w1.writeLn(r1.getBaseQualityString());
                        w2.writeLn("@"+r2.getReadName()+" 2");
                        w2.writeLn(r2.getReadString());
                        w2.writeLn("+");
                        w2.writeLn(r2.getBaseQualityString());
                        db2+=1;
                    }
                    else if (curr.size()==1) db1+=1;
                    else db_sok+=1;
                }
                System.out.println("1 "+db1+" 2 "+db2+" sok "+db_sok);
            }
            // The writers are closed once per BAM, after every row, which finishes the gzip
            // streams.
            w1.close();
            w2.close();
            bam.close();
        }
    }

}
