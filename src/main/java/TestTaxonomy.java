/*
 * Points the NCBI taxonomy reader at a fixed folder, loads its names and nodes, then finds the
 * nodes for 483216 and prints their lineage joined by tabs.
 */
import hu.garvotor.core.blast.NCBI_Taxonomy;

import java.util.ArrayList;

public class TestTaxonomy {

    public static void main(String[] args) {
        NCBI_Taxonomy.taxonomyFolder = "/media/labuser/backup1/Taxonomy/";
        NCBI_Taxonomy ncbi = new NCBI_Taxonomy();
        ncbi.getNames();
        ncbi.getNodes();
       ArrayList<NCBI_Taxonomy.Node> test =  ncbi.findNodes(483216);
       String[] lineage = ncbi.getLineageArray(test);
        System.out.println(String.join("\t",lineage));
    }

}
