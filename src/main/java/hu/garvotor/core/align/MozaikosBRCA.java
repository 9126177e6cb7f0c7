/*
 * For each BAM file in a fixed folder, counts the records returned for chromosome 13 between
 * 32357854 and 32358025 and prints the file name without extension next to that count.
 */
package hu.garvotor.core.align;

import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.bam.BamTools;

import java.io.File;
import java.io.FilenameFilter;

public class MozaikosBRCA {

    public static void main(String[] args) {
        File[] bams = new File("y:\\Dummy Workspace\\Mozaikos\\PE\\").listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".bam");
            }
        });
        for (File f : bams) {
            BamTools bam = new BamTools(f);
            int count = 0;
            SAMRecordIterator it =  bam.getSequencesIterator("13", 32357854, 32358025);
            while (it.hasNext()) {
                count++;
                // next() is called only to advance the iterator; the record itself is not used.
                it.next();
            }
            System.out.println(Core_Utils.filenameWithoutExtension(f) + "\t" + count);
            // Each BAM is closed before the next one is opened.
            bam.close();
        }
    }

}
