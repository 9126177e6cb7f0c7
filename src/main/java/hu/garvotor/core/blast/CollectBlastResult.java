/*
 * Prints the name of each entry in one fixed zip archive, one line per entry; no entry is
 * extracted or read.
 */
package hu.garvotor.core.blast;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CollectBlastResult
{
	public static void main(String[] args) throws IOException
	{
		ZipFile zip = new ZipFile("w:\\-= Munka =-\\Segítség Teszt munkáihoz\\X. 'Minta' blast result collecting\\K1_blast_results.zip");
		
		Enumeration <ZipEntry> files = (Enumeration<ZipEntry>) zip.entries();
		
		while (files.hasMoreElements())
		{
		    ZipEntry file = files.nextElement();
		    // Printing a ZipEntry shows its name, because its toString returns the entry name.
		    System.out.println(file);
		    
		}
		
	}

}
