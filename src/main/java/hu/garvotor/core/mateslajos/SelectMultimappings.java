/*
 * Streams every record of one BAM and writes only those flagged as secondary alignments to a new
 * BAM, whose writer BamTools.copyFrom sets up from the source.
 */
package hu.garvotor.core.mateslajos;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.bam.BamTools;

import java.io.File;

/**
 * Beolvassa a Bam file-t és kiírja a többszörös (secondary) mappingokat
 */
public class SelectMultimappings {
    public static void main(String[] args) {
        BamTools bam=new BamTools("y:\\temp workspace\\Demo User2\\MouseRepeatMap100.bam");
        bam.setTemp("D:\\5\\");
        SAMFileWriter wGood=bam.copyFrom(new File("y:\\temp workspace\\Demo User2\\MouseRepeatMap_100_repeat.bam"), bam);
        SAMRecordIterator it=bam.getAllReadIterator();
        
        while (it.hasNext())
        {
            SAMRecord rec=it.next();
            if (rec.isSecondaryAlignment())
            {
                wGood.addAlignment(rec);
            }
        }
        // Closing the writer flushes and finishes the output BAM.
        wGood.close();
    }
}
