/*
 * Builds a tab-separated table that shows which variants occur in which sample folders. Each
 * subfolder holding an index.html counts as one sample, named after the folder. Jsoup reads the
 * second table of that page. Each row after the first two becomes a key made of sequence ID, start
 * and mutation, and each (sample, key) pair is recorded in a MultiDimensionMap. The keys are then
 * sorted and printed one per row, with one column per sample that holds x where the sample has
 * that key.
 */
package hu.garvotor.core.breseq;

import com.google.common.base.Charsets;

import hu.garvotor.core.MultiDimensionMap;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class JoinBreseqs
{
	public static void main(String[] args) throws IOException
	{
		File inputFolder = new File("w:\\-= Munka =-\\2021\\2021-05\\ProjectA Breseq\\");
		
		// The filter prints every candidate path, but it accepts only directories that contain an
		// index.html.
		File[] folders = inputFolder.listFiles(new FileFilter()
		{

			@Override
			public boolean accept(File pathname)
			{
				String output = pathname.getPath() + File.separator + "index.html";
				
				System.out.println(output);
				
				return pathname.isDirectory() && new File(output).exists();
			}
		});
		
		ArrayList <String> keys = new ArrayList<>();
		
		MultiDimensionMap values = new MultiDimensionMap();
		
		ArrayList <String> sampleNames = new ArrayList<>();
		
		for (File f : folders)
		{
			System.out.println("\t" +  f);
			
			Document doc = Jsoup.parse(new File(f.getPath() + File.separator + "index.html"),  Charsets.UTF_8.toString());
		
			Elements tables = doc.select("table");
			
			// The variant rows are taken from the second table, so a page with fewer than two
			// tables throws here.
			Element mutTable = tables.get(1);
			
			Elements trs = mutTable.select("tr");
			
			int i=0;
			
			String name = f.getName();
			
			sampleNames.add(name);
			
			for (Element tr: trs)
			{
				// skip the two header rows
				if (i < 2)
				{
					i++;
					continue;
				}
				
				Elements tds = tr.select("td");
				
				tds.get(0).text();
				String seqID = tds.get(1).text();				
				// Thousands separators are removed, so "1,234" becomes "1234", which the
				// length-first sort below relies on.
				String start = tds.get(2).text().replaceAll(",", "");
				
				String mut;
				
				// A row with six cells holds the mutation in its fourth cell, and any other row
				// holds it in its fifth.
				if (tds.size() == 6)
				{
					mut = tds.get(3).text().replaceAll(",", "");					
				}
				else
				{
					mut = tds.get(4).text().replaceAll(",", "");					
				}
				
				if(mut.length() > 0)
				{
					System.out.println(mut.charAt(0));
				}
				else
				{
					System.out.println("------------ " + tr);
				}
				
				// A leading plus sign is rewritten, so "+A" becomes "insA".
				if(mut.length() > 0 && mut.charAt(0) == '+')
				{
					mut = "ins" + mut.substring(1);
				}
				
				if(start.length() > 0 &&  start.charAt(0) == '+')
				{
					start = "ins" + start.substring(1);
				}
				
				String variantKey = seqID + "\t"  + start + "\t" + mut;
				
				// The list keeps keys unique and in first-seen order until the sort; contains
				// scans the whole list.
				if (!keys.contains(variantKey))
				{
					keys.add(variantKey);
				}
				
				// Only the presence of the pair is tested later, so the stored value is never
				// read.
				values.put(new String [] {name, variantKey}, "1");
				
				i++;
			}
		}
		
		// Start positions are compared by length first, so "20" sorts before "100".
		Collections.sort(keys, new Comparator <String> () {

			@Override
			public int compare(String o1, String o2)
			{
				String [] temp1 = o1.split("\t");
				String [] temp2 = o2.split("\t");
				
				if (!temp1[0].equals(temp2[0]))
				{
					return temp1[0].compareTo(temp2[0]);
				}
									
				if (!temp1[1].equals(temp2[1]))
				{
					// Equal lengths fall back to plain string order, so "105" sorts before "110".
					return temp1[1].length() != temp2[1].length() ? temp1[1].length() - temp2[1].length() : temp1[1].compareTo(temp2[1]);
				}
			
				return temp1[2].compareTo(temp2[2]);
				
			}
			
		});
		
		StringBuilder b = new StringBuilder();
		
		// Three tabs leave room for the seqID, start and mutation columns, so the sample names
		// line up above their marks.
		b.append("\t\t\t");
		
		for (String sample: sampleNames)
		{
			b.append(sample + "\t");
		}
		
		b.append("\n");
		
		for (String k: keys)
		{
			b.append(k).append("\t");
			
			for (String sample : sampleNames)
			{
				if (values.contains(new String [] {sample, k}))
				{
					b.append("x\t");
				}
				else
				{
					b.append("\t");
				}
			}
			
			b.append("\n");
			
		}
						
		System.out.println(b);

	}

}
