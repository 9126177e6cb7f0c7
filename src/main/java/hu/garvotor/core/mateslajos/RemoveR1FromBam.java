/*
 * Copies each record of a BAM into a new BAM, using a writer that BamTools.copyFrom sets up from
 * the source. A record is dropped when the second space-separated field of its read name starts
 * with 1, so records whose field starts with anything else are written.
 */
package hu.garvotor.core.mateslajos;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.bam.BamTools;

import java.io.File;

/**
 * Ez bam file-ból R1 olvasatokat szed ki
 */
public class RemoveR1FromBam {
    public static void main(String[] args) {
        BamTools orig=new BamTools("y:\\temp workspace\\Demo User\\SB3362maj.bam");
        orig.setTemp("D:/5/");
        SAMFileWriter writer=orig.copyFrom(new File("y:\\temp workspace\\Demo User\\SB3362maj_OnlyR2.bam"), orig);
        SAMRecordIterator it=orig.getAllReadIterator();
        while (it.hasNext())
        {
            SAMRecord rec=it.next();
            
            String name=rec.getReadName();
            // Each read name must contain a space, because temp[1] is read without a length check.
            String[] temp=name.split(" ");
            
            // a read név második része jelöli, melyik párhoz tartozik
            if (temp[1].startsWith("1")) continue;
            writer.addAlignment(rec);
        }
        
        writer.close();
    }
}
