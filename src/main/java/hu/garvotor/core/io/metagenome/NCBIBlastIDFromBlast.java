/*
 * Prints one tab-separated line per species from a BLAST result file: the name with " sp."
 * removed, its count, its percentage of the total to two decimals, and the NCBI taxonomy ID looked
 * up for the name. Each BlastJSONTools assignment replaces the one before it, so
 * buildMetagenomeInformation runs on the last file. The taxonomy folder is set before
 * NCBI_Taxonomy is created, and names and nodes are loaded before any findID lookup.
 */
package hu.garvotor.core.io.metagenome;

import hu.garvotor.core.Core_Utils;
import hu.garvotor.core.Counter;
import hu.garvotor.core.bio.Taxonomy;
import hu.garvotor.core.blast.BlastJSONTools;
import hu.garvotor.core.blast.NCBI_Taxonomy;

import java.io.File;

public class NCBIBlastIDFromBlast
{

	public static void main(String[] args)
	{
		NCBI_Taxonomy.taxonomyFolder = "d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Taxonomy\\2021-02-09\\";
		BlastJSONTools blast;
		blast = new BlastJSONTools(new File("w:\\OneDrive\\NGS Explorer New\\workspace\\-=2020=-\\2020-01-17\\NCBI\\1048268534.2020-01-20 13-44-41.blast"));
		blast = new BlastJSONTools(new File("w:\\OneDrive\\NGS Explorer New\\workspace\\-=2020=-\\2020-01-17\\NCBI\\1048158835.2020-01-20 13-44-41.blast"));
		blast = new BlastJSONTools(new File("w:\\OneDrive\\NGS Explorer New\\workspace\\-=2020=-\\2020-01-17\\NCBI\\1048070525.2020-01-20 13-44-41.blast"));
		blast.buildMetagenomeInformation(4, new File("d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Blast\\Exceptions\\human_fecal_exceptions.dat"));
		NCBI_Taxonomy ncbi = new NCBI_Taxonomy();
		ncbi.getNames();
		ncbi.getNodes();
		Counter<String> sp = blast.classification.get(Taxonomy.species);
		// The sum of all species counts is the denominator of each percentage.
		long total = sp.sum();
		for (String curr : sp.getSortedKeys())
		{
			// Every literal " sp." is removed. The ID lookup still uses the unmodified name.
			System.out.println(curr.replace(" sp.", "")
			                   + "\t"
			                   + sp.value0(curr)
			                   + "\t"
			                   + Core_Utils.getPercentWithoutSign(sp.value0(curr), total, 2)
					+ "\t"
					+ ncbi.findID(curr));
		}
	}

}
