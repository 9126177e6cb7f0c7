/*
 * For each BAM file in a folder, counts how many reads overlap any target from a tab-separated
 * target file and how many do not. Prints one line per file with the file name and both counts.
 */
package hu.garvotor.core.bam;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.bio.GenomeTarget;
import hu.garvotor.core.io.SimpleFileReader;

import java.io.File;
import java.util.ArrayList;

public class TargetRate_CT {
	
	/**
	 * Filled once from the target file before any BAM is read, and shared by every file.
	 */
	static ArrayList<GenomeTarget> targets = new ArrayList<>();
  public static void main(String[] args) {
    
		SimpleFileReader readerTargetFile = new SimpleFileReader("d:/NGS eXplorer source/NGS eXplorer/Targets/2019-01-22 - CT panel.target");
		while (true) {
			String line = readerTargetFile.readLine();
			if (line == null) break;
			String[] temp = line.split("\t");
			// Each line needs at least four tab-separated fields (chromosome, start, end and name)
			// with numeric start and end; otherwise the indexing or parsing throws.
			targets.add(new GenomeTarget(temp[0], Integer.parseInt(temp[1]), Integer.parseInt(temp[2]), temp[3]));
		}
		readerTargetFile.close();
    
    File[] LDs = new File("y:\\temp workspace\\CT cikk\\Lock\\").listFiles((dir, name) -> name.endsWith(".bam"));
    for (File f : LDs) {
      BamTools bam = new BamTools(f);
      SAMRecordIterator it = bam.getAllReadIterator();
      int target = 0;
      int off = 0;
      while (it.hasNext()) {
        SAMRecord rec = it.next();
        // Reads whose reference name is "*" are counted in neither total.
        if (rec.getReferenceName().equals("*")) continue;
        boolean istarget = false;
        // The loop stops at the first overlapping target on the same chromosome, so a read
        // covering several targets still counts once.
        for (GenomeTarget t : targets) {
        	if (t.chr.equals(rec.getReferenceName()) && Core_Utils.isOverlapping(t.from, t.to, rec.getStart(), rec.getEnd())) {
        		istarget = true;
        		break;
        	}
        }

        if (istarget) {
        	target++;
        } else {
          off++;
        }
      }
      System.out.println(Core_Utils.filenameWithoutExtension(f) + "\t" + target + "\t" + off);  
      bam.close();
    }
  }
}
