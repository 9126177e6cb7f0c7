/*
 * For each BAM whose name starts with "0_", reads a tab-separated template in which each line
 * pairs a test region (columns 0 to 2: chromosome, start, end) with a reference region (columns 3
 * to 5). It writes per-bin read counts for both regions to the sheet "Run3", one column per BAM
 * starting at column 2. A region already counted for the current BAM, keyed as chr:start-end, is
 * not binned again. Because row restarts at 1 and the map is rebuilt for each BAM, every file
 * fills the same rows in the same order. Whole-region counts and their ratio are printed after the
 * bins of each line.
 */
package hu.garvotor.core.prenatal;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.bam.BamTools;
import hu.garvotor.core.excel.Excel;
import hu.garvotor.core.io.SimpleFileReader;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;

import org.apache.commons.math3.analysis.interpolation.LoessInterpolator;
import org.apache.commons.math3.stat.inference.MannWhitneyUTest;
import org.apache.commons.math3.stat.ranking.NaNStrategy;
import org.apache.commons.math3.stat.ranking.TiesStrategy;

public class TrisomySearcher {

	public static void main(String[] args) {

			
		

		FilenameFilter fileFilter;
		fileFilter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {                                     
			     return (name.endsWith(".bam") && name.startsWith("0_") );
			}
		};
	
		
		
		File[] bams = new File("y:\\Dummy Workspace\\PrenatalCleared\\").listFiles(fileFilter);
		
		
		Excel results=new Excel("D:/4/results.xlsx");
		results.createOrOpenWorkSheet("Run3");
		int col=2;
		for(File bam:bams)
		{
			HashMap<String,double[]> coverage=new HashMap<String,double[]>();
			
			BamTools tool=new BamTools(bam);
			
			SimpleFileReader reader=new SimpleFileReader(TrisomySearcher.class.getResourceAsStream("/hu/garvotor/core/prenatal/trisomyTemplate.csv"));
			// The file path replaces the resource reader opened just above, which is closed unread.
			reader.close();
			reader=new SimpleFileReader("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer Dummy\\src\\hu\\garvotor\\core\\prenatal\\trisomyTemplate.csv");
			int row=1;
			results.addCell(0, col, Core_Utils.filenameWithoutExtension(bam));
			
			System.out.println(bam);
			int binSize=500000;
			while(true)
			{
				String line=reader.readLine();
				if (line==null)
					break;
				String[] temp = line.split("\t");
				String search1=temp[0]+":"+temp[1]+"-"+temp[2];
				String search2=temp[3]+":"+temp[4]+"-"+temp[5];
				
				// one slot per bin touched by each region
				int size=Integer.parseInt(temp[2])/binSize-Integer.parseInt(temp[1])/binSize+1;
				// Example: start 1,200,000 and end 2,100,000 touch bins 2 to 4, giving 3 slots.
				int refSize=Integer.parseInt(temp[5])/binSize-Integer.parseInt(temp[4])/binSize+1;
				double[] ref=new double[refSize];
				double[] alt=new double[size];
				double[] xval=new double[size];
				 
				
				
				if (!coverage.containsKey(search1))
				{
					int index=0;
					// Bin j spans j*binSize to (j+1)*binSize, so the last bin can reach past the
					// region end; the loop fills exactly size entries.
					for(int j=Integer.parseInt(temp[1])/binSize;j<=Integer.parseInt(temp[2])/binSize;j++)
					{
						int count=tool.getSequencesNumber(temp[0], j*binSize, (j+1)*binSize);
						alt[index]=count;
						xval[index]=index;
						results.addCell(row, 0, temp[0]+":"+(j*binSize)+"-"+((j+1)*binSize));
						
						results.addCell(row,col, count);
						row++;
						index++;
					}
					coverage.put(search1, alt);
					
					
					// Each local fit uses 30% of the bins, with 2 robustness passes; xval gives
					// the strictly increasing x values 0, 1, 2 that commons-math requires, and too
					// few bins make it throw.
					LoessInterpolator interpol=new LoessInterpolator(0.300, 2);
					interpol.smooth(xval, alt);
					interpol.interpolate(xval, alt);
					
										
				}

				
				if (!coverage.containsKey(search2))
				{	
					int index=0;
					for(int j=Integer.parseInt(temp[4])/binSize;j<=Integer.parseInt(temp[5])/binSize;j++)
					{
						int count=tool.getSequencesNumber(temp[3], j*binSize, (j+1)*binSize);
						ref[index]=count;
						
						results.addCell(row,col, count);
						results.addCell(row, 0, temp[3]+":"+(j*binSize)+"-"+((j+1)*binSize));
						row++;
						index++;
					}
					coverage.put(search2, ref);
				}
				
								 
				// These counts use the exact template coordinates rather than bin edges, so they
				// can differ from the sum of the bin counts.
				int count1=tool.getSequencesNumber(temp[0], Integer.parseInt(temp[1]), Integer.parseInt(temp[2]));
				int count2=tool.getSequencesNumber(temp[3], Integer.parseInt(temp[4]), Integer.parseInt(temp[5]));
				
				// Double division turns a zero reference count into Infinity, or into NaN when
				// both counts are zero, instead of throwing.
				System.out.println(count1+" "+count2+" "+((double)count1/(double)count2));

			}
			
			reader.close();
			tool.close();
			col++;
			
		}
		results.save();
		
	}
	
	/**
	 * Runs a Mann-Whitney U test that drops NaN values and ranks ties sequentially, then prints U
	 * and the p-value times 100 passed to Core_Utils.round with 2.
	 */
	static public void testTrisomy(String line,double reference[] ,double[] hasTrisomy)
	{

		
		MannWhitneyUTest t=new MannWhitneyUTest(NaNStrategy.REMOVED, TiesStrategy.SEQUENTIAL);
		
		double U=t.mannWhitneyU(hasTrisomy, reference);
		double p=Core_Utils.round(t.mannWhitneyUTest(hasTrisomy, reference)*100d,2);
		
		System.out.println(line+"\t"+"U: "+U+" p: "+p);
		
	}
	
}
