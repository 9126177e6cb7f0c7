/*
 * Writes a gzip TSV with one row for each NCBI taxonomy node whose rank is species, genus, family,
 * order, class, phylum or superkingdom. Names and nodes are loaded into an NCBI_Taxonomy object
 * first. The raw nodes.dmp.gz is then scanned line by line, and each qualifying taxon ID is
 * written followed by its lineage columns.
 */
package hu.garvotor.microbiom;

import hu.garvotor.core.bio.Taxonomy;
import hu.garvotor.core.blast.NCBI_Taxonomy;
import hu.garvotor.core.io.SimpleFileReader;
import hu.garvotor.core.io.SimpleFileWriter;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class LoadAllNCBITaxon {

    public LoadAllNCBITaxon() {
        String baseDir = "d:\\NGS eXplorer Reloaded Source\\NGS eXplorer UI\\Data\\Taxonomy\\";
        // The static folder is assigned before the NCBI_Taxonomy object is built and its names and
        // nodes are loaded.
        NCBI_Taxonomy.taxonomyFolder=baseDir;
        NCBI_Taxonomy ncbi = new NCBI_Taxonomy();
        ncbi.getNames();
        ncbi.getNodes();


        SimpleFileReader r = new SimpleFileReader(baseDir+"nodes.dmp.gz", SimpleFileReader.FileReaderWriterType.GZ);
        SimpleFileWriter w = new SimpleFileWriter("D:\\5\\NCBItaxIDs.tsv.gz", SimpleFileReader.FileReaderWriterType.GZ);

        ArrayList<String> process = new ArrayList<>();
        process.add(Taxonomy.species);
        process.add(Taxonomy.genus);
        process.add(Taxonomy.family);
        process.add(Taxonomy.order);
        process.add(Taxonomy.clas);
        process.add(Taxonomy.phylum);
        process.add(Taxonomy.superkingdom);

        while (true) {
            String line = r.readLine();
            if (line == null) {
                break;
            }
            // Fields in nodes.dmp are separated by tab-pipe-tab. Pattern.quote stops "|" from
            // acting as regex alternation. So "562\t|\t561\t|\tspecies..." gives ID "562" in field
            // 0 and rank "species" in field 2.
            String[] temp = line.split(Pattern.quote("\t|\t"));
            if (process.contains(temp[2])) {
                int taxonID = Integer.parseInt(temp[0]);
                ArrayList<NCBI_Taxonomy.Node> nodes = ncbi.findNodes(taxonID);
                // Each output line is the taxon ID followed by its lineage entries, joined by
                // tabs.
                w.writeLn(taxonID + "\t" + String.join("\t", ncbi.getLineageArrayNull(nodes)));
            }
        }
        r.close();
        w.close();
    }

    public static void main(String[] args) {
        new LoadAllNCBITaxon();
    }
}
