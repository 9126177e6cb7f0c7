/*
 * Copies BAM files from a fixed folder whose names end in .bam and contain "985" into a cleared
 * folder, prefixing each name with "1_". Only mapped, non-secondary reads that differ from the
 * reference at exactly one counted position are copied. Each read's CIGAR is walked one base at a
 * time. Deletions, insertions, soft clips and X bases each add one, and M and = bases are compared
 * with the genome's reference base. The genome is loaded once and shared by all files.
 */
package hu.garvotor.core.prenatal;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;

import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.genome.Genome;

import java.io.File;
import java.io.FilenameFilter;

public class ClearBamsForPrenatal {

	
	public static void main(String[] args) {
		
	
		Genome genome=new Genome("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\homo_sapiens\\release-95 - homo sapiens.zgenome\\");
		
		FilenameFilter fileFilter;
		fileFilter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {                                     
			     return (name.endsWith(".bam") && name.contains("985") );
			}
		};
	
		
		
		File[] bam = new File("y:\\Dummy Workspace\\Prenatal\\").listFiles(fileFilter);
		for (File b : bam) {
			System.out.println(b);
			BamTools tool=new BamTools(b);
			tool.setTemp("D:/4/");
			
			SAMRecordIterator it=tool.getAllReadIterator();
			SAMFileWriter writer=tool.copyFrom(new File("y:\\Dummy Workspace\\PrenatalCleared\\1_"+b.getName()),tool);
			
			

			records:
			while (it.hasNext()) {
				SAMRecord rec=it.next();
				if (rec.getReadUnmappedFlag() || rec.isSecondaryAlignment())
					continue;
				
				int mismatch=0;
				// from is the reference position, starting at the alignment start, and index is
				// the position in the read string; each branch advances only the ones its operator
				// consumes.
				int from=rec.getAlignmentStart();
				int index=0;
				char[] read=rec.getReadString().toCharArray();
				
				// Other operators, such as hard clips and N skips, match no branch and advance
				// neither position.
				for(CigarElement c:rec.getCigar().getCigarElements()) {
					CigarOperator op=c.getOperator();
					for(int i=0;i<c.getLength();i++) {
						if (op.equals(CigarOperator.DELETION)) {
							mismatch++;
							from++;
						} else if (op.equals(CigarOperator.INSERTION)) {
							index++;
							mismatch++;
						} else if (op.equals(CigarOperator.SOFT_CLIP)) {
							mismatch++;
							
							index++;
						} else if (op.equals(CigarOperator.X)) {
							mismatch++;

							index++;
							
							from++;
						} else if (op.equals(CigarOperator.MATCH_OR_MISMATCH) || op.equals(CigarOperator.EQ)) {
							// Example: with CIGAR 2S48M and one differing aligned base, mismatch
							// reaches 3 (two clipped bases plus one), so the read is not written.
							try {
								if (read[index]!=genome.getReference(rec.getReferenceName(), from).toChar())
									mismatch++;
								index++;
								from++;
							} catch (Exception e) {
								// skip reads that cannot be compared to the reference
								continue records;
							}

						}
					}
				}
				// keep only reads differing from the reference at exactly one position
				if (mismatch==1)
					writer.addAlignment(rec);
			}
			writer.close();
			tool.close();
		}
	}
	
}
