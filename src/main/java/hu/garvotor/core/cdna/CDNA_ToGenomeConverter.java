/*
 * Lays all cDNA sequences end to end in one padded sequence and indexes where each one lands.
 * createGenome writes that sequence as FASTA: 60 N before the first cDNA and after each cDNA,
 * wrapped at 60 bases per line. createAnnotations recomputes the same offsets, files each cDNA in
 * every 100000-wide bin it touches, and stores the map as gzipped XML. The offsets match only if
 * both methods walk the contigs in the same order. The constructor runs createAnnotations only.
 */
package hu.garvotor.core.cdna;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.fasta.ACGT;
import hu.garvotor.core.fasta.ACGTSequence;
import hu.garvotor.core.io.FastaReader;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;
import hu.garvotor.core.io.XmlStream;

import java.util.ArrayList;
import java.util.HashMap;

public class CDNA_ToGenomeConverter
{
	String input = "w:\\Genomes\\homo_sapiens\\release 104\\Homo_sapiens.GRCh38.cdna.all.fa.gz";
	
	/**
	 * The key is a bin number, a position divided by 100000; the value holds every cDNA that
	 * reaches into that bin.
	 */
	HashMap <Integer, ArrayList <CDNA_Annotation>> annotations;
	
	/**
	 * from is the number of bases before the cDNA, and to is from plus its length. For example, a
	 * first cDNA of 1000 bases gets from 60 and to 1060, which covers bases 61 to 1060 counted
	 * from 1.
	 */
	public class CDNA_Annotation
	{
		int from;
		int to;
		String name;
		String id;
		
		public CDNA_Annotation(int from, int to, String name, String id)
		{
			this.from = from;
			this.to = to;
			this.name = name;
			this.id = id;
		}
	}
	
	
	public static void main(String[] args)
	{
		new CDNA_ToGenomeConverter();
	}
	
	public CDNA_ToGenomeConverter()
	{
		createAnnotations();
	}

	public void createAnnotations()
	{
		FastaReader reader = new FastaReader(input);
		reader.readAll();
		
		System.out.println(reader.fullLength());
		
		annotations = new HashMap<>();
				
		HashMap <String, ACGTSequence> contig = reader.getContigs();
		
		// positions follow the layout written by createGenome: 60 N before and after every cDNA
		int offset = 60;
				
		for (String k : contig.keySet())
		{
			ACGTSequence cdna = contig.get(k);
			String [] space = k.split(" ");
			String id = space[0];
			// The ID is cut at its first dot, so a header word with no dot throws here.
			id = id.substring(0, id.indexOf("."));
						
			if(!space[2].startsWith("chromosome"))
			{
			}
			
			String name = "";
			
			if (space.length > 6)
			{
				name = space[6];
			}
						
			// Only the text after the first colon is kept, so "a:b" gives "b". With no colon,
			// indexOf returns -1 and the whole name is kept.
			name = name.substring(name.indexOf(":") + 1);
			
			// The entry is filed in every bin from its start to its end, so a read in any of them
			// finds it.
			for (int key = ((offset + 1) / 100000); key <= (offset + cdna.length()) / 100000; key++)
			{
				if (!annotations.containsKey(key))
				{
					annotations.put(key, new ArrayList<>());
				}
				
				annotations.get(key).add(new CDNA_Annotation(offset, offset + cdna.length(), name, id));
			}
			
			// The offset moves past this cDNA and the 60 N that follow it.
			offset += 60 + cdna.length();
		}
		
		XmlStream xml = new XmlStream();
		xml.toXML(annotations, "D:\\5\\Homo_sapiens.GRCh38.cdna.all.annotations.gz", SimpleFileReader.FileReaderWriterType.GZ);
	}
	
	public void createGenome()
	{
		FastaReader reader = new FastaReader(input);
		reader.readAll();
		
		System.out.println(reader.fullLength());
		
		SimpleFileWriter w = new SimpleFileWriter("w:\\Genomes\\homo_sapiens\\release 104\\Homo_sapiens.GRCh38.cdna.all.collected.fasta.gz", SimpleFileReader.FileReaderWriterType.GZ);
		
		HashMap <String, ACGTSequence> contig = reader.getContigs();
		
		w.writeLn(">CDS all collected");
		
		ACGTSequence seq = new ACGTSequence();
		
		// The leading 60 N form their own first line.
		for (int i=0; i < 60; i++)
		{
			seq.append(ACGT.N);
		}
		
		w.writeLn(seq.toString());
		seq = new ACGTSequence();
		
		System.out.println("write in progress");
		
		for (String k : contig.keySet())
		{
			ACGTSequence cdna = contig.get(k);
						
			seq.append(cdna);
			
			for (int i=0; i < 60; i++)
			{
				seq.append(ACGT.N);
			}
			
			// Full 60-base lines are written as soon as they are ready, and the remainder, at most
			// 60 bases, is carried over to the next cDNA.
			while (seq.length() > 60)
			{
				String first = seq.subSequence(0, 60).toString();
				
				w.writeLn(first);
				
				seq = seq.subSequence(60, seq.length());
			}			
		}
		
		// Whatever is left after the last cDNA is written out in pieces of 60.
		ArrayList <String> out = Core_Utils.splitEqually(seq.toString(), 60);
		
		for (String o: out)
		{
			w.writeLn(o);
		}
		
		w.close();
	}
}
