/*
 * For each BAM in the cleared folder whose name contains "0_", counts reads in 500,000-base bins
 * across the first 25 sequences of the genome. The counts are saved to a workbook with one row per
 * bin and one column per file. Row labels in column 0 are written only while the first file is
 * processed, so later files rely on producing bins in the same order.
 */
package hu.garvotor.core.prenatal;

import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.excel.Excel;
import hu.garvotor.core.genome.Genome;

import java.io.File;
import java.io.FilenameFilter;

public class ComputePeaks {

	public static void main(String[] args) {

		Genome genome=new Genome("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Genomes\\homo_sapiens\\release-95 - homo sapiens.zgenome\\");
		
		
		FilenameFilter fileFilter;
		fileFilter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {                                     
			     return (name.endsWith(".bam") && name.contains("0_"));
			}
		};
	
		
		
		File[] bam = new File("y:\\Dummy Workspace\\PrenatalCleared\\").listFiles(fileFilter);
		Excel tempalte=new Excel();
		tempalte.newExcel("D:/4/test21trisomy.xlsx");
		tempalte.createOrOpenWorkSheet("test");
		
		int binSize=500000; 
		int bamIndex=1;
		for (File b : bam) {
			BamTools tool=new BamTools(b);
			System.out.println(b);
			tempalte.addCell(0, bamIndex, b.getName());
			int rowindex=1;
			// Requires the genome to list at least 25 sequences, and their order sets the row
			// order.
			for(int i=0;i<25;i++) {
				String chr=genome.sequenceBoundenary.chrs.get(i);
				// Integer division drops a partial last bin: a 1,250,000-base chromosome yields
				// only bins 0 and 1.
				int to=genome.sequenceBoundenary.getChrLength(chr)/binSize;
				for(int j=0;j<to;j++)
				{
					int count=tool.getSequencesNumber(chr, j*binSize, (j+1)*binSize);
					
					
					if (bamIndex==1)
						tempalte.addCell(rowindex, 0,chr+" bin "+j);
					tempalte.addCell(rowindex, bamIndex, count);					
					rowindex++;
				}

			}
			bamIndex++;
			
			
		}
		tempalte.save();
	}

}
