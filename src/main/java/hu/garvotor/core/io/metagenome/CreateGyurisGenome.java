/*
 * Builds one gzipped reference FASTA from the genomes whose info line mentions a name from a
 * spreadsheet's header row. The constructor first collects the sheet's header names, with
 * underscores turned into spaces. It then reads the info file line by line. A line containing one
 * of those names has its genome loaded by the id in its first column and written as a single
 * record of contigs joined by 300 Ns. Record names are compared after sanitizing, so each name is
 * written once.
 */
package hu.garvotor.core.io.metagenome;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.excel.Excel;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.io.FastaReader;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class CreateGyurisGenome {
	/**
	 * Maps the first column of each info line to the integer in its second column.
	 */
	HashMap<String, Integer> info = new HashMap<String, Integer>();
	
	public static void main(String[] args) {
		new CreateGyurisGenome();
	}
	
	public CreateGyurisGenome() {
		String s;
		SimpleFileReader inforeader = new SimpleFileReader("y:\\Refs\\Bacteria\\info.txt");
		SimpleFileWriter writer = null;
		
	  ArrayList<String> search = new ArrayList<String>();
	  Excel excel = new Excel();
	  excel.openExcel("d:\\munkák\\2021-03\\healthy human gut microbiome.xlsx");
	  excel.createOrOpenWorkSheet("masterEuropean_allSpecies");
	  
	  Row r = excel.getRow(0);
	  Iterator<Cell> cellIterator = r.cellIterator();
	  while(cellIterator.hasNext()) {
	  	Cell cell = cellIterator.next();
	  	int columnIndex = cell.getColumnIndex();
	  	
	  	// Row 122's numeric value is only printed alongside the column name.
	  	double d = excel.getCell(122, columnIndex).getNumericCellValue();
	  	System.out.println(excel.getCellAsString(0, columnIndex)+" "+d);
	  	
	  	String s2 = excel.getCellAsString(0, columnIndex).replaceAll("_", " ");
	  	// Each name is kept once even if the header repeats it.
	  	if(!search.contains(s2))search.add(s2);
	  }

		ArrayList<String> added = new ArrayList<String>();
	  int size = 500;
	  String N = Core_Utils.pad("", 300, 'N');

		writer = new SimpleFileWriter("y:\\Refs\\Customer.fa.gz", SimpleFileReader.FileReaderWriterType.GZ);
		while(true) {
			s = inforeader.readLine();
	    if (s==null) break;
	    String[] temp = s.split("\t");
	    System.out.println(s);
	    // A second column that is not an integer throws here and stops the run.
	    info.put(temp[0], Integer.parseInt(temp[1]));
			
	    for(String s2:search) {
	    	// Matches anywhere in the whole line, not only in the name column.
	    	if(s.contains(s2)) {
	    		// Spaces become underscores and ':', '(', ')', '[' and ']' are removed, so "E.
	    		// coli (K-12)" becomes "E._coli_K-12 ref".
	    		String name = temp[2].replaceAll(" ", "_").replaceAll(":", "").replaceAll(Pattern.quote("("), "").  replaceAll(Pattern.quote(")"), "").replaceAll(Pattern.quote("["), "").replaceAll(Pattern.quote("]"), "")+" ref";
	    		// A line matching several search names, or two lines that sanitize to one name,
	    		// write the genome only the first time.
	    		if(added.contains(name)) {}
	  			else {
		    		FastaReader reader =new FastaReader("y:\\Refs\\Bacteria\\"+temp[0]+".gz");
		  			reader.readAll();
		  			System.out.println(s+"\t"+reader.fullLength()+"\t"+reader.getContigs().keySet().size());
		  			
		  			ArrayList<String> parts = new ArrayList<String>();
		  	  	for(ACGTSequence sec:reader.getContigs().values()){
		  	  		parts.add(sec.toString());
		  	  	}
		  			
	  				writer.writeLn(">"+name);
	  				writer.writeLn(String.join(N, parts));
	  				
	  				added.add(name);
	  			}
	    	}
	    }
		}
		inforeader.close();
		writer.close();
	}
	
}
